/*
 * Null-tolerant helpers for Android views: most setters do nothing when the view is null, and
 * lookups return null or an empty list instead of throwing. Several methods choose between older
 * and newer platform calls by SDK_INT. Drawables and views can be found by resource name through
 * Resources.getIdentifier, which also backs frame animations built from lists of image names.
 */
package app.text;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.AnimationUtils;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class ViewUtils {

	public static final int[] SELECTED_STATE_SET = { android.R.attr.state_selected };
	public static final int[] ACTIVATED_STATE_SET = { android.R.attr.state_activated };
	public static final int[] EMPTY_STATE_SET = {};

	public static void setImageDrawableSafe(ImageView image, Drawable drawable) {
		if ((drawable != null) && (image != null))
			image.setImageDrawable(drawable);
	}

	public static void selectAndFocus(View view) {
		if (view != null) {
			view.setSelected(true);
			view.requestFocus();
		}
	}

	/**
	 * Before Android M, permissions are granted at install time, so the check always passes there;
	 * on M and later the activity must not be null.
	 */
	public static boolean hasPermission(Activity activity, String permission) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			return (activity.checkSelfPermission(permission)
					== PackageManager.PERMISSION_GRANTED);
		else
			return true;
	}

	/**
	 * A null context yields 0, which as a colour is fully transparent.
	 */
	public static int getColorCompat(Context context, int colorRes) {
		if (context != null) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
				return context.getColor(colorRes);
			else
				return context.getResources().getColor(colorRes);
		} else
			return 0;
	}

	/**
	 * Resource id 0, which getIdentifier returns for an unknown name, yields null instead of a
	 * lookup.
	 */
	public static Drawable getDrawableCompat(Context context, int res) {
		if ((context == null) || (res == 0))
			return null;
		else
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
			return context.getDrawable(res);
		else
			return context.getResources().getDrawable(res);
	}

	public static Drawable getDrawableByName(Context context, String drawableName) {
		if ((context == null) || (drawableName == null))
			return null;

		// Drops the extension, so "arrow.png" looks up the drawable named "arrow".
		drawableName = SafeUtils.beforeLastDotOrSelf(drawableName);
		Resources resources = context.getResources();
		int resource = resources.getIdentifier(drawableName, "drawable", context.getPackageName());

		return getDrawableCompat(context, resource);
	}

	public static Drawable createFrameAnimation(Context context, List<String> drawableNames, int duration) {
		if (drawableNames == null)
			return null;

		AnimationDrawable anim = new AnimationDrawable();
		anim.setOneShot(false);

		for (String name : drawableNames) {
			Drawable frame = getDrawableByName(context, name);
			if (frame != null)
				anim.addFrame(frame, duration);
		}

		// Names that cannot be resolved are skipped. A single remaining frame is returned as a
		// plain drawable rather than a one-frame animation, and no frames gives an empty
		// AnimationDrawable; the animation loops and is not started here.
		if (anim.getNumberOfFrames() == 1)
			return anim.getFrame(0);
		else
			return anim;
	}

	/**
	 * The result takes whatever type T the caller assigns it to; a wrong type fails with
	 * ClassCastException at the call site.
	 */
	@SuppressWarnings("unchecked")
	public static <T extends View> T findView(View view, int id) {
		if (view == null)
			return null;
		else
			return view.findViewById(id);
	}

	@SuppressWarnings("unchecked")
	public static <T extends View> T findViewByName(View view, String idName) {
		if (view == null)
			return null;

		Resources resources = view.getResources();
		int resource = resources.getIdentifier(idName, "id", view.getContext().getPackageName());

		return view.findViewById(resource);
	}

	@SuppressWarnings("unchecked")
	public static <T extends View> ArrayList<T> findViewsByNamePattern(View view, String idPattern) {
		ArrayList<T> views = new ArrayList<T>();

		if (view == null)
			return views;

		Resources resources = view.getResources();
		String packageName = view.getContext().getPackageName();

		for (int i = 0; true; ++i) {
			String idName = String.format(idPattern, i);
			int resource = resources.getIdentifier(idName, "id", packageName);

			T anyView = view.findViewById(resource);
			if (anyView == null)
				break;

			views.add(anyView);
		}

		return views;
	}

	@SuppressWarnings("unchecked")
	public static <T extends View> T findVisibleView(View view, int id) {
		View result = findView(view, id);
		if ((result == null) || (result.getVisibility() != View.VISIBLE))
			return null;
		else
			return (T) result;
	}

	/**
	 * Null html hides the view. Otherwise the view is shown and loaded with the asset folder as
	 * its base URL, so relative links in the html resolve to bundled assets.
	 */
	public static boolean loadHtml(WebView webView, String html) {
		if ((webView == null) || (html == null)) {
			setVisibilityValue(webView, View.GONE);
			return false;
		} else {
			setVisibilityValue(webView, View.VISIBLE);
			webView.loadDataWithBaseURL("file:///android_asset/", html, "text/html", "utf-8", null);
			return true;
		}
	}

	public static void removeGlobalLayoutListener(View view, ViewTreeObserver.OnGlobalLayoutListener listener) {
		if ((view == null) || (listener == null))
			return;

		int version = Build.VERSION.SDK_INT;
		ViewTreeObserver observer = view.getViewTreeObserver();

		// The newer method exists only from JELLY_BEAN; older releases offer only the deprecated
		// spelling.
		if (version >= Build.VERSION_CODES.JELLY_BEAN)
			observer.removeOnGlobalLayoutListener(listener);
		else
			observer.removeGlobalOnLayoutListener(listener);
	}

	public static void setBackgroundDrawableCompat(View view, Drawable drawable) {
		// Unlike most helpers here, this one expects a non-null view.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
			view.setBackgroundDrawable(drawable);
		else
			view.setBackground(drawable);
	}

	public static View setClickListener(View view, View.OnClickListener listener) {
		if (view != null)
			view.setOnClickListener(listener);

		return view;
	}

	public static void setEnabledState(View view, boolean enabled) {
		if (view != null) {
			view.setEnabled(enabled);
		}
	}

	/**
	 * Line i goes to the i-th view: "a\nb" over three views sets "a", "b" and "". Extra lines are
	 * dropped, and null text clears every view.
	 */
	public static void setTextLines(List<TextView> textViews, String text) {
		if (textViews == null)
			return;

		String[] lines;
		if (text != null)
			lines = text.split("\n");
		else
			lines = new String[0];

		int i = 0;
		for (TextView textView : textViews) {
			textView.setText(i < lines.length ? lines[i] : "");
			++i;
		}
	}

	/**
	 * Does nothing if the child is missing or is not an ImageView.
	 */
	public static void setImageResourceOfChild(View view, int id, int res) {
		if (view != null) {
			View other = view.findViewById(id);
			if (other instanceof ImageView)
				setImageResourceSafe((ImageView) other, res);
		}
	}

	public static void setImageResourceSafe(ImageView image, int resource) {
		if (image != null)
			image.setImageResource(resource);
	}

	public static void setSelectedState(View view, boolean selected) {
		if (view != null)
			view.setSelected(selected);
	}

	public static void setTextSafe(TextView textView, String text) {
		if (textView != null)
			textView.setText(text);
	}

	public static void setTextColorSafe(TextView textView, int color) {
		if (textView != null)
			textView.setTextColor(color);
	}

	public static void setBackgroundColorCompat(WebView webView, Context context, int resId) {
		if (webView == null)
			return;

		int color;
		// Above ICE_CREAM_SANDWICH_MR1 the resource is ignored and the background becomes 0, fully
		// transparent; only older releases read resId, and there a null context leaves the
		// background untouched.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)
			color = 0;
		else
		if (context == null)
			return;
		else
			color = ViewUtils.getColorCompat(context, resId);

		webView.setBackgroundColor(color);
	}

	public static void setVisibilityValue(View view, int visibility) {
		if (view != null)
			view.setVisibility(visibility);
	}

	public static void setXPosition(View view, float x) {
		if (view != null)
			view.setX(x);
	}

	public static void startFrameAnimation(ImageView imageView, Context context, int animation, int startDuration,
			int stopDuration) {
		if (imageView == null)
			return;

		AnimationDrawable starting = null;
		Drawable drawable = imageView.getDrawable();

		// Acts only when the image already shows an AnimationDrawable. The view animation and fade
		// durations are applied only if a context and a non-zero animation id are both given; the
		// frames start either way.
		if (drawable instanceof AnimationDrawable) {
			starting = (AnimationDrawable) drawable;

			if ((context != null) && (animation != 0)) {
				imageView.setAnimation(AnimationUtils.loadAnimation(context, animation));

				starting.setEnterFadeDuration(startDuration);
				starting.setExitFadeDuration(stopDuration);
			}

			starting.start();
		}
	}

	/**
	 * A single-line text set to marquee scrolls only while selected.
	 */
	public static void startMarquee(TextView textView) {
		if (textView != null)
			textView.setSelected(true);
	}

	public static void stopFrameAnimation(ImageView imageView) {
		if (imageView == null)
			return;

		Drawable drawable = imageView.getDrawable();
		// Drawables other than an AnimationDrawable are left alone.
		if (drawable instanceof AnimationDrawable)
			((AnimationDrawable) drawable).stop();
	}

}
