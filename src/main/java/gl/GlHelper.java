/*
 * These static helpers wrap GLES20 and android.opengl.Matrix calls the map renderer repeats:
 * copying arrays into direct buffers GL can read, compiling and linking with logged errors,
 * building z rotations, multiplying and orthographic matrices, and setting the clear colour from
 * an ARGB int.
 */
package gl;

import android.opengl.GLES20;
import android.opengl.Matrix;
import android.util.Log;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

/**
 * OpenGL ES 2.0 helpers for the map renderer: client buffers, shaders, programs and matrices
 * (column-major, as android.opengl.Matrix).
 */
public final class GlHelper {

    private GlHelper() {
    }

    public static FloatBuffer createFloatBuffer(float[] values) {
        // Four bytes per float, in native byte order, in a direct buffer that GL can read from
        // outside the Java heap.
        FloatBuffer buffer = ByteBuffer.allocateDirect(values.length * 4)
                .order(ByteOrder.nativeOrder()).asFloatBuffer();
        // put advances the position, so it is reset to 0 and GL reads from the first value.
        buffer.put(values).position(0);
        return buffer;
    }

    public static ShortBuffer createShortBuffer(short[] values) {
        // Two bytes per short, built the same way as the float buffer.
        ShortBuffer buffer = ByteBuffer.allocateDirect(values.length * 2)
                .order(ByteOrder.nativeOrder()).asShortBuffer();
        buffer.put(values).position(0);
        return buffer;
    }

    /**
     * Returns the shader handle, or 0 when it does not compile.
     */
    public static int compileShader(int type, String source) {
        int shader = GLES20.glCreateShader(type);
        if (shader == 0) {
            return 0;
        }
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        int[] status = new int[1];
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, status, 0);
        if (status[0] == 0) {
            Log.e("GlHelper", "shader: " + GLES20.glGetShaderInfoLog(shader));
            // A failed shader is deleted here, so a caller that gets 0 has nothing to free.
            GLES20.glDeleteShader(shader);
            return 0;
        }
        return shader;
    }

    public static boolean linkProgram(int program) {
        // The shaders must already be attached. On failure the program is not deleted and stays
        // the caller's to free.
        GLES20.glLinkProgram(program);
        int[] status = new int[1];
        GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, status, 0);
        if (status[0] == 0) {
            Log.e("GlHelper", "program: " + GLES20.glGetProgramInfoLog(program));
            return false;
        }
        return true;
    }

    /**
     * Rotation about the z axis by the angle whose cosine and sine are given (counter-clockwise).
     */
    public static void setRotation(float[] m, float cos, float sin) {
        // The matrix is column-major, so m[0] and m[1] are the first column (cos, sin) and m[4]
        // and m[5] the second (-sin, cos). For example, cos 0 and sin 1 turn (1, 0) into (0, 1).
        Matrix.setIdentityM(m, 0);
        m[0] = cos;
        m[1] = sin;
        m[4] = -sin;
        m[5] = cos;
    }

    /**
     * out = a * b.
     */
    public static void multiplyMatrices(float[] a, float[] b, float[] out) {
        Matrix.multiplyMM(out, 0, a, 0, b, 0);
    }

    public static void applyClearColor(int argb) {
        // 0xFF336699 gives red 0.2, green 0.4, blue 0.6 and alpha 1. The unsigned shift keeps the
        // alpha byte from carrying the sign.
        GLES20.glClearColor(((argb >> 16) & 0xFF) / 255f, ((argb >> 8) & 0xFF) / 255f,
                (argb & 0xFF) / 255f, ((argb >>> 24) & 0xFF) / 255f);
    }

    public static void ortho(float left, float right, float bottom, float top, float near,
                             float far, float[] out) {
        Matrix.orthoM(out, 0, left, right, bottom, top, near, far);
    }
}
