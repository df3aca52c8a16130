/*
 * Integer dimension resource ids, held as constants, for fast-scroll thickness, margin and minimum
 * range and for the item touch helper's drag and swipe limits.
 */
package app.recyclerview.resources;

public final class RecyclerViewDimen {
	public static final int fastscroll_default_thickness = 2131165281;
	public static final int fastscroll_margin = 2131165282;
	public static final int fastscroll_minimum_range = 2131165283;
	public static final int item_touch_helper_max_drag_scroll_per_frame = 2131165292;
	public static final int item_touch_helper_swipe_escape_max_velocity = 2131165293;
	public static final int item_touch_helper_swipe_escape_velocity = 2131165294;
}
