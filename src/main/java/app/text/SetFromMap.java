/*
 * HashMap used as a set: add maps each element to itself and returns the previous mapping, or null
 * if the element is new.
 */
package app.text;

import java.util.HashMap;

public class SetFromMap<T> extends HashMap<T,T> {
 
    public SetFromMap() {
    }

    public SetFromMap(int capacity) {
        super(capacity);
    }

    public T add(T e){
        return super.put(e, e);
    }
}
