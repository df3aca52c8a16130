package com.meldetec.rutando.jg.JGView_04;

import app.text.TextManager;
import app.text.ViewUtils;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.meldetec.rutando.tierraDinosaurios.R;

/**
 * View for a map scale
 */
public class ScaleView extends FrameLayout {
	/**
	 * Its X scale is set so the drawn bar spans the rounded distance rather than the raw one.
	 */
	private ImageView scaleImage;

	/**
	 * Two separators and two labels mark the end of segment one and the end of segment three.
	 */
	private View[] separators;
	private TextView[] scaleTexts;
	/** Number of segments in the scale */
	private int segmentCount;
	/** Last width of the control, used to trigger refreshes */
	private int lastWidth;

	/** width of a segment, in pixels */
	private int segmentWidth;
	/** Current scale */
	private float scale;
	/** Distance shown by the first segment of the scale */
	private float scaleValue;
	/** Last size of the image scale, cached to disable refreshes that barely do nothing */
	private float lastScale;

	/**
	 * Everything is inflated in the constructor, so fields are ready before the first measure
	 * pass.
	 */
	public ScaleView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	/**
	 * Formats a distance as a string
	 * 
	 * @param value distance to format
	 * @return formatted string
	 */
	private String formatScale(float value) {
		// With no TextManager instance the labels are left empty instead of failing.
		return TextManager.getInstance() != null ? TextManager.getInstance().formatDistanceUnit(value) : "";
	}

	/**
	 * Initializes the view and its dependencies.
	 */
	private void init(Context context) {
		// Initialize fields
		segmentCount = 3;
		lastWidth = 0;
		scaleValue = 0;
		lastScale = 0;
		// A scale of 1 keeps updateScale free of division by zero until setScale is called.
		scale = 1;

		inflate(context, R.layout.jgview_04_scale_view, this);

		separators = new View[2];
		separators[0] = findViewById(R.id.separator_1);
		separators[1] = findViewById(R.id.separator_2);

		scaleTexts = new TextView[2];
		scaleTexts[0] = findViewById(R.id.scaleText_1);
		scaleTexts[1] = findViewById(R.id.scaleText_2);

		scaleImage = findViewById(R.id.imgScale);

		// The layout editor stops here, so the pivot is not changed in previews.
		if (isInEditMode())
			return;

		// Ensure we show a real size;
		if (scaleImage != null)
			scaleImage.setPivotX(0f);
	}

	/**
	 * Converts a real scale to a nice scale
	 * 
	 * @param scaleValue
	 *            real scale
	 * @return nice scale
	 */
	private static float niceStep(float scaleValue) {
		// Values of 20 and above are divided by ten until below 20, then multiplied back. For
		// example, 370 becomes 3.7, which rounds to 2.5 and gives 250. The result is never above
		// the input when the input is at least 1.
		if (scaleValue >= 20f)
			return 10f * niceStep(0.1f * scaleValue);
		// Any value below 1 returns 0.5, even one below 0.5.
		if (scaleValue < 1f)
			return 0.5f;
		if (scaleValue < 2f)
			return 1f;
		if (scaleValue < 2.5f)
			return 2f;
		if (scaleValue < 5f)
			return 2.5f;
		if (scaleValue < 10f)
			return 5f;
		return 10f;
	}

	/**
	 * Set the X-coordinate of a view, but do it safely
	 */
	private void setViewX(View view, float x) {
		if (view != null)
			view.setX(x);
	}

	/**
	 * Set the X-coordinate of a view, but making it centered on the specified X coordinate
	 */
	private void setViewCentered(View view, float x) {
		if (view != null)
			view.setX(x - view.getWidth() * .5f);
	}

	/** Updates the view state */
	private void updateScale() {
		// Nothing is laid out until onMeasure has recorded a positive width.
		if (lastWidth <= 0)
			return;

		/* The scale has changed? */
		float scaleSize = scale * segmentWidth;
		// Changes of 0.1 units or less are ignored to avoid refreshes that change almost nothing.
		if (Math.abs(scaleSize - lastScale) > 0.1) {
			lastScale = scaleSize;

			/* The associated real scale has changed? */
			float newDistance = niceStep(scaleSize);

			// Labels are rewritten only when the rounded distance itself changes.
			if (Math.abs(scaleValue - newDistance) > 0.1) {
				scaleValue = newDistance;

				ViewUtils.setTextSafe(scaleTexts[0], formatScale(newDistance));
				ViewUtils.setTextSafe(scaleTexts[1], formatScale(scaleValue * 3));
			}

			// The image shrinks by newDistance / scaleSize. For example, 370 rounded to 250 scales
			// the image by about 0.68.
			if (scaleImage != null)
				scaleImage.setScaleX(scaleValue / scaleSize);

			// Dividing map units by map units per pixel gives the marker position in pixels.
			float lastX = scaleValue / scale;
			setViewX(separators[0], lastX);
			setViewCentered(scaleTexts[0], lastX);

			lastX = scaleValue * 3 / scale;
			setViewX(separators[1], lastX);
			setViewCentered(scaleTexts[1], lastX);
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		if (isInEditMode())
			return;
		/* Check if there has been any change */
		if (getMeasuredWidth() == lastWidth)
			return;

		lastWidth = getMeasuredWidth();
		// The width of the image's parent is used, because the segments are laid out inside that
		// container.
		int w = scaleImage != null ? ((View) scaleImage.getParent()).getMeasuredWidth() : getMeasuredWidth();

		// One pixel is reserved before splitting the width into segments. For example, a width of
		// 301 gives segments of 100 px.
		segmentWidth = (w - 1) / segmentCount;

		this.updateScale();
	}

	/**
	 * Set the map scale.
	 * 
	 * @param value
	 *            map scale, in map units per screen pixel.
	 */
	public void setScale(float value) {
		// An exact equality check skips work when the same scale is set again.
		if (scale != value) {
			this.scale = value;
			this.updateScale();
		}
	}
}
