/*
 * Packs animation frames, given as drawable ids, into one power-of-two texture laid out as a grid
 * and steps through its cells. load draws the frames into a bitmap and uploads it through the
 * renderer. nextFrame moves the texture offset to the next cell, and setAtlasUniforms hands offset
 * and per-frame scale to a shader. A nonzero textureId marks the atlas as loaded.
 */
package map.marker;

import app.text.BitmapCache;
import app.text.ViewUtils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.opengl.GLES20;

import com.meldetec.library.extensions.map.MapRenderer;

import quadtree.Constants;

public class FrameAtlas {

  private int[] drawableIds;
  private Context context;
  protected RectF bounds;
  private float offsetU;
  private float offsetV;
  private float scaleU;
  private float scaleV;
  protected int textureId;
  protected int frameCount;
  private int currentIndex;
  //in logical pixels
  private float frameWidth;
  private float frameHeight;
  private float atlasWidth;
  private float atlasHeight;
  private int rows, columns;
  //in atlas pixels
  private float cellHeight;
  private float cellWidth;
  private int tickCount;

  protected FrameAtlas(Context context, int[] drawableIds) {
    super();
    this.context = context;
    this.drawableIds = drawableIds;
    this.currentIndex = 0;
    frameCount = drawableIds != null ? drawableIds.length : 0;
    offsetU = offsetV = 0f;
    this.tickCount = 0;
  }

  public void setAtlasUniforms(int uniformOffset, int uniformScale) {
    GLES20.glUniform2f(uniformOffset, offsetU, offsetV);
    GLES20.glUniform2f(uniformScale, scaleU, scaleV);
  }

  /*Clears the texture id so the atlas counts as not loaded; the GL texture itself is not deleted here*/
  public void invalidate() {
    textureId = 0;
  }

  public void load(BitmapCache cache, int maxWidth, MapRenderer renderer) {

    // Returns early, leaving textureId as it was, when there are no frames, no context or no first
    // drawable; that first drawable fixes the size of every cell.
    if (frameCount <= 0 || context == null) {
      return;
    }
    Drawable drawable = ViewUtils.getDrawableCompat(context, drawableIds[0]);
    if (drawable == null) {
      return;
    }
    //GET THE FRAME SIZE
    int width = drawable.getIntrinsicWidth();
    int height = drawable.getIntrinsicHeight();
    float scale = context.getResources().getDisplayMetrics().density;
    //SAVE THE LOGICAL WIDTH AND HEIGHT
    frameWidth = width / scale;
    frameHeight = height / scale;
    //COMPUTE THE COLUMNS COUNT
    cellWidth = width + 2;
    columns = (int) (Math.floor(maxWidth / cellWidth));
    //COMPUTE ROWS COUNT
    if (frameCount < columns) {
      columns = frameCount;
      rows = 1;
      cellHeight = height;
    } else {
      rows = (int) (Math.ceil((float) frameCount / (float) columns));
      cellHeight = height + 2;
    }
    //COMPUTE BOUNDS
    float halfDiag = (float) Math.sqrt(height * height + width * width) * 0.5f;
    bounds = new RectF(-halfDiag, -halfDiag, halfDiag, halfDiag);

    //COMPUTE ATLAS WIDTH AND HEIGHT

    int fullAtlasWidth = 1 << (int) (Math.ceil(Constants.LOG2_E * Math.log(columns * cellWidth)));
    int fullAtlasHeight = 1 << (int) (Math.ceil(Constants.LOG2_E * Math.log(rows * cellHeight)));
    atlasHeight = fullAtlasHeight;
    atlasWidth = fullAtlasWidth;
    Bitmap atlasBitmap = null;
    if (cache != null) {
      atlasBitmap = cache.createBitmap(fullAtlasWidth, fullAtlasHeight);
    } else {
      atlasBitmap = Bitmap.createBitmap(fullAtlasWidth, fullAtlasHeight, Bitmap.Config.ARGB_8888);
    }

    //CLEAR THE BITMAP (TRANSPARENT)
    Canvas canvas = new Canvas(atlasBitmap);
    Paint paint = new Paint();
    paint.setColor(0);
    paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
    canvas.drawRect(0, 0, atlasWidth, atlasHeight, paint);
    //DRAW THE FRAMES IN THE BITMAP
    int posX = 0, posY = 0, column = 0;
    for (int frameId : drawableIds) {
      Drawable frame = ViewUtils.getDrawableCompat(context, frameId);
      // A missing drawable leaves its cell empty but still advances the position, keeping frame
      // index and cell aligned.
      if (frame != null) {
        frame.setBounds(posX, posY, posX + width, posY + height);
        frame.draw(canvas);
      }
      posX += cellWidth;
      column += 1;
      if (column >= columns) {
        posX = column = 0;
        posY += cellHeight;
      }
    }
    //SAVE THE SCALE PARAMETERS
    scaleU = width / atlasWidth;
    scaleV = height / atlasHeight;
    //CREATE THE TEXTURE
    textureId = renderer.createTexture(atlasBitmap);
    //RECYCLE THE BITMAP
    if (cache != null) {
      cache.recycleBitmap(atlasBitmap);
    }
  }

  public float getHeight() {
    return frameHeight;
  }

  public float getWidth() {
    return frameWidth;
  }

  public int getTexture() {
    return textureId;
  }

  public boolean isLoaded() {
    return textureId != 0;
  }

  public void nextFrame() {
    if (frameCount > 1) {
      // The frame advances on every third call; a single frame never moves.
      tickCount = (tickCount + 1) % 3;
      if (tickCount == 0) {
        currentIndex = (currentIndex + 1) % frameCount;
        float cx;
        // Example with 6 columns: index 7 is row 1, column 1, giving offsetV 42 / 128 and offsetU
        // 42 / 256. On a single row offsetV keeps its constructor value, 0.
        if (rows == 1) {
          cx = currentIndex * cellWidth;
        } else {
          int row = currentIndex / columns;
          offsetV = row * cellHeight / atlasHeight;
          cx = (currentIndex - row * columns) * cellWidth;
        }
        offsetU = cx / atlasWidth;
      }
    }
  }
}
