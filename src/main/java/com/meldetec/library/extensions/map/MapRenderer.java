/*
 * Renders a map with OpenGL ES 2.0 on the GL thread and reports camera, size and idle events to a
 * MapLayer listener. onSurfaceCreated must run first: it reads the texture limit, invalidates
 * textures held by atlases, overlays and tile layers, compiles four shader programs and uploads
 * one shared quad. Each onDrawFrame waits out the roughly 60 fps budget, takes the next camera
 * from the listener, draws tile layers by z group, then overlays and markers, and posts the new
 * camera to the main thread. Every draw helper draws the same six-index quad and varies only
 * uniforms. Layers, markers and overlays are each guarded by their own list lock, and
 * loadingLayers and frameReady are guarded by this.
 */
package com.meldetec.library.extensions.map;

import app.map.camera.CameraTracker;
import app.map.camera.MapCamera;
import app.map.camera.MapCoords;
import app.map.camera.MapLayer;
import items.MapItem;
import items.Overlay;
import sprites.SpriteAtlas;
import sprites.SpriteEntry;
import gl.GlHelper;
import gl.Size;
import app.poi.IntervalPoi;
import app.text.BitmapCache;
import app.text.ResourceIds;
import app.tiles.TileLayerBase;
import cache.memory.CacheEntry;
import map.marker.AnimatedMarker;
import map.marker.FrameAtlas;
import quadtree.Constants;
import quadtree.DoubleRect;
import quadtree.GeoPoint2;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.GLUtils;
import android.os.Handler;

