/*
 * MapRefFragment keeps the POI list from setPois and the map's visible bounds from update, and its
 * inner OverviewView reads both each time it draws or is touched. Each change calls redraw, which
 * only invalidates the view; onDraw then recomputes the extent, so nothing is cached between
 * frames. Drawing and touch share one mapping, a uniform scale about the extent's centre, so a tap
 * is turned back into map units by the inverse of the same formula. The setters may be called
 * while no view exists, because redraw skips a null view and the next view reads the stored
 * fields.
 */
package com.meldetec.rutando.tierraDinosaurios.SKView_04.MapRef;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import app.map.camera.MapCamera;
import app.model.CardData;
import app.ui.BaseCardFragment;
import model.Poi;
import quadtree.DoubleRect;
import quadtree.GeoPoint2;

import java.util.ArrayList;
import java.util.List;

/**
 * The map reference screen: an overview of the guide's POIs with the part of the map on screen
 * framed; a tap asks the map to move there.
 */
public class MapRefFragment extends BaseCardFragment {

    public interface PositionListener {
        void onPositionSelected(GeoPoint2 center);
    }

    private PositionListener positionListener;
    private CardData mapInfo;
    /**
     * Never null, because setPois replaces null with an empty list, so extent and onDraw can loop
     * over it without checks.
     */
    private List<Poi> pois = new ArrayList<>();
    /**
     * Filled by copying the camera bounds; it is reused and never replaced.
     */
    private final DoubleRect visible = new DoubleRect();
    /**
     * Stays false until the first update that has bounds, so before that the frame is neither
     * drawn nor counted in the extent.
     */
    private boolean hasVisible;
    private OverviewView overview;

    public static MapRefFragment newInstance() {
        return new MapRefFragment();
    }

    public void setListener(PositionListener listener) {
        positionListener = listener;
    }

    public void setMapInfo(CardData info) {
        mapInfo = info;
    }

    public CardData getMapInfo() {
        return mapInfo;
    }

    public void setPois(List<Poi> pois) {
        this.pois = (pois != null) ? pois : new ArrayList<Poi>();
        redraw();
    }

    /**
     * The map's camera moved: the frame follows the part of the map on screen.
     */
    public void update(MapCamera camera) {
        // A call with no camera or no bounds leaves the last frame in place.
        if (camera != null && camera.getBounds() != null) {
            visible.set(camera.getBounds());
            hasVisible = true;
            redraw();
        }
    }

    private void redraw() {
        // The view is null before onCreateView and after onDestroyView; changes made then are only
        // stored and appear on the next draw.
        if (overview != null) {
            overview.invalidate();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is built in code, with no layout to inflate.
        overview = new OverviewView(inflater.getContext());
        return overview;
    }

    @Override
    public void onDestroyView() {
        // Clearing the reference keeps redraw from invalidating a view that has been torn down.
        overview = null;
        super.onDestroyView();
    }

    @Override
    protected String getChannelName() {
        return "MapRefFragment";
    }

    /**
     * The extent shown: the POIs and the framed part of the map, with a margin.
     */
    private DoubleRect extent() {
        DoubleRect box = new DoubleRect();
        // The flag records whether the box has been seeded, so the first point sets the box
        // instead of being merged with an empty rectangle.
        boolean any = false;
        for (Poi poi : pois) {
            GeoPoint2 p = poi.getPosition();
            if (p == null) {
                continue;
            }
            if (!any) {
                box.set(p.x, p.y, p.x, p.y);
                any = true;
            } else {
                box.set(Math.min(box.minX, p.x), Math.min(box.minY, p.y), Math.max(box.maxX, p.x), Math.max(box.maxY, p.y));
            }
        }
        if (hasVisible) {
            if (!any) {
                box.set(visible);
                any = true;
            } else {
                box.set(Math.min(box.minX, visible.minX), Math.min(box.minY, visible.minY),
                        Math.max(box.maxX, visible.maxX), Math.max(box.maxY, visible.maxY));
            }
        }
        // With no positioned POI and no frame, null tells onDraw and onTouchEvent to do nothing.
        if (!any) {
            return null;
        }
        // The margin is 5% of the longer side, at least 1 unit: a 200 by 80 box gets 10, and a
        // single POI with a zero-size box gets 1, so scale never returns 0 and toX never divides
        // by 0.
        double margin = Math.max(Math.max(box.getWidth(), box.getHeight()) * 0.05, 1.0);
        box.set(box.minX - margin, box.minY - margin, box.maxX + margin, box.maxY + margin);
        return box;
    }

    private class OverviewView extends View {
        private final Paint poiPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint framePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

        OverviewView(Context context) {
            super(context);
            setBackgroundColor(0xFFE8E4D8);
            poiPaint.setColor(0xFFD32F2F);
            framePaint.setColor(Color.BLUE);
            framePaint.setStyle(Paint.Style.STROKE);
            framePaint.setStrokeWidth(3 * context.getResources().getDisplayMetrics().density);
        }

        /** World units per pixel, the same on both axes, with the extent centred. */
        private double scale(DoubleRect box) {
            // The larger ratio makes the whole box fit on both axes: a 400 by 100 box in an 800 by
            // 800 view gives 0.5 and 0.125, so s is 0.5 and the box fills the width in a centred
            // band 200 pixels high. The max with 1 guards against a view that has not been laid
            // out yet.
            return Math.max(box.getWidth() / Math.max(getWidth(), 1), box.getHeight() / Math.max(getHeight(), 1));
        }

        private float toX(DoubleRect box, double s, double x) {
            return (float) (getWidth() / 2.0 + (x - (box.minX + box.maxX) / 2) / s);
        }

        private float toY(DoubleRect box, double s, double y) {
            // The y axis is flipped, so a larger map y is drawn higher on screen.
            return (float) (getHeight() / 2.0 - (y - (box.minY + box.maxY) / 2) / s);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            DoubleRect box = extent();
            if (box == null) {
                return;
            }
            double s = scale(box);
            float radius = 5 * getResources().getDisplayMetrics().density;
            for (Poi poi : pois) {
                GeoPoint2 p = poi.getPosition();
                if (p != null) {
                    canvas.drawCircle(toX(box, s, p.x), toY(box, s, p.y), radius, poiPaint);
                }
            }
            if (hasVisible) {
                // Because of the flip, the top edge comes from visible.maxY and the bottom from
                // visible.minY.
                canvas.drawRect(toX(box, s, visible.minX), toY(box, s, visible.maxY),
                        toX(box, s, visible.maxX), toY(box, s, visible.minY), framePaint);
            }
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            // Every event is consumed so the view keeps getting the gesture, and only the final
            // lift picks a position, even after a drag.
            if (event.getAction() != MotionEvent.ACTION_UP) {
                return true;
            }
            DoubleRect box = extent();
            if (box != null && positionListener != null) {
                double s = scale(box);
                // This inverts toX and toY: with the centre at (1000, 500), s of 2 and a 400 by
                // 400 view, a tap at (300, 100) gives (1200, 700).
                positionListener.onPositionSelected(new GeoPoint2(
                        (box.minX + box.maxX) / 2 + (event.getX() - getWidth() / 2.0) * s,
                        (box.minY + box.maxY) / 2 - (event.getY() - getHeight() / 2.0) * s));
            }
            return true;
        }
    }
}
