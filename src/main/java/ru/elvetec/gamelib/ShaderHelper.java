/*
 * Compiles GLSL shaders and links vertex and fragment shaders into a program through GLES20,
 * writing the info log to the error log when a compile or link fails. Both methods return the
 * handle either way, so the caller gets it even when compilation or linking has failed.
 */
package ru.elvetec.gamelib;

import android.opengl.GLES20;
import android.util.Log;

/**
 * Compiles shaders and links them into programs, logging the info log on failure.
 */
public class ShaderHelper {
    private static final String TAG = "ShaderHelper";

    public static int compileShader(int type, String src) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, src);
        GLES20.glCompileShader(shader);
        int[] status = new int[1];
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, status, 0);
        if (status[0] == 0) Log.e(TAG, "compile: " + GLES20.glGetShaderInfoLog(shader) + "\n" + src);
        return shader;
    }

    public static int createProgram(int vs, int fs, String[] attribs) {
        int program = GLES20.glCreateProgram();
        GLES20.glAttachShader(program, vs);
        GLES20.glAttachShader(program, fs);
        // Attribute i is bound to location i before linking, because bindings take effect only at
        // link time; the order of attribs fixes the locations.
        for (int i = 0; i < attribs.length; i++) GLES20.glBindAttribLocation(program, i, attribs[i]);
        GLES20.glLinkProgram(program);
        int[] status = new int[1];
        GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, status, 0);
        if (status[0] == 0) Log.e(TAG, "link: " + GLES20.glGetProgramInfoLog(program));
        return program;
    }
}
