/*
 * A guide screen with a route button that opens a fixed maps URL. It chooses slide animations for
 * two named child fragments and otherwise uses the parent's animations. It shows or hides the
 * links and vive buttons. When the point of interest changes, it pads the map so its content stays
 * below the scale view and above the minicard.
 */
package app.directions;

import android.os.Bundle;
import android.util.Pair;
import android.view.View;

import com.meldetec.rutando.tierraDinosaurios.R;

import app.cache.AppConfig;
import app.guide.GuideFragment;
import app.base.MainActivity;
import app.text.ViewUtils;

public class DirectionsFragment extends GuideFragment
{

	@Override
	protected void onInitViews(View view, MainActivity.NavigationEntry nav, Bundle bundle)
	{
		// Without a listener or view the route button gets no click listener, so tapping it does
		// nothing.
		if (listener == null || view == null)
			return;

		ViewUtils.setClickListener(view.findViewById(R.id.btnRouteTo), routeClickListener);
	}

	/**
	 * Built when the fragment is constructed, but it reads listener only at click time.
	 */
	private final View.OnClickListener routeClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View view)
		{
			listener.openUrl("https://www.google.com/maps?daddr=40.0298709879,-6.0912872954");
		}
	};

	@Override
	protected Pair<Integer, Integer> getFragmentAnimations(String tag)
	{
		// The switch on a String throws NullPointerException for a null tag.
		switch (tag)
		{
			case "MapRefFragment":
			{
				return new Pair<>(R.animator.fragment_slide_in_right, R.animator.fragment_slide_out_right);
			}
			case "LinkListFragment":
			{
				return new Pair<>(R.animator.fragment_slide_in_up, R.animator.fragment_slide_out_down);
			}
			default:
			{
				return super.getFragmentAnimations(tag);
			}
		}
	}

	@Override
	protected void setLinksAvailable(boolean visible)
	{
		ViewUtils.setVisibilityValue(linksButton, visible ? View.VISIBLE : View.GONE);
	}

	@Override
	protected void onPoiUpdated()
	{
		View view = getView();
		// Before the view exists, or without a map, the call returns early and leaves the padding
		// unchanged.
		if (view == null || mapView == null)
			return;

		float density = AppConfig.getInstance().getDensity();

		int mapPaddingTop = 0;
		// A 40 dp margin in pixels, used for both sides and as the gap below the scale view and
		// above the minicard; density 2.0 gives 80.
		int mapPaddingSide = (int) (40 * density);
		int mapPaddingBottom = 0;

		View scaleView = view.findViewById(R.id.scaleView);
		if (scaleView != null)
		{
			int scaleViewTop = scaleView.getTop();

			// Places the top of the map content one margin below the scale view's top; a scale top
			// of 100 with a margin of 80 gives 180.
			mapPaddingTop = scaleViewTop + mapPaddingSide;
		}

		// Keeps the map content clear of the minicard when it is shown.
		View minicardView = viewReady ? view.findViewById(R.id.minicardView) : null;
		if (minicardView != null)
		{
			// The map's bottom in the fragment view's coordinates: the parent's top plus the map's
			// bottom within that parent.
			int mapViewBottom = ((View)mapView.getParent()).getTop() + mapView.getBottom();
			// With a view 1000 high, a minicard 200 high and a margin of 80, boundsTop is 720, so
			// a map bottom of 1000 gives a bottom padding of 280.
			int boundsTop = view.getHeight() - minicardView.getHeight() - mapPaddingSide;

			// The overlap between the map bottom and the space above the minicard, less the
			// margin; none when they do not overlap.
			mapPaddingBottom = Math.max(0, mapViewBottom - boundsTop);
		}

		mapView.setMapPadding(mapPaddingSide, mapPaddingTop, mapPaddingSide, mapPaddingBottom);
	}

	@Override
	protected void setViveAvailable(boolean visible)
	{
		ViewUtils.setVisibilityValue(viveButton, visible ? View.VISIBLE : View.GONE);
	}

}
