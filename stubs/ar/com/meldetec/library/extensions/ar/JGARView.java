/*
 * STAND-IN (stubs/ar) for the panorama renderer: the real JGARView draws an equirectangular
 * panorama with OpenGL and projects the POI items over it; that renderer is not rebuilt here.
 * This plain View keeps what the screen sets (panorama parameters, orientation, zoom, items,
 * selection), reports onPanoramaLoaded once a panorama is set and all its items as visible, and
 * draws the items as a row of markers across the middle of the view: a tap on a marker reports
 * onItemsClicked with that item, a tap elsewhere with none. selectItem and moveToItem(.., true)
 * report the item the same way, as a tap on it would.
 */
package com.meldetec.library.extensions.ar;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import app.text.BitmapCache;
import c1.ARListener;
import p1.ImageList;
import quadtree.GeoPoint;

public class JGARView extends View {
    private ARListener listener;
    private BitmapCache bitmapLoader;
    private ImageList imageList;
    private final ArrayList<ARItem> items = new ArrayList<>();
    private ARItem selectedItem;
    private String panorama;
    private float offsetNorth, fov;
    private int panoramaWidth, panoramaHeight;
    private float minPitch, maxPitch, minYaw, maxYaw;
    private float horizontalOrientation, verticalOrientation;
    private float zoom = 1f;
    private GeoPoint cameraPoint;
    private float rangeVision;
    private float heightNear, heightFar, widthNear, widthFar;
    private boolean touchEnabled;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float markerSize;

    public JGARView(Context context) {
        this(context, null);
    }

    public JGARView(Context context, AttributeSet attrs) {
        super(context, attrs);
        markerSize = 48f * getResources().getDisplayMetrics().density;
        setBackgroundColor(0xFF2E4053);
    }

    public void setListener(ARListener listener) {
        this.listener = listener;
    }

    public void setBitmapLoader(BitmapCache bitmapLoader) {
        this.bitmapLoader = bitmapLoader;
    }

    public void setImageListGL(ImageList imageList) {
        this.imageList = imageList;
    }

    public void setPanorama(String panorama) {
        this.panorama = panorama;
        post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onPanoramaLoaded(JGARView.this);
                }
            }
        });
    }

    public void setOffsetNorth(float offsetNorth) {
        this.offsetNorth = offsetNorth;
    }

    public void setFOV(float fov) {
        this.fov = fov;
    }

    public void setPanoramaSize(int width, int height) {
        panoramaWidth = width;
        panoramaHeight = height;
    }

    public void setPitchRange(float min, float max) {
        minPitch = min;
        maxPitch = max;
    }

    public void setYawRange(float min, float max) {
        minYaw = min;
        maxYaw = max;
    }

    public void setZoom(float zoom, boolean animate) {
        this.zoom = zoom;
    }

    public float getZoom() {
        return zoom;
    }

    public void setOrientation(float horizontal, float vertical) {
        horizontalOrientation = horizontal;
        verticalOrientation = vertical;
    }

    public float getHorizontalOrientation() {
        return horizontalOrientation;
    }

    public float getVerticalOrientation() {
        return verticalOrientation;
    }

    public void setCameraPoint(GeoPoint cameraPoint) {
        this.cameraPoint = cameraPoint;
    }

    public void setRangeVision(float rangeVision) {
        this.rangeVision = rangeVision;
    }

    public void setHeightNearARItem(float value) {
        heightNear = value;
    }

    public void setHeightFarARItem(float value) {
        heightFar = value;
    }

    public void setWidthNearARItem(float value) {
        widthNear = value;
    }

    public void setWidthFarARItem(float value) {
        widthFar = value;
    }

    public void setTouchEnabled(boolean enabled) {
        touchEnabled = enabled;
    }

    /** The items to show; all of them are reported visible. */
    public void setItems(List<ARItem> items) {
        this.items.clear();
        if (items != null) {
            this.items.addAll(items);
        }
        if (selectedItem != null && !this.items.contains(selectedItem)) {
            selectedItem = null;
        }
        invalidate();
        if (listener != null) {
            listener.onVisibleItemsChanged(this, new ArrayList<>(this.items));
        }
    }

    public void setItemSelected(ARItem item, boolean selected) {
        if (selected) {
            selectedItem = item;
        } else if (selectedItem == item) {
            selectedItem = null;
        }
        invalidate();
    }

    /** Selects the item (null: none) and reports it as a tap on it would. */
    public void selectItem(ARItem item) {
        ArrayList<ARItem> clicked = new ArrayList<>();
        if (item != null && items.contains(item) && (listener == null || listener.isSelectable(this, item))) {
            clicked.add(item);
        }
        selectedItem = clicked.isEmpty() ? null : item;
        invalidate();
        if (listener != null) {
            listener.onItemsClicked(this, clicked);
        }
    }

    /** Turns the view towards the item, and selects it when asked. */
    public void moveToItem(ARItem item, boolean animate, boolean select) {
        if (select) {
            selectItem(item);
        }
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void release() {
        items.clear();
        selectedItem = null;
        listener = null;
        imageList = null;
        bitmapLoader = null;
    }

    private RectF markerRect(int index) {
        float slot = getWidth() / (float) items.size();
        float cx = slot * (index + .5f);
        float cy = getHeight() / 2f;
        float half = markerSize / 2f;
        return new RectF(cx - half, cy - half, cx + half, cy + half);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!touchEnabled) {
            return false;
        }
        if (event.getActionMasked() == MotionEvent.ACTION_UP && listener != null) {
            ArrayList<ARItem> clicked = new ArrayList<>();
            for (int i = 0; i < items.size(); i++) {
                ARItem item = items.get(i);
                if (markerRect(i).contains(event.getX(), event.getY()) && listener.isSelectable(this, item)) {
                    clicked.add(item);
                }
            }
            if (clicked.isEmpty()) {
                selectedItem = null;
                invalidate();
            }
            listener.onItemsClicked(this, clicked);
        }
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        for (int i = 0; i < items.size(); i++) {
            ARItem item = items.get(i);
            RectF rect = markerRect(i);
            Bitmap icon = item == selectedItem ? item.getIconSelected() : item.getIcon();
            if (icon != null) {
                canvas.drawBitmap(icon, null, rect, paint);
            } else {
                paint.setColor(item == selectedItem ? 0xFFF39C12 : Color.WHITE);
                canvas.drawOval(rect, paint);
            }
        }
    }
}
