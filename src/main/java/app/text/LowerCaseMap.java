package app.text;

import java.util.HashMap;

/**
 * Keys are lowercased on put, get, remove and containsKey, so lookups ignore case. A null or
 * non-String key throws.
 */
public class LowerCaseMap<T> extends HashMap<String, T>
{
    public LowerCaseMap()
    {
        super();
    }
    public LowerCaseMap(int size)
    {
        super(size);
    }

    public LowerCaseMap(int size, float factor)
    {
        super(size, factor);
    }

    @Override
    public T put(String key, T object)
    {
        return super.put(key.toLowerCase(), object);
    }

    @Override
    public T get(Object object)
    {
        String key = (String) object;

        return super.get(key.toLowerCase());
    }

    @Override
    public T remove(Object object)
    {
        return super.remove(((String) object).toLowerCase());
    }

    @Override
    public boolean containsKey(Object object)
    {
        return super.containsKey(((String) object).toLowerCase());
    }
}
