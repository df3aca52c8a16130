/*
 * Fills a row with one language's title and code and keeps its flag image in step with that
 * Language by way of a data listener. bind registers the listener and unbind removes it, so a
 * holder follows at most one language at a time.
 */
package app.language;

import app.text.ViewUtils;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.meldetec.rutando.tierraDinosaurios.R;

import app.ui.BaseHolder;

import app.data.DataChangeListener;

import app.language2.Language;

public class LanguageViewHolder extends BaseHolder {
	private DataChangeListener languageListener;

	private Language language;

	private ImageView flagImage;
	private TextView titleView;
	private TextView codeView;
	private ImageView selectedIconView;

	protected LanguageViewHolder(View v) {
		super(v);

		flagImage = v.findViewById(R.id.image);
		titleView = v.findViewById(R.id.titleLabel);
		codeView = v.findViewById(R.id.codeLabel);
		selectedIconView = v.findViewById(R.id.selectedIcon);

		// No listener is made when the layout has no flag image.
		if (flagImage != null) {
			languageListener = new DataChangeListener() {
				@Override
				public void onDataChanged(Object owner, int type) {
					if (language != null) {
						flagImage.setBackgroundDrawable(language.getIcon());
					}
				}
			};
		}
	}

	// Listens for type 2 changes, which refresh the flag image.
	private void addImageListener() {
		language.addDataListener(2, languageListener);
	}

	/**
	 * The flag is not drawn here; it is set only when a type 2 change arrives.
	 */
	private void bindLabels(Language language) {
		if (language != null) {
			ViewUtils.setTextSafe(titleView, language.getDescription());
			ViewUtils.setTextSafe(codeView, language.getCountryCode());

			addImageListener();
		}
	}

	@Override
	public void unbind() {
		if (this.language != null) {
			language.removeDataListener(2, languageListener);
			this.language = null;
		}

	}

	public void bind(Language language) {
		// Rebinding the same language is skipped so the listener is not registered twice.
		if (language != this.language) {
			unbind();

			this.language = language;

			bindLabels(language);
		}
	}

	public void setSelected(boolean selected) {
		// INVISIBLE rather than GONE keeps the icon's space, so the row layout does not shift when
		// the selection changes.
		ViewUtils.setVisibilityValue(selectedIconView, selected ? View.VISIBLE : View.INVISIBLE);
	}
}
