package gl;

import android.opengl.GLES20;

/**
 * Label style: one cell of a label texture atlas (texture, cell offset and size in texture units)
 * and the label size in dp.
 */
public class Size {
    private final int texture;
    private final float offsetU, offsetV, sizeU, sizeV;
    private final float width, height;

    public Size(int texture, float offsetU, float offsetV, float sizeU, float sizeV,
                float width, float height) {
        this.texture = texture;
        this.offsetU = offsetU;
        this.offsetV = offsetV;
        this.sizeU = sizeU;
        this.sizeV = sizeV;
        this.width = width;
        this.height = height;
    }

    /**
     * Sets vec2 uniforms on the program in use, so call this after glUseProgram.
     */
    public void setAtlasUniforms(int offsetLocation, int sizeLocation) {
        GLES20.glUniform2f(offsetLocation, offsetU, offsetV);
        GLES20.glUniform2f(sizeLocation, sizeU, sizeV);
    }

    public int getTexture() {
        return texture;
    }

    public float getWidth() {
        return width;
    }

    public float getHeight() {
        return height;
    }
}
