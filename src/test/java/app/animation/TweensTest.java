/*
 * Unit tests of FloatTween and DoubleTween: the value before the start, at a point in between
 * shaped by the interpolator, and held at the end value afterwards, plus when each reports
 * finished.
 */
package app.animation;

import static org.junit.Assert.*;

import org.junit.Test;

public class TweensTest {

	@Test
	public void floatTweenRunsFromStartToEndOverItsDuration() {
		FloatTween tween = new FloatTween(t -> t);
		assertTrue(tween.isFinished(0));			// not started
		tween.start(10f, 20f, 1000, 500);
		assertEquals(10f, tween.getValue(900), 0f);	// before the start
		assertEquals(10f, tween.getValue(1000), 0f);
		// Linear: 250 of 500 ms gives 0.5, so 10 + 0.5 · 10 = 15.
		assertEquals(15f, tween.getValue(1250), 1e-4f);
		assertFalse(tween.isFinished(1499));
		assertTrue(tween.isFinished(1500));
		assertEquals(20f, tween.getValue(1500), 0f);
		assertEquals(20f, tween.getValue(9000), 0f);
		tween.reset();
		assertTrue(tween.isFinished(0));
	}

	@Test
	public void doubleTweenFollowsItsInterpolator() {
		DoubleTween tween = new DoubleTween(t -> t * t);
		tween.start(-100.0, 100.0, 0, 1000);
		// Half the duration squared is 0.25, so -100 + 0.25 · 200 = -50.
		assertEquals(-50.0, tween.getValue(500), 1e-6);
		assertEquals(-100.0, tween.getValue(-1), 0.0);
		assertEquals(100.0, tween.getValue(1000), 0.0);
		assertTrue(tween.isFinished(1000));
	}
}
