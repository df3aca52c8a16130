package app.detail;

import com.meldetec.rutando.jg.JGView_05.CardFragment;

/**
 * The card of entry type 10 (card type 2): the card screen under its own tag, so the entry and
 * fragment lookups of the host find this card and not a simple card below it.
 */
public class Card2Fragment extends CardFragment {

    public static Card2Fragment newInstance() {
        return new Card2Fragment();
    }

    @Override
    protected String getScreenName() {
        // The tag the host finds this card by; it must differ from the simple card's tag.
        return "Card2Fragment";
    }
}
