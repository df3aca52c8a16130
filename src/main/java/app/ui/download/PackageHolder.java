package app.ui.download;

import app.text.ViewUtils;

import android.view.View;
import android.widget.TextView;

import com.meldetec.rutando.tierraDinosaurios.R;

import app.model.PackageValidator;
import app.ui.BaseHolder;

/**
 * One tile of the horizontal package selector: the package name and a mark while it is the
 * selected one. The trailing spacer of the selector is a holder with no views.
 */
public class PackageHolder extends BaseHolder {
    private PackageValidator item;
    private TextView titleLabel;
    private View selectedView;

    public PackageHolder(View itemView) {
        super(itemView);
        // Both are null in the spacer holder, so they are only reached through the ViewUtils
        // setters.
        titleLabel = itemView.findViewById(R.id.titleLabel);
        selectedView = itemView.findViewById(R.id.selectedView);
    }

    public void setItem(PackageValidator value) {
        item = value;
        // A null item shows an empty name.
        ViewUtils.setTextSafe(titleLabel, value != null ? value.getName() : "");
    }

    public void setSelected(boolean selected) {
        itemView.setSelected(selected);
        // INVISIBLE keeps the mark's space, so tiles do not shift when the selection moves.
        ViewUtils.setVisibilityValue(selectedView, selected ? View.VISIBLE : View.INVISIBLE);
    }

    @Override
    public void unbind() {
        item = null;
    }
}
