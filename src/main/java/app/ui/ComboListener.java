package app.ui;

import com.meldetec.rutando.jg.JGView_00.JGComboView;

/**
 * Receives the description of the item selected in a JGComboView.
 */
public interface ComboListener {

    default void onComboItemSelected(JGComboView view, String itemDescription) {}

    // The same event under the names its implementers use; each overrides one of them.
    default void onItemSelected(JGComboView view, String itemDescription) {}

    default void onComboSelected(JGComboView view, String itemDescription) {}

    /**
     * The name JGComboView calls: reaches whichever of the three the listener implements.
     */
    default void onSelected(JGComboView view, String itemDescription) {
        onComboItemSelected(view, itemDescription);
        onItemSelected(view, itemDescription);
        onComboSelected(view, itemDescription);
    }

}
