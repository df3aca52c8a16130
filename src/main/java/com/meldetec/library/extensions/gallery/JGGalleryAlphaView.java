package com.meldetec.library.extensions.gallery;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * Gallery variant that cross-fades instead of sliding: the central slot is drawn at the left edge
 * and its alpha falls as the scroll moves away from it.
 */
public class JGGalleryAlphaView extends JGGalleryView {
	public JGGalleryAlphaView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	@Override
	protected void layoutSlots(int l, int t, int r, int b) {
		if (adapter == null) return;
		if (dataObserver.invalidated) return;
			
		// We need to layout/position the central view
		View currentView = currentSlot.view;
		
		if (currentView != null) {
			// The central view must be always visible
			if (currentView.getParent()==null) {
				currentView.layout(l, getTop(), l+itemWidth, getTop()+itemHeight);
				// Inserted at getChildCount()-1, i.e. before the current last child, and without
				// requesting another layout pass.
				this.addViewInLayout(currentSlot.view, getChildCount()-1, matchParams, false);				
			}
			else if (this.needsRelayout) {
				// It has been attached to the view hierarchy without having been laid out
				currentView.layout(l, getTop(), l+itemWidth, getTop()+itemHeight);
			}
			
			// Alpha is 1 - |2*scrollFraction|, so a fraction of 0.25 gives 0.5 and 0.5 gives 0;
			// past 0.5 the value goes negative.
			currentView.setAlpha(1.0f - Math.abs(scrollFraction * 2.0f));
		}
			
		// Now we get the views on the next or previous slot
		if (scrollFraction > 0) {
			// We need to show the slot to the left
			removeSlotView(rightSlot.view);
			
			layoutView(leftSlot.view, l, t);
			
			if (leftSlot.view != null) {
				leftSlot.view.setAlpha(1.0f);
			}
		}
		else if (scrollFraction < 0) {
			// We need to show the slot to the right
			removeSlotView(leftSlot.view);
			layoutView(rightSlot.view, l, t);
			
			if (rightSlot.view != null) {
				rightSlot.view.setAlpha(1.0f);
			}
		}
		else {
			// We just need to remove the slot views
			removeSlotView(leftSlot.view);
			removeSlotView(rightSlot.view);			
		}
		
		// Cleared only after the central view has been repositioned.
		needsRelayout = false;
	}
}
