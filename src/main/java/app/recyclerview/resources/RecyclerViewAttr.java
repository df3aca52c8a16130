/*
 * Integer attribute resource ids for list view settings, held as constants. Entries 3 to 11 of
 * RecyclerViewStyleable.RecyclerView repeat these ids in the same order; recyclerViewStyle is not
 * among them.
 */
package app.recyclerview.resources;

public final class RecyclerViewAttr {

	public static final int fastScrollEnabled = 2130968783;
	public static final int fastScrollHorizontalThumbDrawable = 2130968784;
	public static final int fastScrollHorizontalTrackDrawable = 2130968785;
	public static final int fastScrollVerticalThumbDrawable = 2130968786;
	public static final int fastScrollVerticalTrackDrawable = 2130968787;
	public static final int layoutManager = 2130968863;
	public static final int recyclerViewStyle = 2130969037;
	public static final int reverseLayout = 2130969042;
	public static final int spanCount = 2130969065;
	public static final int stackFromEnd = 2130969076;
}
