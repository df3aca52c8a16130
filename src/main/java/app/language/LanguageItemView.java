package app.language;

import com.meldetec.rutando.jg.JGView_00.JGConstraintLayout;

import app.language2.Language;

/**
 * Item view that delegates binding to a LanguageViewHolder.
 */
public class LanguageItemView extends JGConstraintLayout {
	private LanguageViewHolder holder;

	protected LanguageItemView() {
		super(null, null);
	}

	public void setItem(Language language) {
		holder.bind(language);
	}

}
