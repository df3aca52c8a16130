/*
 * Checks two things. A BackgroundLinkView bound to a PositionedDeepLink inside a ConstraintLayout
 * must get constraints, margins and size equal to AppConfig's scaled design units, and must sit
 * there after a real layout pass. DeepLink must split show-scheme URIs into a type code and the
 * part after the scheme, with no query.
 */
package com.meldetec.rutando.jg.JGView_Intro;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;

import androidx.constraintlayout.widget.ConstraintLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import app.cache.AppConfig;
import app.deeplink.DeepLink;
import app.deeplink.PositionedDeepLink;
import app.gallery.LinkListener;

/**
 * The intro's positioned link tile: it places itself in its ConstraintLayout from the link's
 * "x,y,width,height" spec in design units, and a tap hands the link to the listener.
 */
@RunWith(RobolectricTestRunner.class)
public class LinkTileTest {

    @Test
    public void tilePlacesItselfFromItsSpecAndReportsTaps() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The expected sizes come from AppConfig.get(), which is initialised with the activity
        // here, before the tile is bound.
        AppConfig.init(activity);
        ConstraintLayout parent = new ConstraintLayout(activity);
        parent.setId(View.generateViewId());
        BackgroundLinkView tile = new BackgroundLinkView(activity, null);
        tile.setId(View.generateViewId());
        // -2 is WRAP_CONTENT; binding is expected to replace it with the size from the spec.
        parent.addView(tile, new ConstraintLayout.LayoutParams(-2, -2));

        // x = -20 anchors to the right edge, y = 30 to the top.
        PositionedDeepLink link = new PositionedDeepLink("showguide://12", "Title", "-20,30,100,50", 0x1000);
        tile.bindItem(link, null, null);
        List<PositionedDeepLink> taps = new ArrayList<>();
        tile.setListener(new LinkListener() {
            @Override
            public void onLinkSelected(PositionedDeepLink l) {
                taps.add(l);
            }
        });
        activity.setContentView(parent);
        // Running the main looper after setContentView lets measure and layout happen, so getRight
        // and getTop hold their final values.
        shadowOf(Looper.getMainLooper()).idle();

        AppConfig config = AppConfig.get();
        ConstraintLayout.LayoutParams lp = (ConstraintLayout.LayoutParams) tile.getLayoutParams();
        assertEquals(ConstraintLayout.LayoutParams.PARENT_ID, lp.rightToRight);
        assertEquals(ConstraintLayout.LayoutParams.PARENT_ID, lp.topToTop);
        // A negative x becomes a right margin of its absolute value: -20 gives scaleX(20).
        assertEquals(config.scaleX(20), lp.rightMargin);
        assertEquals(config.scaleY(30), lp.topMargin);
        assertEquals(config.scaleX(100), lp.width);
        assertEquals(config.scaleY(50), lp.height);
        // Anchored to the right, the tile's right edge is the parent's width less that margin.
        assertEquals(parent.getWidth() - config.scaleX(20), tile.getRight());
        assertEquals(config.scaleY(30), tile.getTop());
        assertEquals(View.VISIBLE, tile.getVisibility());

        tile.performClick();
        assertEquals(1, taps.size());
        assertSame(link, taps.get(0));
    }

    @Test
    public void showLinksParseIntoTheirTargets() {
        DeepLink guide = new DeepLink("showguide://12");
        DeepLink card = new DeepLink("showcard://c7?guide=12");
        // The host-and-path part keeps everything after the host ("p3/x") but drops the
        // "?guide=12" query.
        DeepLink poi = new DeepLink("showpoi://p3/x?guide=12");
        assertEquals(5, guide.getType());
        assertEquals("12", guide.getHostAndPath());
        assertEquals(6, card.getType());
        assertEquals("c7", card.getHostAndPath());
        assertEquals(8, poi.getType());
        assertEquals("p3/x", poi.getHostAndPath());
        assertEquals(1, new DeepLink("https://example.org/a").getType());
        // A null URI gives a type of -1 rather than throwing.
        assertEquals(-1, new DeepLink(null).getType());
    }
}
