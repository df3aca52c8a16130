/*
 * A callback that gets a JGComboView and the description of its selected item.
 */
package app.ui;

import com.meldetec.rutando.jg.JGView_00.JGComboView;

public interface ComboListener {

    void onComboSelected(JGComboView view, String itemDescription);

}
