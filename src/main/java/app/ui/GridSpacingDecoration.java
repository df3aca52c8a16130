package app.ui;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class GridSpacingDecoration extends RecyclerView.ItemDecoration {

    private final int leftSpacing;
    private final int topSpacing;
    private final int skipCount;
    private final int spanCount;

    /**
     * Creates a new ItemDecoration for the RecyclerView, overriding {@code getItemOffsets} method to
     * set the top and left decorators to the views when they do not belong to the first row.
     *
     * @param leftSpacing Left space to set to the left boundary of the item, in pixels.
     * @param topSpacing Top space to set to the top boundary of the item, in pixels.
     * @param skipCount Number of cards to skip.
     * @param spanCount Span count of the layout managers where this ItemDecoration will be applied.
     */
    public GridSpacingDecoration(int leftSpacing, int topSpacing, int skipCount, int spanCount) {
        super();
        this.topSpacing = topSpacing;
        this.leftSpacing = leftSpacing;
        this.skipCount = skipCount;
        this.spanCount = spanCount;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        super.getItemOffsets(outRect, view, parent, state);

        int position = parent.getChildAdapterPosition(view);

        // Do not set top margin for first row
        if (position == 0) {
            return;
        }

        outRect.top = topSpacing;

        // Avoid setting left margin for first left columns
        if (position >= skipCount && (position - skipCount) % spanCount != 0) {
            outRect.left = leftSpacing;
        }
    }
}
