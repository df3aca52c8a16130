package com.meldetec.rutando.jg.JGView_05;

import android.content.Context;
import android.util.AttributeSet;

import com.meldetec.rutando.tierraDinosaurios.R;

import java.util.ArrayList;

import adapters.CardAdapter;
import adapters.HorizontalCardAdapter;

import settings.Preferences;

import cards.CardItem;

public class ContentViewHorizontal extends ContentView {

	public ContentViewHorizontal(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	/**
	 * Update the gallery size
	 */
	@Override
	protected void updateGallerySize() {

		if ((gallery == null) || (gallery.getMeasuredWidth() <= 0))
			return;

		// Sizes the gallery cards at a 4:3 aspect ratio, based on the gallery width.
		int adapterWidth = gallery.getMeasuredWidth();
		int adapterHeight = adapterWidth * 3 / 4;

		// Preferred height is 3/4 of the gallery width
		int compareHeight = gallery.getMeasuredHeight();
		if (adapterHeight > compareHeight)
			adapterWidth = compareHeight * 4 / 3;
		else
			compareHeight = adapterHeight;

		setupAdapter(adapterWidth, compareHeight);
	}

	/**
	 * Creates an adapter with a card list
	 *
	 * @param cards cards to show
	 * @return new adapter
	 */
	@Override
	protected CardAdapter createAdapter(ArrayList<CardItem> cards)
	{
		return new HorizontalCardAdapter(getContext(), cards, false);
	}

	/**
	 * Inflates the layout into this view and reads the gallery sync preference.
	 */
	@Override
	protected void inflateLayout() {
		inflate(getContext(), R.layout.jgview_05_contentview_horizontal, this);

		// The horizontal layout reads its own sync preference.
		syncGalleryCard = Preferences.getInstance().getBoolean("syncGalleryCardHorizontal", false);
	}

	/**
	 * Initializes the view and its components.
	 */
	@Override
	protected void initViews() {
		super.initViews();

		// Disabled after base setup, so the horizontal gallery does not react to input.
		if (gallery != null)
			gallery.setEnabled(false);
	}
}
