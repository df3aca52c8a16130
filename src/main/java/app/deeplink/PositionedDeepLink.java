/*
 * Extends a deep link with a title, flags and an optional on-screen position. When flag bit 4096
 * is set, the constructor parses the position text into RelativeLayout parameters, and applyLayout
 * later turns those parameters into ConstraintSet connections on the view's ConstraintLayout
 * parent.
 */
package app.deeplink;

import android.view.View;
import android.widget.RelativeLayout;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;

import app.cache.AppConfig;

public class PositionedDeepLink extends DeepLink {
	private String title;
	private String positionSpec;
	private RelativeLayout.LayoutParams layoutParams;
	private int flags;

	/**
	 * With the position flag, "x,y,w,h" is scaled by AppConfig. Negative coordinates anchor the
	 * link to the right or bottom edge, using the absolute value as the margin. For example,
	 * "-10,20,100,50" gives right margin scaleX(10), top margin scaleY(20) and size scaleX(100) by
	 * scaleY(50).
	 */
	public PositionedDeepLink(String url, String title, String position, int flags) {
		super(url);
		this.title = title;
		this.positionSpec = position;
		this.flags = flags;
		if (this.hasPositionFlag()) {
			String[] specs = this.positionSpec.split(",");
			if (specs.length >= 4) {
				float x = Float.parseFloat(specs[0]);
				float y = Float.parseFloat(specs[1]);
				this.layoutParams = new RelativeLayout.LayoutParams(
						AppConfig.get().scaleX(Float.parseFloat(specs[2])),
						AppConfig.get().scaleY(Float.parseFloat(specs[3]))
				);
				if (y < 0.0F) {
					this.layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
					this.layoutParams.bottomMargin = AppConfig.get().scaleY(-y);
				} else {
					this.layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
					this.layoutParams.topMargin = AppConfig.get().scaleY(y);
				}

				if (x < 0.0F) {
					this.layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
					this.layoutParams.rightMargin = AppConfig.get().scaleX(-x);
				} else {
					this.layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
					this.layoutParams.leftMargin = AppConfig.get().scaleX(x);
				}
			} else {
				// With fewer than four parts, the view keeps its natural size and gets no
				// anchoring rules or margins.
				this.layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			}

			// Once parsed, the position text is cleared, so getPositionSpec returns an empty
			// string for positioned links.
			this.positionSpec = "";
		}

	}

	public String getTitle() {
		return this.title;
	}

	public int getFlags() {
		return this.flags;
	}

	public boolean hasPositionFlag() {
		return (this.flags & 4096) != 0;
	}

	/**
	 * Does nothing unless the constructor built layout parameters. A left margin takes precedence
	 * over a right one, and a bottom margin over a top one. A zero margin on an axis adds no
	 * connection for that axis, so a coordinate of 0 leaves that axis unconstrained.
	 */
	public void applyLayout(View view) {
		if (this.layoutParams != null) {
			int resId = view.getId();
			ConstraintSet cs = new ConstraintSet();
			if (this.layoutParams.leftMargin > 0) {
				cs.connect(resId, ConstraintSet.LEFT, ConstraintSet.PARENT_ID, ConstraintSet.LEFT, this.layoutParams.leftMargin);
			} else if (this.layoutParams.rightMargin > 0) {
				cs.connect(resId, ConstraintSet.RIGHT, ConstraintSet.PARENT_ID, ConstraintSet.RIGHT, this.layoutParams.rightMargin);
			}

			if (this.layoutParams.bottomMargin > 0) {
				cs.connect(resId, ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM, this.layoutParams.bottomMargin);
			} else if (this.layoutParams.topMargin > 0) {
				cs.connect(resId, ConstraintSet.TOP, ConstraintSet.PARENT_ID, ConstraintSet.TOP, this.layoutParams.topMargin);
			}

			cs.constrainWidth(resId, this.layoutParams.width);
			cs.constrainHeight(resId, this.layoutParams.height);
			// The cast requires the view's parent to be a ConstraintLayout.
			cs.applyTo((ConstraintLayout) view.getParent());
		}

	}

	public String getPositionSpec() {
		return this.positionSpec;
	}
}
