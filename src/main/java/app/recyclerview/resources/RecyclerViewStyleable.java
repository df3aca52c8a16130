/*
 * Attribute array and index constants for reading a list view's styled attributes. Each index
 * constant gives the position of its attribute in RecyclerView, so a TypedArray obtained with that
 * array is read at those positions.
 */
package app.recyclerview.resources;

public final class RecyclerViewStyleable {

	/**
	 * Entries 3 to 11 are the RecyclerViewAttr ids in order; reordering this array means
	 * renumbering every index constant below.
	 */
	public static final int[] RecyclerView = new int[]{16842948, 16842987, 16842993, 2130968783, 2130968784, 2130968785, 2130968786, 2130968787, 2130968863, 2130969042, 2130969065, 2130969076};
	public static final int RecyclerView_android_clipToPadding = 1;
	public static final int RecyclerView_android_descendantFocusability = 2;
	public static final int RecyclerView_android_orientation = 0;
	public static final int RecyclerView_fastScrollEnabled = 3;
	public static final int RecyclerView_fastScrollHorizontalThumbDrawable = 4;
	public static final int RecyclerView_fastScrollHorizontalTrackDrawable = 5;
	public static final int RecyclerView_fastScrollVerticalThumbDrawable = 6;
	public static final int RecyclerView_fastScrollVerticalTrackDrawable = 7;
	public static final int RecyclerView_layoutManager = 8;
	public static final int RecyclerView_reverseLayout = 9;
	public static final int RecyclerView_spanCount = 10;
	public static final int RecyclerView_stackFromEnd = 11;
}
