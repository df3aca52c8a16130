package adapters;

import android.content.Context;
import android.widget.ImageView;

import cards.CardItem;

import java.util.ArrayList;

/**
 * The card gallery of the horizontal card: each picture is shown whole inside its 4:3 box.
 */
public class HorizontalCardAdapter extends CardAdapter {

    public HorizontalCardAdapter(Context context, ArrayList<CardItem> cards, boolean clickable) {
        super(context, cards, clickable);
    }

    @Override
    protected ImageView.ScaleType getScaleType() {
        // FIT_CENTER shows the whole picture with margins, where CardAdapter's CENTER_CROP fills
        // the box and crops.
        return ImageView.ScaleType.FIT_CENTER;
    }
}