import java.nio.FloatBuffer;
import java.nio.ShortBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.ListIterator;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class MapRenderer implements GLSurfaceView.Renderer {
    /**
     * The orthographic projection in dp, rebuilt by resize. The rotation matrix goes into
     * translationMatrix, and mvpMatrix is the projection multiplied by that rotation.
     */
    private float[] projectionMatrix = new float[16];
    private float[] mvpMatrix = new float[16];
    private float[] translationMatrix = new float[16];

	/**
	 * Program handles. Slot 0 has only offset and size uniforms, slot 1 adds atlas UV uniforms,
	 * slot 2 adds a rotation uniform, and slot 3 has both. All four stay 0 if any shader fails to
	 * compile.
	 */
	private int[] programs = new int[4];

	/**
	 * A unit quad centred on the origin. With the indices below, both triangles wind
	 * counter-clockwise, so they survive the back-face culling set in beginFrame.
	 */
	private static FloatBuffer vertexBuffer = GlHelper.createFloatBuffer(new float[] {				
			// X, Y, Z			
				 0.5f,  0.5f, -0.5f,
				-0.5f,  0.5f, -0.5f,				
				 0.5f, -0.5f, -0.5f,				
				-0.5f, -0.5f, -0.5f, });

	private static ShortBuffer indexBuffer = GlHelper.createShortBuffer(new short[] {
			0, 1, 2,
			/* Second triangle */
			1, 3, 2 });

	/**
	 * Vertex 0 is the top-right corner and maps to u=1, v=0, so v grows downward, matching bitmap
	 * row order.
	 */
	private static FloatBuffer texCoordBuffer = GlHelper.createFloatBuffer(new float[] {
					
			    1.0F,    0.0F,  
			    0.0F,    0.0F,  
			    1.0F,    1.0F,  
			    0.0F,    1.0F});

	/**
	 * Pixels per dp. Pixel sizes and points are divided by it to get the dp units the projection
	 * uses.
	 */
	private float density;

	protected GLSurfaceView glView;

	// Uniform locations; slots 1, 6, 13 and 19 hold the matrix state of each program
	private int[] uniformLocations = new int[26];

	/**
	 * Buffer names: [0] holds the indices, [1] the texture coordinates and [2] the positions.
	 */
	private int[] buffers = new int[3];

	/**
	 * False while either surface dimension is zero. In that case the dp sizes and projection keep
	 * their previous values.
	 */
	private boolean hasViewport;
	private float viewWidthPx;
	private float viewHeightPx;
	private float viewWidthDp;
	private float viewHeightDp;
	/**
	 * Half of the view in dp. These are the clip bounds and the ortho extents around the centre.
	 */
	private float halfWidth;
	private float halfHeight;
	/**
	 * Half of the view in pixels, used by the pixel-offset conversions.
	 */
	private float halfWidthPx;
	private float halfHeightPx;
	
	private CameraTracker tracker;
	private MapCamera camera;	
	private MapLayer listener;
	/**
	 * Layers whose draw returned false in the current frame. Idle is reported only once this list
	 * is empty.
	 */
	private ArrayList<TileLayerBase> loadingLayers;
	private HashMap<String, FrameAtlas> atlases;

	/**
	 * One list per z index. A layer's getZIndex must be 0, 1 or 2, and lists are drawn from 0
	 * upward.
	 */
	private final ArrayList<TileLayerBase>[] layers = new ArrayList[3];
	private final ArrayList<AnimatedMarker> markers;
	private final ArrayList<Overlay> overlays;
	
	private Handler handler;
	
	
	/**
	 * Set once a frame has finished and cleared when the next one starts. notifyIdle reports
	 * nothing while it is false.
	 */
	private boolean frameReady;
	private int defaultLayer;
	/**
	 * The value passed to layer.draw for one frame only. -1 means none, and defaultLayer is used
	 * instead.
	 */
	private int pendingLayer;
	private int clearColor;
	private boolean needsClear;

	/**
	 * The last texture id bound to GL. It lets repeated binds of the same texture skip the GL
	 * call.
	 */
	private int boundTexture;
	private Context context;
	private int tileSize;

	private BitmapCache bitmapCache;

	/**
	 * Integer division gives 16 ms.
	 */
	private long frameIntervalMs;
	
	private double zoom;
	private int currentProgram;

	private double resolution;


	private long lastFrameTime;
	private long totalSleepMs;

	private int maxTextureSize;

	/**
	 * The u_mvpMatrix location of the program now in use. matrixUniformIndex is that program's
	 * state slot in uniformLocations.
	 */
	private int matrixLocation;

	private int matrixUniformIndex;

	/**
	 * Gives registerTexture a concrete FrameAtlas built from a context and resource ids.
	 */
	private static class ContextTexture extends FrameAtlas {

		protected ContextTexture(Context context, int[] drawable) {
			super(context, drawable);

		}

	}
	
	protected Handler getHandler() {
		return handler;
	}

	
		
	

	/**
	 * The main-looper handler lets redrawTask reach the listener on the UI thread. The camera
	 * starts at (0,0) with resolution divided by density, so zoom is measured in dp.
	 */
	public MapRenderer(Context context) {
		super();
		for (int i = 0; i < 3; i++) {
			layers[i] = new ArrayList<TileLayerBase>();
		}
		
		
		this.handler = new Handler(context.getMainLooper());
		this.defaultLayer = 0;
		this.pendingLayer = -1;
		this.context = context;
		this.tileSize = 256;
		final float density = context.getResources().getDisplayMetrics().density;

		this.density = density;
		
		this.currentProgram = -1;
		
		this.tracker = new CameraTracker(density);
		tracker.update(new MapCamera(new GeoPoint2(0.0, 0.0), 1.0F, 1.0F, 0.0, tileSize,
				0.0F));
		this.camera = tracker.getCamera();
		this.resolution = camera.getResolution() / density;
		this.zoom=this.resolutionToZoom(resolution);

		this.listener = null;
		this.boundTexture = 0;
		this.loadingLayers = new ArrayList<TileLayerBase>();
		
		this.markers = new ArrayList<AnimatedMarker>();
		this.atlases = new HashMap<String, FrameAtlas>();
		this.overlays = new ArrayList<Overlay>();
		
		this.frameReady = false;
		this.clearColor = 0xFFFFFFFF;
		this.needsClear = true;

		this.bitmapCache = null;
		this.frameIntervalMs = 1000 / 60;
		this.lastFrameTime = 0;
		this.totalSleepMs = 0;

	}

	public int getDefaultLayer() {
		return defaultLayer;
	}

	public int getMaxTextureSize() {
		return maxTextureSize;
	}

	public float getRotation() {
		return camera.getRotation();
	}

    private PointF pixelToDp(PointF px) {
        return new PointF(px.x / density, px.y / density);
    }

    public float getDensity() {
        return this.density;
    }

	public double zoomToResolution(double zoom) {
		return camera.resolutionForZoom(zoom);
	}

	public GLSurfaceView getGlView() {
		return glView;
	}

	public void setGlView(GLSurfaceView view) {
		glView = view;
	}

	public double getCameraZoom() {
		return camera.getZoom();
	}

	public double resolutionToZoom(double resolution) {
		return camera.resolutionToZoom(resolution);
	}

	/**
	 * Inserts at a position inside the layer's z group. index must lie in [0, size), so an empty
	 * group or an append is ignored; addLayer covers those cases. A layer already present is
	 * ignored, and attach runs only when the layer is inserted.
	 */
	public void insertLayer(TileLayerBase layer, int index) {
		ArrayList<TileLayerBase> layerList = layers[layer.getZIndex()];
		synchronized (layers) {
			if (index >= 0 && index < layerList.size()
					&& !layerList.contains(layer)) {
				layer.attach(this);
				layerList.add(index, layer);
			}
		}
	}

	/**
	 * Gives a Cohen–Sutherland region code: 8 for y below yMin, 4 for y above yMax, 1 for x below
	 * xMin, 2 for x above xMax. A point inside the box gets 0. For example, (-15, 0) in a ±10 box
	 * gives 1.
	 */
	private int computeOutcode(PointF element, float xMin, float yMin,
			float xMax, float yMax) {
		int code = 0;

		if (element.y < yMin) {
			code = 8;
		} else if (element.y > yMax) {
			code = 4;
		}
		if (element.x < xMin) {
			code += 1;
		} else if (element.x > xMax) {
			code += 2;
		}
		return code;
	}

    /**
     * Narrows geoRect in place to the dp view box around the centre. As with RectF.intersect, it
     * returns false and leaves the rectangle unchanged when they don't overlap.
     */
    public boolean clipToView(RectF geoRect) {
        return geoRect.intersect(-halfWidth, -halfHeight, halfWidth,halfHeight);
    }

  
	public boolean isCenterChanged() {
		return tracker.isCenterChanged();
	}

	public boolean isZoomChanged() {
		return tracker.isZoomChanged();
	}

	public PointF geoToScreen(GeoPoint2 geo) {
		return camera.worldToScreen(geo);
	}

	public PointF geoToPixelDp(GeoPoint2 geo) {
		return camera.worldToScreenOffset(geo, halfWidthPx, halfHeightPx,
				density);
	}

	/**
	 * Called when a layer that failed to draw has finished loading. Idle fires with render=true
	 * only if the frame has finished and no other layer is still loading.
	 */
	public void layerLoaded(TileLayerBase layer) {
		synchronized (this) {
			loadingLayers.remove(layer);
			this.notifyIdle(true);
		}
		
	
	}
	
	/**
	 * Fires idle with no check of loading state or frame completion.
	 */
	public void fireIdle(){
		 MapLayer localListener = this.listener;
		 if ( localListener!=null){
			 localListener.onIdle(true);
		 }
	 }
	 

	public void removeOverlay(Overlay overlay) {
		synchronized (overlays) {
			this.overlays.remove(overlay);
		}
	}
	
	/**
	 * The frame is cleared only when the marker really was in the list.
	 */
	public void removeMarker(AnimatedMarker marker) {
		synchronized (markers) {
			if (markers.remove(marker)) {
				marker.setFrame(null);
			}
		}
	}

	/**
	 * screenPoint must already be in dp relative to the view centre. pixelToGeoDp first divides a
	 * pixel point by density.
	 */
	public GeoPoint2 pixelToGeo(PointF screenPoint) {
		return camera.screenToWorld(screenPoint, halfWidth, halfHeight);
	}

	public GeoPoint2 pixelToGeoDp(PointF screenPoint) {
		
		return camera.screenToWorld(pixelToDp(screenPoint), halfWidth, halfHeight);
	}

	/**
	 * Appends to the layer's z group. Duplicates are ignored, and attach runs only on a real add.
	 */
	public void addLayer(TileLayerBase layer) {
		ArrayList<TileLayerBase> layerList = layers[layer.getZIndex()];
		synchronized (layers) {
			if (!layerList.contains(layer)) {
				layer.attach(this);
				layerList.add(layer);
			}
		}
	}

	/**
	 * The colour is applied lazily: beginFrame or onSurfaceCreated calls clearScreen when
	 * needsClear is set.
	 */
	public void setClearColor(int color) {
		clearColor = color;
		needsClear = true;
	}

    public void addOverlay(Overlay overlay) {
		synchronized (overlays) {
			if (!overlays.contains(overlay)) {
				overlays.add(overlay);
			}
		}
	}

	public void setBitmapCache(BitmapCache bitmapCache) {
		this.bitmapCache = bitmapCache;
	}

	public void addMarker(AnimatedMarker marker, String atlasAlias) {
		synchronized (markers) {
			if (!markers.contains(marker)) {
				// The alias lookup is case-insensitive. An unregistered alias leaves the marker
				// with a null frame, and then it is not added, as it has nothing to draw.
				FrameAtlas frame = atlases.get(atlasAlias.toLowerCase());
				marker.setFrame(frame);
				if (frame != null) {
					markers.add(marker);
				}
			}
		}

	}
	
	
	public void setBlendEnabled(boolean enabled) {
		if (enabled) {
			GLES20.glEnable(GLES20.GL_BLEND);
		} else {
			GLES20.glDisable(GLES20.GL_BLEND);
		}
	}

	/**
	 * Switches program only when it changes, then loads the rotated matrix only when rotation is
	 * asked for and the camera is actually rotated. Otherwise it loads the plain projection.
	 */
	public void prepareProgram(int program, boolean applyRotation) {
		if (currentProgram != program) {
			useProgram(program);
		}
		selectMatrix(applyRotation && camera.isRotated()?1:0);
	}

    public void setDefaultLayer(int layer) {
        this.defaultLayer = layer;
    }

   
	public void setListener(MapLayer listener) {

		this.listener = listener;
	}
	
	
	/**
	 * Clips the segment in place to the view box grown by margin on every side, using
	 * Cohen–Sutherland. It returns false when the segment lies entirely off one side. Example with
	 * a ±10 box and margin 0: start (0,0), end (20,0) gives endCode 2; tmp becomes (10,0), end
	 * moves there, both codes are 0, and it returns true.
	 */
	public boolean clipLine(PointF start, PointF end, float margin) {
        
        PointF tmp = new PointF(0, 0);
        float xMin = -halfWidth - margin, yMin = -halfHeight - margin, xMax = halfWidth
                + margin, yMax = halfHeight + margin;

        int startCode = 0, endCode = 0, code = 0;
        endCode = computeOutcode(end, xMin, yMin, xMax, yMax);
        startCode = computeOutcode(start, xMin, yMin, xMax, yMax);
        // Each pass moves one outside endpoint onto a box edge and recomputes its code. The loop
        // ends when both codes are 0 or they share a bit.
        while ((startCode | endCode) != 0) {
            if ((startCode & endCode) != 0) {
                return false;
            }

            // The start point is clipped first, and edges are tried in the order y-min, y-max,
            // x-max, x-min. An x edge is used only when the endpoint differs in x from the other
            // one, because otherwise both would share that bit and be rejected above.
            code = startCode != 0 ? startCode : endCode;
            if ((code & 8) != 0) {
                tmp.x = start.x + (end.x - start.x) * (yMin - start.y)
                        / (end.y - start.y);
                tmp.y = yMin;
            } else if ((code & 4) != 0) {
                tmp.x = start.x + (end.x - start.x) * (yMax - start.y)
                        / (end.y - start.y);
                tmp.y = yMax;
            } else if ((code & 2) != 0) {
                tmp.y = start.y + (end.y - start.y) * (xMax - start.x)
                        / (end.x - start.x);
                tmp.x = xMax;
            } else if ((code & 1) != 0) {
                tmp.y = start.y + (end.y - start.y) * (xMin - start.x)
                        / (end.x - start.x);
                tmp.x = xMin;
            }
            if (startCode != 0) {
                start.x = tmp.x;
                start.y = tmp.y;
                startCode = computeOutcode(start, xMin, yMin, xMax, yMax);
            } else {
                end.x = tmp.x;
                end.y = tmp.y;
                endCode = computeOutcode(end, xMin, yMin, xMax, yMax);
            }
        }

        return true;
    }

    public PointF geoToPixelOffset(GeoPoint2 geo, PointF out) {
        return camera.worldToScreenInto(geo, out);
    }


	/**
	 * Aliases are stored lower-case, and the first registration for an alias wins. Later calls
	 * with the same alias are ignored.
	 */
	public void registerTexture(String atlasAlias, Context context, int[] textureIds) {
		atlasAlias = atlasAlias.toLowerCase();
		if ((atlases.get(atlasAlias)) == null) {
			atlases.put(atlasAlias.toLowerCase(), new ContextTexture(context, textureIds));
		}
		
	}


    public PointF geoToPixelRelative(GeoPoint2 geo, PointF out) {
        return camera.worldToScreenOffsetInto(geo, halfWidthPx, halfHeightPx, out, density);
    }

	/**
	 * Id 0 is never deleted.
	 */
	public void deleteTexture(int texture) {
		if (texture != 0) {
			GLES20.glDeleteTextures(1, new int[] { texture }, 0);
		}
	}
	
	/**
	 * Copies the boxed ids into an int array for a single GL call. An empty list does nothing.
	 */
	public void deleteTextures(ArrayList<Integer> textures) {
		if (textures.size() > 0) {
			int n = textures.size();
			int[] intTextures = new int[n];
			int i = 0;
			for (;i<textures.size();i++) {
				intTextures[i] = textures.get(i);
			}
			GLES20.glDeleteTextures(n,intTextures,0);
		}
	}

	/**
	 * The u_size2D location in slot 21 belongs to program 3, so that program must be in use. The
	 * size is sent only when the texture changes, but the atlas uniforms are set every call.
	 */
	public void bindFrameAtlas(FrameAtlas atlas) {
		if (boundTexture != atlas.getTexture()) {
			bindTexture(atlas.getTexture());
			GLES20.glUniform2f(uniformLocations[21], atlas.getWidth(), atlas.getHeight());
		}
		atlas.setAtlasUniforms(uniformLocations[22],
				uniformLocations[23]);
	}

	/**
	 * Uses program 2's uniforms. The angle BASE_ANGLE minus the overlay's rotation plus the
	 * camera's rotation goes to the shader as a cosine/sine pair. Nothing is drawn when the
	 * texture id is 0.
	 */
	public void drawOverlay(Overlay overlay) {
		double angle = Constants.BASE_ANGLE - overlay.getRotation() + camera.getRotation();
		if (bindTexture(overlay.getTexture())) {
			GLES20.glUniform2f(uniformLocations[16], overlay.getWidth(), overlay.getHeight());
			GLES20.glUniform2f(uniformLocations[15], overlay.getX(), overlay.getY());
			GLES20.glUniform2f(uniformLocations[17], (float) Math.cos(angle), (float) Math.sin(angle));
			GLES20.glDrawElements(GLES20.GL_TRIANGLES, 6,GLES20.GL_UNSIGNED_SHORT, 0);
		}
	}
	
	

	/**
	 * A null style returns false. The atlas UV uniforms are set before binding, in slots 22 and 23
	 * of program 3.
	 */
	private boolean bindAtlas(Size atlas) {

		if (atlas == null) {
			return false;
		}
		atlas.setAtlasUniforms(uniformLocations[22],
				uniformLocations[23]);
		return bindTexture(atlas.getTexture());

	}

	/**
	 * Advances the listener's coords to their next camera and updates the tracker, then recomputes
	 * the dp resolution and zoom.
	 */
	private void updateView(MapCoords coordinates) {

		MapCamera current = coordinates.getCamera();
		coordinates.setCurrent(coordinates.getNext());
		tracker.update(current);
		this.camera = tracker.getCamera();
		resolution = camera.getResolution() / density;
		this.zoom=this.resolutionToZoom(resolution);

		// When rotation changes, the rotated matrix is rebuilt. Any program whose slot says 1
		// (rotated matrix loaded) is marked 2, which forces selectMatrix to upload again. Slots at
		// 0 hold the unchanged projection and are left alone.
		if (tracker.isRotationChanged()&& camera.isRotated()) {

			
			GlHelper.setRotation( translationMatrix,(float) camera.getCos(), (float) camera.getSin());
			GlHelper.multiplyMatrices(projectionMatrix, translationMatrix, mvpMatrix);
			
			if ( this.uniformLocations[1]==1){
				this.uniformLocations[1]=2;
			}
			if ( this.uniformLocations[6]==1){
				this.uniformLocations[6]=2;
			}
			if ( this.uniformLocations[13]==1){
				this.uniformLocations[13]=2;
			}
			if ( this.uniformLocations[19]==1){
				this.uniformLocations[19]=2;
			}
						
		}

	}

	

	/**
	 * Points the sampler at texture unit 0 and records where this program's matrix lives. The
	 * matrix itself is uploaded by selectMatrix, not here.
	 */
	private void useProgram(int programId) {
		if ( this.currentProgram == programId ){
			return;
		}
		this.currentProgram = programId;
		GLES20.glUseProgram(programs[programId]);
		switch (this.currentProgram ) {
			case 0:
				GLES20.glUniform1i(uniformLocations[2], 0);
				this.matrixLocation = uniformLocations[0];
				this.matrixUniformIndex=1;
				break;
			case 1:
				GLES20.glUniform1i(uniformLocations[11], 0);
				this.matrixLocation=uniformLocations[5];
				this.matrixUniformIndex=6;
				break;
			case 2:
				GLES20.glUniform1i(uniformLocations[14], 0);
				this.matrixLocation=uniformLocations[12];
				this.matrixUniformIndex=13;
				break;
			case 3:
				GLES20.glUniform1i(uniformLocations[24], 0);
				this.matrixLocation=uniformLocations[18];
				this.matrixUniformIndex=19;
				break;
		}
		
	}

	/**
	 * Returns whether the id is non-zero, even when the cached binding means no GL call was made.
	 * Binding 0 unbinds the texture.
	 */
	private boolean bindTexture(int texture) {
		if (boundTexture != texture) {
			boundTexture = texture;
			GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture);
		}
		return (texture != 0);
	}

	/**
	 * Rebinds the index buffer and re-points attributes 0 and 1 each frame, because initBuffers
	 * leaves other buffers bound.
	 */
	private void beginFrame() {
		if (needsClear) {
			clearScreen();
		}		
		
		GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, buffers[0]);
		GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, buffers[2]);
		GLES20.glVertexAttribPointer(0, 3, GLES20.GL_FLOAT, false,
				3*4, 0);
		GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, buffers[1]);
		GLES20.glVertexAttribPointer(1, 2, GLES20.GL_FLOAT, false, 2 * 4, 0);
		
		// Blending starts off. Each draw step enables it and turns it off again afterward.
		GLES20.glDisable(GLES20.GL_BLEND);
        GLES20.glDisable(GLES20.GL_DEPTH_TEST);
		GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
		GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
		GLES20.glEnable(GLES20.GL_CULL_FACE);	
		GLES20.glCullFace(GLES20.GL_BACK);
		// Source colour is taken as-is and only the destination is scaled by (1 − alpha), which
		// suits premultiplied-alpha textures.
		GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);

	}

	

	/**
	 * Callers hold the lock on this, which guards frameReady and loadingLayers.
	 */
	private void notifyIdle(boolean render) {		
		if ( frameReady && loadingLayers.size()==0 ) {
			MapLayer localListener = this.listener;
			if ( localListener != null ) { 
				localListener.onIdle(render);
			}			
		}		
	}

	/**
	 * Uploads only when the wanted state differs from the slot. For example, a slot at 2 asked for
	 * 0 stores 0 and uploads the projection, and a second request for 0 does nothing.
	 */
	private void selectMatrix(int mvpNeeded) {
		if ( uniformLocations[matrixUniformIndex] !=mvpNeeded ) {
			uniformLocations[matrixUniformIndex]=mvpNeeded; 
			GLES20.glUniformMatrix4fv(matrixLocation, 1, false, (mvpNeeded==0? projectionMatrix:mvpMatrix), 0);
		}
		
	}

	

    /**
     * Uses program 2 with the unrotated projection, because drawOverlay applies rotation through
     * the shader. Unloaded overlays are loaded here, on the GL thread, before drawing.
     */
    private void drawOverlays() {
		synchronized (overlays) {
			final int overlaysCount = overlays.size();
			if (overlaysCount > 0) {
				prepareProgram(2, false);
				GLES20.glEnable(GLES20.GL_BLEND);
				for (Overlay overlay : overlays) {
					if (!overlay.isLoaded()) {
						overlay.load(bitmapCache, this);
					}
					overlay.draw(this);

				}
				GLES20.glDisable(GLES20.GL_BLEND);
			}
		}
	}

	private void clearScreen() {

         GlHelper.applyClearColor(clearColor);
		needsClear = false;
	}

	/**
	 * Advances every marker against the current tracker before anything is drawn.
	 */
	private void updateMarkers() {
		synchronized (markers) {
			final int markersCount = markers.size();
			if (markersCount > 0) {
				for (AnimatedMarker marker : markers) {
					marker.update(tracker);
				}
			}
		}
	}

	/**
	 * Example: 1080×1920 px at density 3 gives a 360×640 dp view and an ortho range of −180..180
	 * by −320..320. With a zero dimension only the pixel fields change.
	 */
	private void resize(int width, int height) {

		this.viewWidthPx = width;
		this.viewHeightPx = height;
		this.halfWidthPx=(float) width * 0.5f;
		this.halfHeightPx=(float) height * 0.5f;
		this.hasViewport = width > 0 && height > 0;
		if (hasViewport) {
            this.viewWidthDp= width/this.density;
            this.viewHeightDp= height/this.density;
			this.halfWidth=viewWidthDp * 0.5f;
			this.halfHeight=viewHeightDp * 0.5f;
			GLES20.glViewport(0, 0, width, height );
			GlHelper.ortho(-halfWidth, halfWidth, -halfHeight,halfHeight,-1,1,projectionMatrix);
			if ( camera.isRotated() ) {
				GlHelper.setRotation(translationMatrix,(float) tracker.getCos(), (float) tracker.getSin());
				GlHelper.multiplyMatrices(projectionMatrix,translationMatrix, mvpMatrix);
			}
			// After a new projection every slot is marked 2. The current program then gets the
			// projection uploaded at once, so its slot becomes 0.
			if (currentProgram!=-1){
				this.uniformLocations[1]=2;
				this.uniformLocations[6]=2;
				this.uniformLocations[13]=2;
				this.uniformLocations[19]=2;
				this.uniformLocations[this.matrixUniformIndex]=0;
				GLES20.glUniformMatrix4fv(this.matrixLocation, 1, false, projectionMatrix, 0);
			}					
		}
	}
	/**
	 * Uses program 3 with the rotated matrix. getFrame is non-null here because addMarker adds
	 * only markers with a frame, and removeMarker clears it only after removal. Frames load lazily
	 * with a 2048 limit.
	 */
	private void drawMarkers() {

		synchronized (markers) {
			final int markersCount = markers.size();
			if (markersCount > 0) {
				prepareProgram(3, true);
				GLES20.glEnable(GLES20.GL_BLEND);
				for (AnimatedMarker marker : markers) {
					if (!marker.getFrame().isLoaded()) {						
						marker.getFrame().load(bitmapCache,2048,this);							
					}
					marker.draw(this);
				}				
				GLES20.glDisable(GLES20.GL_BLEND);
			}
		}

	}

	/**
	 * Marks the frame finished and may report idle without asking for a render. Then it posts the
	 * camera change to the main thread.
	 */
	private void requestRedraw() {
		synchronized (this) {
			frameReady = true;
			this.notifyIdle(false);
		}
		if ( listener!=null ) {
			handler.post(this.redrawTask);
		}
	}

	

	/**
	 * Reads listener again on the UI thread because it may have been cleared after posting.
	 */
	private Runnable redrawTask = new Runnable() {
		@Override
		public void run() {
			if ( listener!=null ) {
				listener.onCameraChanged(MapRenderer.this.tracker);
			}
		}
	};
	

	/**
	 * Example: interval 16, last frame at 1000, now 1010 gives a 6 ms sleep, and lastFrameTime
	 * becomes 1010. An interrupted sleep skips the frame.
	 */
	@Override
	public void onDrawFrame(GL10 gl) {

		if ( listener==null ){
			return;		
		}
		long currentTime = android.view.animation.AnimationUtils
				.currentAnimationTimeMillis();
		if (currentTime - lastFrameTime < frameIntervalMs) {			
			try {
				totalSleepMs = totalSleepMs + frameIntervalMs + lastFrameTime
						- currentTime;
				Thread.sleep(frameIntervalMs + lastFrameTime - currentTime);
			} catch (InterruptedException e) {
				return;
			}			
		}
		lastFrameTime = currentTime;		
		// Forgets the cached binding so the first bind of the frame always reaches GL.
		boundTexture = 0;
		frameReady = false;
		synchronized (this) {
			// Each frame starts with no layer pending. Layers whose draw returns false in this
			// pass are added back.
			loadingLayers.clear();
		}
		
		// A pending layer is used for this frame only and then reset.
		int zIndex = (this.pendingLayer==-1?defaultLayer:this.pendingLayer);
		this.pendingLayer=-1;
		updateView(this.listener.getCoords());
		beginFrame();
		synchronized (layers) {
			for (ArrayList<TileLayerBase> layerList : layers) {
				for (TileLayerBase layer : layerList) {
					if (!layer.draw(zIndex)) {						
						synchronized (this) {
							loadingLayers.add(layer);
						}
					}

				}
				
			}
		}

		updateMarkers();
		drawOverlays();
		drawMarkers();
		requestRedraw();
	
	}

	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height) {
		// The listener hears the new size in dp before resize rebuilds the projection.
		MapLayer localListener = this.listener;
		if ( localListener!=null ) {
			 localListener.onSizeChanged(width/this.density, height/this.density);
		}		
		resize(width, height);
	}

	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {		
		// GL limits can only be read once a context is current, i.e. here on the GL thread.
		int[] maxTextSize = new int[1];
		GLES20.glGetIntegerv(GL10.GL_MAX_TEXTURE_SIZE, maxTextSize, 0);
		this.maxTextureSize = maxTextSize[0];
		// Atlas and overlay textures are invalidated so they reload lazily in the new context.
		// Tile layers are told their textures are no longer valid.
		synchronized (markers) {
			for (FrameAtlas atlas : atlases.values()) {					
				atlas.invalidate();				
			}
		}
		synchronized (overlays) {
			for (Overlay overlay : overlays) {					
				overlay.invalidate();				
			}
		}
		synchronized (layers) {
			for (ArrayList<TileLayerBase> layerList : layers) {
				for (TileLayerBase layer : layerList) {
					layer.setTexturesValid(false);
				}
			}
		}
		 clearScreen();
		 createPrograms();
		 initBuffers();
		
	}

	

	/**
	 * The first compile failure returns early, leaving every program 0 and currentProgram -1. All
	 * four programs share one fragment shader.
	 */
	private void createPrograms() {
		this.currentProgram=-1;
		for ( int i = 0; i < 4; i++) {
			this.programs[i]=0;
		}
				
		int vs2DShader = GlHelper.compileShader(
				GLES20.GL_VERTEX_SHADER,this.context.getString(ResourceIds.shader2D)
				
				);
		if (vs2DShader == 0) {
			return;
		}

		int vsAtlas2DShader = GlHelper.compileShader(
				GLES20.GL_VERTEX_SHADER,this.context.getString(ResourceIds.atlasShader2D)
				
				);
		if (vsAtlas2DShader == 0) {
			return;
		}
		
		int vs2DRotShader = GlHelper.compileShader(
				GLES20.GL_VERTEX_SHADER,this.context.getString(ResourceIds.shader2D_Rot)
				
				);
		if (vs2DRotShader == 0) {
			return;
		}

		int vsAtlas2DRotShader = GlHelper.compileShader(
				GLES20.GL_VERTEX_SHADER,this.context.getString(ResourceIds.atlasShader2D_Rot)
				
				);
		if (vsAtlas2DRotShader == 0) {
			return;
		}
		
		int fsShader = GlHelper.compileShader(GLES20.GL_FRAGMENT_SHADER,
				this.context.getString(ResourceIds.shaderFragment));

		if (fsShader == 0) {
			return;
		}

		final int programHandle2D = GLES20.glCreateProgram();
		this.programs[0]=programHandle2D;
		GLES20.glAttachShader(programHandle2D, vs2DShader);
		GLES20.glAttachShader(programHandle2D, fsShader);
		// Attribute locations are fixed at 0 and 1 before linking, to match the pointers set in
		// initBuffers and beginFrame.
		GLES20.glBindAttribLocation(programHandle2D, 0, "a_position");
		GLES20.glBindAttribLocation(programHandle2D, 1, "a_texCoord");
		GlHelper.linkProgram(programHandle2D);
		
		
		// Matrix state 2 means the program's matrix is not loaded yet, so the first selectMatrix
		// uploads it.
		uniformLocations[1] = 2;
		uniformLocations[0] =GLES20.glGetUniformLocation(programHandle2D, "u_mvpMatrix");
		uniformLocations[2] =GLES20.glGetUniformLocation(programHandle2D, "s_texture");
		uniformLocations[3] =GLES20.glGetUniformLocation(programHandle2D, "u_offset2D");
		uniformLocations[4] =GLES20.glGetUniformLocation(programHandle2D, "u_size2D");
		
		
		GLES20.glDeleteShader(vs2DShader);

		final int programHandleAtlas2D = GLES20.glCreateProgram();
		this.programs[1]=programHandleAtlas2D;
		GLES20.glAttachShader(programHandleAtlas2D, vsAtlas2DShader);
		GLES20.glAttachShader(programHandleAtlas2D, fsShader);
		GLES20.glBindAttribLocation(programHandleAtlas2D, 0, "a_position");
		GLES20.glBindAttribLocation(programHandleAtlas2D, 1, "a_texCoord");

		GlHelper.linkProgram(programHandleAtlas2D);

		
		uniformLocations[6] = 2;
		uniformLocations[5]=GLES20.glGetUniformLocation(programHandleAtlas2D, "u_mvpMatrix");		
		uniformLocations[9]=GLES20.glGetUniformLocation(programHandleAtlas2D,"u_offsetAtlas");
		uniformLocations[10]=GLES20.glGetUniformLocation(programHandleAtlas2D, "u_sizeAtlas");		
		uniformLocations[11]=GLES20.glGetUniformLocation(programHandleAtlas2D, "s_texture");
		uniformLocations[7] =GLES20.glGetUniformLocation(programHandleAtlas2D, "u_offset2D");
		uniformLocations[8]=GLES20.glGetUniformLocation(programHandleAtlas2D, "u_size2D");
		GLES20.glDeleteShader(vsAtlas2DShader);

		final int programHandleRot2D = GLES20.glCreateProgram();
		this.programs[2]=programHandleRot2D;
		GLES20.glAttachShader(programHandleRot2D, vs2DRotShader);
		GLES20.glAttachShader(programHandleRot2D, fsShader);
		GLES20.glBindAttribLocation(programHandleRot2D, 0, "a_position");
		GLES20.glBindAttribLocation(programHandleRot2D, 1, "a_texCoord");
		GlHelper.linkProgram(programHandleRot2D);
		
		
		uniformLocations[13]=2;
		uniformLocations[12]=GLES20.glGetUniformLocation(programHandleRot2D, "u_mvpMatrix");
		uniformLocations[14]=GLES20.glGetUniformLocation(programHandleRot2D, "s_texture");
		uniformLocations[15]=GLES20.glGetUniformLocation(programHandleRot2D, "u_offset2D");
		uniformLocations[16]=GLES20.glGetUniformLocation(programHandleRot2D, "u_size2D");
		uniformLocations[17]=GLES20.glGetUniformLocation(programHandleRot2D, "u_rotation2D");		
		GLES20.glDeleteShader(vs2DRotShader);
		
		
		final int programHandleAtlasRot2D = GLES20.glCreateProgram();
		this.programs[3]=programHandleAtlasRot2D;
		GLES20.glAttachShader(programHandleAtlasRot2D, vsAtlas2DRotShader);
		GLES20.glAttachShader(programHandleAtlasRot2D, fsShader);
		GLES20.glBindAttribLocation(programHandleAtlasRot2D, 0, "a_position");
		GLES20.glBindAttribLocation(programHandleAtlasRot2D, 1, "a_texCoord");
		GlHelper.linkProgram(programHandleAtlasRot2D);
		
		
		uniformLocations[19]=2;
		uniformLocations[18]=GLES20.glGetUniformLocation(programHandleAtlasRot2D, "u_mvpMatrix");		
		uniformLocations[22]=GLES20.glGetUniformLocation(programHandleAtlasRot2D, "u_offsetAtlas");
		uniformLocations[23]=GLES20.glGetUniformLocation(programHandleAtlasRot2D, "u_sizeAtlas");
		uniformLocations[24]=GLES20.glGetUniformLocation(programHandleAtlasRot2D, "s_texture");
		uniformLocations[20]=GLES20.glGetUniformLocation(programHandleAtlasRot2D, "u_offset2D");
		uniformLocations[21]=GLES20.glGetUniformLocation(programHandleAtlasRot2D, "u_size2D");
		uniformLocations[25]=GLES20.glGetUniformLocation(programHandleAtlasRot2D, "u_rotation2D");
		
		GLES20.glDeleteShader(vsAtlas2DRotShader);
		

		GLES20.glDeleteShader(fsShader);
		
		// Leaves program 0 active so matrixLocation is valid when resize uploads the projection.
		useProgram(0);

	}

	/**
	 * Sizes are element count times element bytes: 6 shorts give 12 bytes, 8 floats 32 and 12
	 * floats 48. Vertex attributes 0 and 1 are enabled once here, and beginFrame rebinds the index
	 * buffer before drawing.
	 */
	private void initBuffers() {

		GLES20.glGenBuffers(3, buffers, 0);
		
		GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, buffers[0]);
		GLES20.glBufferData(GLES20.GL_ELEMENT_ARRAY_BUFFER,
				indexBuffer.capacity() * 2, indexBuffer, GLES20.GL_STATIC_DRAW);
		GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, buffers[1]);
		GLES20.glBufferData(GLES20.GL_ELEMENT_ARRAY_BUFFER, texCoordBuffer.capacity()
				* 4, texCoordBuffer,GLES20.GL_STATIC_DRAW);
		GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, buffers[2]);
		GLES20.glBufferData(GLES20.GL_ELEMENT_ARRAY_BUFFER, vertexBuffer.capacity()
				* 4, vertexBuffer,
				GLES20.GL_STATIC_DRAW);
		GLES20.glEnableVertexAttribArray(0);
		GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, buffers[2]);
		GLES20.glVertexAttribPointer(0, 3, GLES20.GL_FLOAT, false,
				3 * 4, 0);

		GLES20.glEnableVertexAttribArray(1);
		GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, buffers[1]);
		GLES20.glVertexAttribPointer(1, 2, GLES20.GL_FLOAT, false,
				2 * 4, 0);

	}

	/**
	 * Draws each visible sprite with program 1 and the rotated matrix at its unrotated screen
	 * position. Pixel rectangles become UVs by dividing by the atlas size; for example, left 64 in
	 * a 512 atlas gives 0.125. The quad size is the rectangle scaled by zoom.
	 */
	public void drawSpriteAtlas(SpriteAtlas atlas, float zoom) {     
    	final PointF screenCoords=new PointF();
    	
        prepareProgram ( 1, true);
        bindTexture(atlas.getTexture());       
       
        float pixelToUv=1.0f/atlas.getSize();
        
        for (SpriteEntry entry:atlas.getEntries()) {
            if (entry.isVisible()) {          
                	camera.worldToScreenUnrotatedInto(entry.getPosition(), screenCoords);
                	Rect rect =entry.getRect();
                    GLES20.glUniform2f(uniformLocations[9], rect.left*pixelToUv, rect.top*pixelToUv);
                    GLES20.glUniform2f(uniformLocations[10], rect.width()*pixelToUv, rect.height()*pixelToUv);					
                    GLES20.glUniform2f(uniformLocations[8], rect.width() * zoom,
                            rect.height() * zoom);
                    GLES20.glUniform2f(uniformLocations[7],screenCoords.x, screenCoords.y);
                    GLES20.glDrawElements(GLES20.GL_TRIANGLES, 6,GLES20.GL_UNSIGNED_SHORT, 0);
            }
        }         
    }



	/**
	 * Requests a one-frame draw of the default layer unless a request is already pending.
	 */
	public void ensurePendingLayer() {
		if (this.pendingLayer==-1) {
			this.pendingLayer=this.defaultLayer;
		}
		
	}
	
	/**
	 * Uses program 3 with the unrotated projection, and each label carries its own rotation.
	 * Consecutive labels with the same style object reuse the binding. A null style or a style
	 * with texture 0 skips every label up to the next style change.
	 */
	public void drawLabels(ArrayList<IntervalPoi> labels, float zoom) {
	       
     
        prepareProgram ( 3, false);     
        GLES20.glEnable(GLES20.GL_BLEND);
      
        Size lastTexture=null;
        boolean hasTexture = false;
        
        for ( IntervalPoi entry:labels) {
        	
        	if ( lastTexture!=entry.getStyle() ) {
        		lastTexture=entry.getStyle();
        		hasTexture = this.bindAtlas(lastTexture);
        		
        		if ( ! hasTexture ) {
        			continue;
        		}
        	}
        	else
        	{
        		if (!hasTexture) {
        			continue;
        		}
        	}
            
            
        	GLES20.glUniform2f(uniformLocations[21], entry.getWidth() * zoom,
        		entry.getHeight() * zoom);
            GLES20.glUniform2f(uniformLocations[20],  entry.getCenterX(), entry.getCenterY());
            GLES20.glUniform2f(uniformLocations[25],  entry.getRotationCos(), entry.getRotationSin());
            GLES20.glDrawElements(GLES20.GL_TRIANGLES, 6,GLES20.GL_UNSIGNED_SHORT, 0);
        }
        GLES20.glDisable(GLES20.GL_BLEND);
    }
 
	/**
	 * Relies on a texture already bound through bindFrameAtlas. With no binding nothing is drawn.
	 */
	public void drawMarker(AnimatedMarker marker) {
        if (boundTexture != 0) {
             GLES20.glUniform2f(uniformLocations[20], marker.getPositionX(), marker.getPositionY());
             GLES20.glUniform2f(uniformLocations[25],  marker.getRotationCos(), marker.getRotationSin());
             GLES20.glDrawElements(GLES20.GL_TRIANGLES, 6,GLES20.GL_UNSIGNED_SHORT, 0);
        }		
	}

	/**
	 * Id 0 creates a new texture. For an existing id, a null bitmap returns 0, and otherwise the
	 * image is re-uploaded with the texture's existing parameters.
	 */
	public int updateTexture(Bitmap bmp, int texture) {
		if (texture == 0) {
			return createTexture(bmp);
		} else {
			if (bmp == null) {
				return 0;
			} else {
				bindTexture(texture);
				GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bmp, 0);
				return texture;
			}
		}
	}

	/**
	 * Uses program 0 with the rotated matrix. A tile whose texture id is 0 is skipped.
	 */
	public void drawTiles(ArrayList<CacheEntry> tiles) {
        prepareProgram ( 0, true);
        GLES20.glEnable(GLES20.GL_BLEND);     
        for (CacheEntry tile : tiles) {
            if (bindTexture(tile.getPinId())) {
        		// A zoom of -1 leaves the previous size uniform in place.
        		if (-1 != tile.getSource().zoom) {
        			double resolution = camera.getResolution();        			
        			// equatorial circumference of the earth in metres
        			float tileScale = (float) (4.007501668557849E07
        					/ (resolution * (1 << tile.getSource().zoom)));
        			GLES20.glUniform2f(uniformLocations[4], tileScale, tileScale);
        		}
                // The tile's centre (index + 0.5) minus the camera centre, divided by resolution,
                // gives the offset passed to the shader.
                GeoPoint2 tilePos = GeoPoint2.fromTile(tile
                        .getSource().tileX + 0.5, tile.getSource().tileY + 0.5,
                        tile.getSource().zoom);

                float x = (float) ((tilePos.x - camera.getCenter().x) / camera.getResolution());
                float y = (float) ((tilePos.y - camera
                        .getCenter().y) / camera.getResolution());

                GLES20.glUniform2f(uniformLocations[3], x, y);
                GLES20.glDrawElements(GLES20.GL_TRIANGLES, 6,GLES20.GL_UNSIGNED_SHORT, 0);
            }
        }
        GLES20.glDisable(GLES20.GL_BLEND);
        

    }

	/**
	 * Linear filtering with no mipmaps and clamp-to-edge wrapping lets GLES 2.0 sample
	 * non-power-of-two bitmaps. A null bitmap returns 0.
	 */
	public int createTexture(Bitmap bmp) {
		if (bmp == null) {
			return 0;
		} else {
			int[] resource = new int[1];
			GLES20.glGenTextures(1, resource, 0);
			bindTexture(resource[0]);
			GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bmp, 0);
			GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
			GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER,GLES20.GL_LINEAR);
			GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
			GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
			

			return resource[0];
		}
	}

	

	/**
	 * point must be in dp relative to the view centre, as for pixelToGeo.
	 */
	public MapItem hitTest(PointF point) {
		return this.findFeatureAt(camera.screenToWorld(point, halfWidth,halfHeight));
	}

	/**
	 * Searches topmost first: z groups from 2 down to 0, and the last-added layer first within a
	 * group. A hit the listener rejects does not stop the search.
	 */
	public MapItem findFeatureAt(GeoPoint2 point) {

		synchronized (layers) {
			for (int i = layers.length - 1; i >= 0; i--) {
				ArrayList<TileLayerBase> layerList = layers[i];
				ListIterator<TileLayerBase> layerIterator = layerList.listIterator(layerList.size());
				
				while (layerIterator.hasPrevious()) {
					TileLayerBase layer = layerIterator.previous();					
					MapItem item = layer.findItem(point,this);
					if (item != null
							&& (this.listener==null || this.listener.acceptItem(item))){
						return item;
					}
				}
				
			}
		}
		return null;
	}

	public BitmapCache getBitmapCache() {
		return bitmapCache;
	}

	/**
	 * The camera's own resolution, which is not divided by density as getResolution's value is.
	 */
	public double getBaseResolution() {

		return camera.getResolution();
	}

	public double getResolution() {
		return this.resolution;
	}
	

	public double getZoom() {
		return this.zoom;
	}
	
	public DoubleRect getVisibleBounds()
	{
		return camera.getBounds();
	}



	/**
	 * Markers are drawn with the rotated matrix, so their position is the unrotated one.
	 */
	public void toScreen(GeoPoint2 geo, PointF out) {
		camera.worldToScreenUnrotatedInto(geo, out);
	}

}
