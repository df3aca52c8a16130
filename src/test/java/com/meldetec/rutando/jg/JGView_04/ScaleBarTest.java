package com.meldetec.rutando.jg.JGView_04;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.view.View;

import org.robolectric.RuntimeEnvironment;

import com.meldetec.rutando.tierraDinosaurios.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class ScaleBarTest {
    /** Distance the first segment shows, read back from where its end mark sits (x = distance / scale). */
    private static float firstSegment(ScaleView view, float scale) {
        view.setScale(scale);
        // The separator's x is in px, so multiplying it by the scale (distance per px) gives back
        // the distance it marks.
        return view.findViewById(R.id.separator_1).getX() * scale;
    }

    @Test
    public void segmentsRoundDownToOneTwoTwoAndAHalfOrFiveTimesAPowerOfTen() {
        Context context = RuntimeEnvironment.getApplication();
        ScaleView view = new ScaleView(context, null);
        // 329 px: a bar of 301 px (three segments of 100 px) and 28 px of room for the last label
        view.measure(View.MeasureSpec.makeMeasureSpec(329, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(40, View.MeasureSpec.EXACTLY));
        // The view has to be laid out before the separators have positions to read.
        view.layout(0, 0, 329, 40);

        // A 100 px segment spans 100 times the scale and is rounded down. At 2.2 it spans 220 and
        // shows 200. At 6 it spans 600 and shows 500. At 0.07 it spans 7 and shows 5.
        assertEquals(100f, firstSegment(view, 1.2f), 0.01f);
        assertEquals(200f, firstSegment(view, 2.2f), 0.01f);
        assertEquals(250f, firstSegment(view, 3.7f), 0.01f);
        assertEquals(500f, firstSegment(view, 6f), 0.01f);
        assertEquals(5f, firstSegment(view, 0.07f), 0.01f);
        assertEquals(0.5f, firstSegment(view, 0.004f), 0.001f);

        // the bar is shrunk to the rounded length (370 m of bar drawn as 250 m), the second mark at 3 segments
        view.setScale(3.7f);
        assertEquals(250f / 370f, view.findViewById(R.id.imgScale).getScaleX(), 0.001f);
        // The mark's x is the distance divided by the scale: 750 / 3.7 is about 202.7 px.
        assertEquals(750f / 3.7f, view.findViewById(R.id.separator_2).getX(), 0.01f);
    }
}
