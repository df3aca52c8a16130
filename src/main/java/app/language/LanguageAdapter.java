/*
 * Supplies a list of languages to a RecyclerView, one LanguageViewHolder per row. Each bound row
 * carries its position in its view tag, so a single click listener can find the tapped language
 * and pass it to the registered listener. selectedPosition marks at most one row through the
 * holder's selected icon. Every holder created is kept in boundHolders so that recycle can unbind
 * them all at once.
 */
package app.language;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.meldetec.rutando.tierraDinosaurios.R;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;

import app.language2.Language;
import app.ui.BaseHolder;

public class LanguageAdapter extends RecyclerView.Adapter<BaseHolder> {
	public interface OnLanguageSelectedListener {
		void onLanguageSelected(LanguageAdapter adapter, Language language);
	}

	private ArrayList<Language> languages;
	private int selectedPosition;

	private LanguageAdapter.OnLanguageSelectedListener listener;

	private View.OnClickListener itemClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (v != null && listener != null) {
				// The tag is the adapter position stored in onBindViewHolder.
				int tag = (Integer) v.getTag();
				listener.onLanguageSelected(LanguageAdapter.this, languages.get(tag));
			}
		}
	};

	private ArrayDeque<BaseHolder> boundHolders = new ArrayDeque<BaseHolder>();

	public LanguageAdapter(List<Language> languages) {
		setLanguages(languages);
	}

	private void unbindHolders() {
		for (BaseHolder holder : boundHolders) {
			holder.unbind();
		}
	}

	void setLanguages(List<Language> languages) {
		// The list is copied and null becomes empty; any previous selection is cleared.
		this.languages = languages != null ? new ArrayList<Language>(languages) : new ArrayList<Language>(0);
		selectedPosition = -1;
		notifyDataSetChanged();
	}

	/**
	 * When several languages share the code the last one wins, and no match leaves -1. Rows
	 * already on screen change only when rebound, since nothing is notified here.
	 */
	public void selectByCode(String code) {
		selectedPosition = -1;

		int pos = 0;
		for (Language lang : languages) {
			if (lang.getCountryCode().equalsIgnoreCase(code)) {
				selectedPosition = pos;
			}

			++pos;
		}
	}

	public void setOnLanguageSelectedListener(LanguageAdapter.OnLanguageSelectedListener listener) {
		this.listener = listener;
	}

	@Override
	public int getItemCount() {
		return languages.size();
	}

	public void recycle() {
		unbindHolders();
		boundHolders.clear();
	}

	@Override
	public void onBindViewHolder(BaseHolder holder, int position) {
		LanguageViewHolder languageHolder = (LanguageViewHolder) holder; // Downcast.
		// The tag is reset on every bind because a recycled row may now stand at another position.
		languageHolder.itemView.setTag(position);
		languageHolder.bind(languages.get(position)); // Binds the data.

		languageHolder.setSelected(selectedPosition == position);
	}

	@Override
	public BaseHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		Context context = parent.getContext();

		View row = LayoutInflater.from(context)
				.inflate(R.layout.jgview_00_language_view, parent, false);

		LanguageViewHolder viewHolder = new LanguageViewHolder(row);

		viewHolder.itemView.setOnClickListener(itemClickListener);

		boundHolders.add(viewHolder);

		return viewHolder;
	}
}
