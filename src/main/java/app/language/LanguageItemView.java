package app.language;

import android.content.Context;
import android.util.AttributeSet;

import com.meldetec.rutando.jg.JGView_00.JGConstraintLayout;

import com.meldetec.rutando.tierraDinosaurios.R;

import app.language2.Language;

/**
 * Item view that delegates binding to a LanguageViewHolder.
 */
public class LanguageItemView extends JGConstraintLayout {
	private LanguageViewHolder holder;

	public LanguageItemView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Shows a language row of its own, bound through a holder on this view.
		inflate(context, R.layout.jgview_00_language_view, this);
		holder = new LanguageViewHolder(this);
	}

	public void setItem(Language language) {
		holder.bind(language);
	}

}
