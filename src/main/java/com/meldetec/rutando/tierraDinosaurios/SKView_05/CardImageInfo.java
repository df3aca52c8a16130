package com.meldetec.rutando.tierraDinosaurios.SKView_05;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import cards.CardItem;

/**
 * The caption under a card's gallery: the title of the image shown, hidden when it has none.
 */
public class CardImageInfo extends TextView {

    public CardImageInfo(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setImageInfo(CardItem item) {
        String title = (item != null) ? item.getTitle() : null;
        setText(title);
        // No item or an empty title hides the caption, and GONE means it takes no space.
        setVisibility((title == null || title.isEmpty()) ? GONE : VISIBLE);
    }
}
