package app.ui;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Recycler holder bound to data it listens to; unbind() unhooks those listeners.
 */
public abstract class BaseHolder extends RecyclerView.ViewHolder {
    public BaseHolder(View itemView) {
        super(itemView);
    }

    /**
     * Must release whatever the holder listens to, so the bound data stops updating this row.
     */
    public abstract void unbind();
}
