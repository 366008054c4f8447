/*
 * Hosts a GameRenderer in a GLSurfaceView; the renderer stays null until initGl runs.
 */
package ru.elvetec.gamelib;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.util.Log;

public class GlesView extends GLSurfaceView {

    public GameRenderer renderer;

    GlesView(Context context) {
        super(context);
        Log.d("TMP", "GLESView.");
    }

    void initGl() {
        // Client version and context preservation must come before setRenderer, and the render
        // mode after it. Frames then draw only on request.
        setEGLContextClientVersion(2);
        setPreserveEGLContextOnPause(true);
        renderer = new GameRenderer();
        setRenderer(renderer);
        setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }
}
