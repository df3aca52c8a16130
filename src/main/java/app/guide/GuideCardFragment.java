package app.guide;

import com.meldetec.rutando.jg.JGView_05.CardFragment;
import com.meldetec.rutando.tierraDinosaurios.R;

/**
 * The card shown in the horizontal-card activity (card type 3): the card screen laid out around
 * the horizontal content view.
 */
public class GuideCardFragment extends CardFragment {

    public static GuideCardFragment newInstance() {
        return new GuideCardFragment();
    }

    /**
     * Only the screen name and the layout differ from CardFragment.
     */
    @Override
    protected String getScreenName() {
        return "guideCard";
    }

    @Override
    protected int getCardLayout() {
        return R.layout.fragment_jgview_05_card_horizontal;
    }
}
