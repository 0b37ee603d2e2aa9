/*
 * createProgramFromShaderSrc compiles each source with initShader, links both into a program, and
 * returns 0 on any failure after logging GL's info log. checkGLError drains and logs every queued
 * GL error. All of these calls need a current GL ES 2.0 context, so they belong on the GL thread.
 */
package kr.co.drareno.cokehandsup.recognition.groundwork.utils;

import android.opengl.GLES20;
import android.util.Log;

/** GL helpers of the AR renderers. */
public class VuforiaUtils {
    private static final String LOGTAG = "VuforiaUtils";

    /** Compiles and links the two shaders; 0 when either fails. */
    public static int createProgramFromShaderSrc(String vertexShaderSrc, String fragmentShaderSrc) {
        int vertexShader = initShader(GLES20.GL_VERTEX_SHADER, vertexShaderSrc);
        int fragmentShader = initShader(GLES20.GL_FRAGMENT_SHADER, fragmentShaderSrc);
        // Both shaders are compiled before the check; 0 from either means its compile failed and
        // was logged.
        if (vertexShader == 0 || fragmentShader == 0)
            return 0;

        int program = GLES20.glCreateProgram();
        // glCreateProgram returns 0 on failure, and that 0 falls through to the return.
        if (program != 0) {
            GLES20.glAttachShader(program, vertexShader);
            checkGLError("glAttachShader");
            GLES20.glAttachShader(program, fragmentShader);
            checkGLError("glAttachShader");
            GLES20.glLinkProgram(program);
            int[] linked = new int[1];
            GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, linked, 0);
            // A failed link deletes the program and returns 0, so callers need to test only for 0.
            if (linked[0] != GLES20.GL_TRUE) {
                Log.e(LOGTAG, "Could not link program: " + GLES20.glGetProgramInfoLog(program));
                GLES20.glDeleteProgram(program);
                program = 0;
            }
        }
        return program;
    }

    public static void checkGLError(String op) {
        // glGetError returns one flag per call, so the loop drains every pending error. For
        // example, 1282 is logged as 0x502.
        for (int error = GLES20.glGetError(); error != GLES20.GL_NO_ERROR; error = GLES20.glGetError())
            Log.e(LOGTAG, "After operation " + op + " got glError 0x" + Integer.toHexString(error));
    }

    private static int initShader(int shaderType, String source) {
        int shader = GLES20.glCreateShader(shaderType);
        if (shader != 0) {
            GLES20.glShaderSource(shader, source);
            GLES20.glCompileShader(shader);
            int[] compiled = new int[1];
            GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, compiled, 0);
            // A failed compile deletes the shader and returns 0. The log shows the shader type as
            // its numeric GL enum value.
            if (compiled[0] == 0) {
                Log.e(LOGTAG, "Could not compile shader " + shaderType + ": " + GLES20.glGetShaderInfoLog(shader));
                GLES20.glDeleteShader(shader);
                shader = 0;
            }
        }
        return shader;
    }
}
