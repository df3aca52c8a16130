/*
 * Null-tolerant helpers for lists and dotted names, plus a gesture listener that turns fast
 * horizontal flings into left or right swipe callbacks.
 */
package app.text;

import android.util.Log;
import android.util.SparseArray;
import android.view.GestureDetector;
import android.view.MotionEvent;

import java.util.ArrayList;

public class SafeUtils {

	/**
	 * Copies values in key order; a null array gives null and an empty one gives an empty list.
	 */
	public static <C> ArrayList<C> toList(SparseArray<C> array) {
		if (array == null)
			return null;

		int size = array.size();
		ArrayList<C> result = new ArrayList<C>(size);
		for (int i = 0; i < size; ++i)
			result.add(array.valueAt(i));

		return result;
	}

	public static <C> ArrayList<C> ensureCapacity(ArrayList<C> list, int capacity) {
		if (list == null)
			list = new ArrayList<C>(capacity);
		else
			list.ensureCapacity(capacity);

		return list;
	}

	/**
	 * Cuts at the last dot: "a.b.png" gives "a.b", and "icon" comes back unchanged.
	 */
	public static String beforeLastDot(String name) {
		if (name == null)
			return null;

		int index = name.lastIndexOf(".");
		if (index >= 0)
			return name.substring(0, index);
		else
			return name;
	}

	/**
	 * Gives the same result as beforeLastDot for every input, since lastIndexOf returns either -1
	 * or a valid index.
	 */
	public static String beforeLastDotOrSelf(String name) {
		if (name == null)
			return null;

		int index = name.lastIndexOf(".");
		if (index == -1)
			return name;
		else
			return name.substring(0, index);
	}

	public static abstract class SwipeGestureListener extends GestureDetector.SimpleOnGestureListener {

		private int minDistance;
		private int minVelocity;
		private int maxDuration;

		public SwipeGestureListener() {
			minDistance = 120;
			minVelocity = 120;
			maxDuration = 1000;
		}

		public SwipeGestureListener(int minDistance, int minVelocity, int maxDuration) {
			this.minDistance = minDistance;
			this.minVelocity = minVelocity;
			this.maxDuration = maxDuration;
		}

		public abstract void onSwipeLeft();

		public abstract void onSwipeRight();

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			try {
				// Duration runs from the first touch to the fling's end; longer gestures, or ones
				// moving fewer than minDistance pixels sideways, are ignored. The method always
				// returns false, so the fling is not consumed.
				if ((e2.getEventTime() - e2.getDownTime()) > maxDuration)
					return false;

				float sideWays = Math.abs(e1.getX() - e2.getX());
				if (sideWays < minDistance)
					return false;

				if (velocityX > minVelocity)
					onSwipeRight();
				else if (velocityX < -minVelocity)
					onSwipeLeft();

			} catch (Exception e) {
				Log.e("SwipeGestureDetector", e.toString());
			}

			return false;
		}

	}

}
