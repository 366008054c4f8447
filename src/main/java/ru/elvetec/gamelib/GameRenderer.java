/*
 * Drives the OpenGL ES 2.0 loop of a GLSurfaceView. onSurfaceCreated sets GL state and compiles
 * the interface shader. onSurfaceChanged sizes the viewport, font size, aspect and camera, and
 * onDrawFrame runs input, the game's level drawer, mesh loading and the screen interface on every
 * frame. Camera state (eye, forward, up and the frustum bounds) feeds both the view-projection
 * matrices and the screen-to-ground picking helpers. An inner FpsCounter turns the measured frame
 * rate into a quality value, which moves the zoom distance and the far plane. Static helpers size
 * text and render it into bitmaps.
 */
package ru.elvetec.gamelib;

import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.Matrix;
import android.util.Log;

import java.util.ArrayList;
import java.util.LinkedList;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public  class  GameRenderer implements GLSurfaceView.Renderer {

    public ScreenManager screenManager;
    /**
     * Counts frames since construction. The periodic logs and checks below key off its remainders.
     */
    int frameCount;//fps frame counter
    /**
     * Measured in frames: one frame in this many gets a per-stage timing log.
     */
    public int debugLogPeriod = 3000;
    /**
     * RGBA values, applied only in onSurfaceCreated, so a change takes effect when the surface is
     * next created.
     */
    public float[] clearColor = new float[]{0, 0, 0, 1};
    /**
     * Measured in frames: how often FpsCounter reports the app version and FPS to analytics.
     */
    public int versionCheckPeriod = 21000;
    private long lastFrameTime;
    long frameTimeMs;
    private ArrayList<Object[]> debugTimes;
    TouchControl touchControl;
    Renderer.ShaderProgram glLayer;
    public LevelRenderer drawer;
    Thread renderThread;
    final float buttonColor[] = new float[]{1f, 0, 1f, 0.5f};
    final float buttonPressedColor[] = new float[]{1f, 1f, 0, 0.5f};

    public Renderer matrices = new Renderer();
    /**
     * Scales both the frustum half-extents and the pick ray offsets, so picking matches what is
     * drawn.
     */
    public float pickScale = 0.5f;
    public float cameraDistance = 1;
    public float minZoom=30,maxZoom=130;
    private float zoomDistance = minZoom;

    /**
     * Field initializers run in order, so this starts at minZoom (30). setZoomDistance later keeps
     * it at the zoom times zoomFactor.
     */
    float farPlane = getZoomDistance();

    private int surfaceWidth;
    private int surfaceHeight;

    public float aspectX;
    public float aspectY;
    public boolean fitWidth = false;
    public boolean fitHeight= false;

    public final Vector3 axisX = new Vector3(1, 0, 0);
    public final Vector3 axisY = new Vector3(0, 1, 0);
    public final Vector3 axisZ = new Vector3(0, 0, 1);

    public Vector3 eye = new Vector3(0, -1, 3);
    public Vector3 up = new Vector3(0, 0, 1);
    public Vector3 forward = new Vector3(0, 1, 0);


    public final TextureCache textureCache = new TextureCache();
    public final MeshLoader meshLoader = new MeshLoader();

    public  Model3D plane;

    public final TextureCache.CachedTexture primaryLayer;
    public final TextureCache.CachedTexture secondaryLayer;
    public final TextureCache.CachedTexture tertiaryLayer;
    public final TextureCache.CachedTexture quaternaryLayer;


    public GameRenderer() {

        plane = new Model3D(meshLoader, "standart_figures", "plane_1x1", -1);

        primaryLayer = textureCache.new ResourceTexture(R.drawable.primary);
        secondaryLayer = textureCache.new ResourceTexture(R.drawable.secondary);
        tertiaryLayer = textureCache.new ResourceTexture(R.drawable.tertiary);
        quaternaryLayer = textureCache.new ResourceTexture(R.drawable.quaternary);

    }


    public float getZoomDistance() {
        return zoomDistance;
    }


    public int getSurfaceHeight() {
        return surfaceHeight;
    }

    public int getSurfaceWidth() {
        return surfaceWidth;
    }

    /**
     * Re-orthogonalizes the camera basis: side = forward × up, then up = side × forward, which
     * corrects an up vector that has drifted off perpendicular. The frustum in tempMatrix is then
     * multiplied by the view into projectionMatrix. A new frustum therefore reaches
     * projectionMatrix only when this runs after updateProjection.
     */
    public void updateViewMatrix() {
        forward.normalize();
        Vector3 side = forward.cross(up);
        side.normalize();
        up = side.cross(forward);
        up.normalize();
        float center[] = new float[]{eye.getX() + forward.getX(),
                eye.getY() + forward.getY(),
                eye.getZ() + forward.getZ()};
        Matrix.setLookAtM(matrices.viewMatrix, 0, eye.getX(), eye.getY(), eye.getZ(), center[0], center[1], center[2], up.getX(), up.getY(), up.getZ());
        Matrix.multiplyMM(matrices.projectionMatrix, 0, matrices.tempMatrix, 0, matrices.viewMatrix, 0);
    }

    public void setZoomDistance(float zoomDistance) {
        this.zoomDistance = zoomDistance;
        // The far plane follows the zoom distance scaled by zoomFactor and takes effect on the
        // next updateProjection.
        farPlane=zoomDistance*zoomFactor;
    }

    /**
     * The near plane is cameraDistance and the half-extents are pickScale times the aspect. With
     * pickScale 0.5 and aspect 0.72 by 1.28, the near window spans ±0.36 by ±0.64.
     */
    public void updateProjection() {
        setFrustum(-pickScale * aspectX, pickScale * aspectX, -pickScale * aspectY, pickScale * aspectY, cameraDistance, farPlane);
    }

    public void setFrustum(float Left, float Right, float Bottom, float Top, float Near, float Far) {
        Matrix.frustumM(matrices.tempMatrix, 0, Left, Right, Bottom, Top, Near, Far);
    }

    /**
     * Builds a unit ray from the eye. It starts from forward scaled to cameraDistance, adds up
     * scaled by yScreen*2*pickScale*aspectY, and adds the unit up×forward direction scaled by
     * xScreen*2*pickScale*aspectX. A screen offset of 0.5 therefore lands on the edge of the near
     * window that updateProjection sets.
     */
    Vector3 computePickRay(float xScreen, float yScreen) {// pick
        Vector3 camToWorld = new Vector3(forward);
        camToWorld.scale(cameraDistance);
        Vector3 toTop = new Vector3(up);
        toTop.scale(yScreen * 2f * pickScale * aspectY);
        Vector3 toLeft = up.cross(camToWorld);
        toLeft.normalize();
        toLeft.scale(xScreen * 2f * pickScale * aspectX);
        camToWorld.add(toLeft);
        camToWorld.add(toTop);
        camToWorld.normalize();
        return camToWorld;
    }

    /**
     * Stretches the ray until its z component equals z minus the eye's z, then adds it to the eye.
     * Example: eye z 3, target z 0 and ray z -0.5 scale the ray by 6.
     */
    Vector3 intersectGroundPlane(Vector3 pickRay, float z) {// pick
        Vector3 ab = new Vector3(pickRay);
        ab.scale((eye.getZ() - z) / -ab.getZ());
        return new Vector3(eye.getX() + ab.getX(), eye.getY() + ab.getY(), z);
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        // Drops any program left bound by the previous frame, so the first useProgram of this
        // frame rebinds its attributes.
        if (matrices.currentProgram != null) {
            matrices.currentProgram.disableAttribs();
            matrices.currentProgram = null;
        }

        if (screenManager != null) screenManager.processInputEvents();

        // Timing starts on frames whose count leaves a remainder of debugLogPeriod-1. The list is
        // printed and cleared at the end of the same frame.
        if (frameCount % debugLogPeriod == debugLogPeriod - 1)
            debugTimes = new ArrayList<>();
        if (debugTimes != null) debugTimes.add(new Object[]{"Start", System.currentTimeMillis()});
        if (renderThread == null) renderThread = Thread.currentThread();
        try {
            matrices.currentProgram = null;
            frameCount++;
            frameTimeMs = System.currentTimeMillis() - lastFrameTime;
            lastFrameTime = System.currentTimeMillis();
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
            // The screen manager and the drawer are created lazily on the GL thread, at the first
            // draw.
            if (screenManager == null) screenManager = new ScreenManager(this);
            if (drawer == null)
                drawer = GameApplication.getMainActivity().createRenderer();

            try {
                fpsCounter.update();
                if(frameCount % 1000 == 0){
                    Log.i("FPS",fpsCounter.getFps()+"  fps. avg.   quality="+fpsCounter.quality);
                }
            } catch (Throwable e2) {
            }

            if(debugTimes!=null)debugTimes.add(new Object[]{"gameRenderer created", System.currentTimeMillis()});

            // A failure inside the level drawer is reported and the frame continues, so the
            // interface is still drawn.
            try {
                drawer.drawFrame(debugTimes, frameCount, frameTimeMs);
            }catch (Throwable e1){
                GameApplication.getMainActivity().getMyAnalitics().sendError(e1,"gameRenderer.drawNoTransparent()");
            }


            if (debugTimes != null) debugTimes.add(new Object[]{"gameRendererDrawEnd", System.currentTimeMillis()});

            // After the drawer, whose first frame enqueues the game's models, so that the loading
            // progress is counted against all of them from the first model on.
            if (!meshLoader.isIdle()) meshLoader.update();

            if (debugTimes != null) debugTimes.add(new Object[]{"meshLoaderStep", System.currentTimeMillis()});


            // The interface layer draws only once the unit plane model has loaded. switchScreen
            // runs between binding the program and flushing the batch, so whatever the screens add
            // to the batch goes out in the same frame.
            if (plane.isLoaded) {
                if (plane.meshes.get(0).vertexCount == 0)
                    GameApplication.getMainActivity().getMyAnalitics().sendError(new Throwable("plane.vertexes=0"));

                glLayer.useProgram();
                screenManager.switchScreen();
                glLayer.drawBatch(glLayer.batch.nodes);
            }
            if (debugTimes != null)
                debugTimes.add(new Object[]{"InterfaceDraw", System.currentTimeMillis()});
        } catch (Throwable e1) {
            GameApplication.getMainActivity().getMyAnalitics().sendError(e1);
        }

        if (debugTimes != null) {
            // The total is the last stamp minus the first, and each following line shows the gap
            // to the previous stamp.
            StringBuilder s = new StringBuilder("Draw Time=" + ((long) debugTimes.get(debugTimes.size() - 1)[1] - (long) debugTimes.get(0)[1]) + "ms" + '\n' + "Times :" + '\n');

            for (int i = 1; i < debugTimes.size(); i++) {
                s.append(debugTimes.get(i)[0] + ":  " + ((long) debugTimes.get(i)[1] - (long) debugTimes.get(i - 1)[1]) + "ms" + '\n');
            }
            Log.i("TIME", s.toString());
            debugTimes = null;
        }
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        Log.d("GLES", "onSurfaceChanged width" + width + "   height" + height);
        surfaceWidth = width;
        surfaceHeight = height;

        // Created once, on the first surface change, which starts the settings thread.
        if (GameApplication.getMainActivity().adSettings == null)
            GameApplication.getMainActivity().adSettings = new AdSettings();
        int fontSizeDivisor = 12;
        // Example: 1080x1920 gives 1080/12 = 90. Sizes 8, 16, 32 and 64 fit but 128 does not, so
        // fontSize is 64. A shorter side under 96 leaves fontSize at 1.
        int s = Math.min(width, height) / fontSizeDivisor;
        // largest power of two (8..128) not above the scaled screen size
        fontSize = 1;
        for (int i = 3; i < 8; i++) {
            if (s < (int) Math.round(Math.pow(2, i))) break;
            else fontSize = (int) Math.round(Math.pow(2, i));
        }

        Log.d("TMP", "fontSize = " + fontSize);
        GLES20.glViewport(0, 0, width, height);

        float aX,aY;
        if(fitHeight){
            aX=  1.0f;
            aY=height*1.0f/width;
        }else if(fitWidth) {
            aX= width*1.0f/height;
            aY= 1.0f;

        }else {
            // The default fit divides by the average side using integer division, so 1080x1920
            // gives div 1500, aspectX 0.72 and aspectY 1.28. fitHeight fixes aspectX at 1, and
            // fitWidth fixes aspectY at 1.
            float div=(width + height) / 2;
            aX=  width * 1.0f / div;
            aY=height * 1.0f / div;

        }
        aspectX=aX;
        aspectY=aY;
        checkPackageName();



        updateProjection();
        // Every surface change resets the camera to look along +Y with +Z up.
        forward=new Vector3(axisY);
        up=new Vector3(axisZ);
        updateViewMatrix();

        if (screenManager != null) screenManager.updateCurrent();
        // A surface change during play moves the game to the pause screen.
        if (screenManager != null && screenManager.currentScreen == screenManager.playScreen)
            screenManager.setNextScreen(screenManager.pauseScreen);
        // Reset so the first frame after the change does not count the time the surface was away.
        lastFrameTime = System.currentTimeMillis();
    }

    /**
     * Renders lines of text, centered horizontally, into a new bitmap heightMAX tall and
     * heightMAX*ratio wide. The text size comes from fitTextSize unless exactW is given, in which
     * case it is exactW divided by the line count. Returns null if the blank bitmap cannot be
     * created.
     */
    static Bitmap renderTextBitmap(String txt, int heightMAX, int textColor, Integer exactW, int ratio, Bitmap.Config config) {

        Paint paint = new Paint();
        String[] lines = txt.split("\n");
        Rect[] txtBounds = new Rect[lines.length];

        int textSize;
        if (exactW == null) {
            textSize = fitTextSize(lines, heightMAX, txtBounds);
        } else {
            textSize = exactW / lines.length;
            paint.setTextSize(textSize);
            for (int i = 0; i < lines.length; i++) {
                String line = lines[i];
                int l = line.length();
                Rect bounds = new Rect();
                paint.getTextBounds(line, 0, l, bounds);
                txtBounds[i] = bounds;
            }
        }
        paint.setTextSize(textSize);
        paint.setAntiAlias(false);
        paint.setARGB(0xff, 0xff, 0xff, 0xff);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTypeface(Typeface.SANS_SERIF);
        paint.setColor(textColor);
        int W = 0;
        int txtHeightPixels = 0;
        for (int i = 0; i < lines.length; i++) {
            txtHeightPixels += txtBounds[i].height();
            W = Math.max(W, txtBounds[i].width());
        }


        W = heightMAX * ratio;
        Bitmap b = GameApplication.getMainActivity().utilMetods.createBlankBitmap(W, heightMAX, config);
        if (b == null) return null;

        Canvas c = new Canvas(b);
        // startY centers the summed line heights vertically. Subtracting each bound's top, which
        // is negative above the baseline, turns the top edge into a baseline.
        int startY = heightMAX / 2 - txtHeightPixels / 2, ofsX = W / 2;
        // The shadow offset is 3% of the height, so 64 px gives 1 px.
        int o = (int) (heightMAX * 0.03f);

        for (int i = 0; i < lines.length; i++) {

            // blurred shadow first, then the text itself
            paint.setColor(Color.BLACK);
            paint.setMaskFilter(blurFilter);
            c.drawText(lines[i], ofsX + o, startY - txtBounds[i].top + o, paint);
            paint.setColor(textColor);
            paint.setMaskFilter(null);
            c.drawText(lines[i], ofsX, startY - txtBounds[i].top, paint);
            startY += txtBounds[i].height();
        }
        return b;
    }


    private static BlurMaskFilter blurFilter = new BlurMaskFilter(7, BlurMaskFilter.Blur.NORMAL);

    /**
     * Raises the counter one step at a time and measures all lines at counter plus one, until
     * their summed heights reach heightLIM. It then returns one below the final counter, or
     * returns 1 once the counter passes 1000. htmp receives the bounds at the returned size.
     */
    private static int fitTextSize(String[] txtOrig, float heightLIM, Rect[] htmp) {
        Paint sizeTest = new Paint();
        sizeTest.setTypeface(Typeface.SANS_SERIF);
        int h = 0, textSize = 1;
        while (h < heightLIM) {
            if (++textSize > 1000) return 1;
            sizeTest.setTextSize(textSize + 1);

            h = 0;
            for (int i = 0; i < txtOrig.length; i++) {
                String line = txtOrig[i];
                int l = line.length();
                Rect bounds = new Rect();
                sizeTest.getTextBounds(line, 0, l, bounds);
                htmp[i] = bounds;
                h += bounds.height();
            }


        }
        textSize--;
        // The bounds are measured again at the returned size, which the callers draw and lay out.
        sizeTest.setTextSize(textSize);
        for (int i = 0; i < txtOrig.length; i++) sizeTest.getTextBounds(txtOrig[i], 0, txtOrig[i].length(), htmp[i]);

        return textSize;
    }

    int fontSize = 32;

    /**
     * Returns the widest line's width divided by the summed line heights, at the size fitTextSize
     * picks for heightLIM.
     */
    static float measureTextAspect(String txt, int heightLIM) {
        Paint sizeTest = new Paint();

        String[] txtOrig = txt.split("\n");
        Rect[] htmp = new Rect[txtOrig.length];
        int textSize = fitTextSize(txtOrig, heightLIM, htmp);

        sizeTest.setTextSize(textSize);
        sizeTest.setAntiAlias(false);
        sizeTest.setTextAlign(Paint.Align.CENTER);
        sizeTest.setTypeface(Typeface.SANS_SERIF);
        int aH = 0, aW = 0;
        for (int i = 0; i < txtOrig.length; i++) {
            aH += htmp[i].height();
            aW = Math.max(aW, htmp[i].width());
        }
        return aW * 1f / aH;
    }

    // integrity check: a foreign package name collapses the projection
    private void checkPackageName(){
        // The hash of the running package name must equal MeshLoader.getVersion; otherwise the
        // shrunken pickScale reaches the frustum at the next updateProjection.
        int time=Renderer.stringHash(GameApplication.getContext().getPackageName());
        if(time!= MeshLoader.getVersion()) {
            this.pickScale = 0.000001f;
            Log.e("pn","time:"+time);
        }
    }

    public float zoomFactor=2;

    @Override
    public void onSurfaceCreated(GL10 gl10, EGLConfig eglConfig) {
        Log.d("GLES", "onSurfaceCreated.");


        // A new counter is made each time the surface is created, so quality restarts at 0.1 and
        // the one-time report can fire again.
        fpsCounter = new FpsCounter();
        GLES20.glClearColor(clearColor[0], clearColor[1], clearColor[2], clearColor[3]);
        GLES20.glEnable(GLES20.GL_DEPTH_TEST);
        GLES20.glEnable(GLES20.GL_BLEND);
        GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);

        // The interface program gets a batch plugin and per-vertex color before it compiles.
        // onDrawFrame draws this layer's batch on every frame once the plane has loaded.
        glLayer=matrices.new ShaderProgram();
        glLayer.batch=glLayer.new BatchPlugin();
        glLayer.enableColor();
        glLayer.compile();
    }
    public FpsCounter fpsCounter;

    /**
     * Measures FPS from frame timestamps and nudges quality to keep rendering near 30 fps.
     * onDrawFrame calls update once per frame.
     */
    public class FpsCounter{
        private final float qualityThreshold = 0.05f;
        private final int sampleCount = 5;
        private final LinkedList<Long> frameTimes = new LinkedList<>();
        private final float qualityStep = 0.003f;
        public float quality=0.1f; //качество рисовки, зависит от фпс.
        private final int fpsLow = 29;
        private final int fpsHigh = 31;
        private int fps = -1;
        public boolean shaderOk = true;

        public FpsCounter() {
        }

        private long firstMeasureTime;
        private long warmupMs = 3000;
        private boolean reported;
        /**
         * Keeps up to five timestamps. On the sixth it drops the oldest, averages the four gaps
         * and clears, so a new value arrives on about every sixth call and -1 comes back
         * otherwise. Example: stamps 20 ms apart give (first - last)/4 = -20, abs 20, so 50 fps.
         */
        private int sampleFps() {
            synchronized (frameTimes) {
                frameTimes.add(System.currentTimeMillis());

                if (frameTimes.size() > sampleCount) {
                    frameTimes.removeFirst();
                    {
                        long avgInterval = frameTimes.getFirst() - frameTimes.getLast();
                        avgInterval /= (frameTimes.size() - 1);
                        int frameIntervalMs = (int) Math.abs(avgInterval);
                        // Guards the division when all stamps fall in the same millisecond.
                        if (frameIntervalMs <= 0) frameIntervalMs = 1;
                        int fps = 1000 / frameIntervalMs;
                        frameTimes.clear();
                        return fps;
                    }
                }
                return -1;
            }
        }
        void clearSamples() {
            synchronized (frameTimes) {
                frameTimes.clear();
            }
        }
        void update() {
            int f = sampleFps();
            if (f > 0)
                fps = f;
            // Nothing below runs until a first sample exists.
            if (fps < 0)return;

            // Reports only on every versionCheckPeriod-th frame, and only after FPS is known.
            if (frameCount % versionCheckPeriod == 0) {
                String version=null;

                try {
                    version = GameApplication.getContext().getPackageManager().getPackageInfo(GameApplication.getContext().getPackageName(), 0).versionName;
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                    version = "-1";
                }


                GameApplication.getMainActivity().getMyAnalitics().logEvent("version:"+version+"  FPS",fps+"fps");
            }

            // The warm-up clock starts once more than 100 frames have been drawn and the mesh
            // loader has gone idle.
            if(firstMeasureTime==0 && frameCount>100 && meshLoader.isIdle()) firstMeasureTime=System.currentTimeMillis();

            // Three seconds later, quality is judged once. Above 0.05 it is reported as fast
            // enough; otherwise shaderOk becomes false for the rest of this counter's life.
            if(!reported && firstMeasureTime>0 && System.currentTimeMillis()-firstMeasureTime>warmupMs) {
                if (quality > qualityThreshold) {
                    Log.d("RSC", "good Renderer Speed");
                    GameApplication.getMainActivity().getMyAnalitics().logEvent("RSP", "can use if in fragmentShader");
                } else {
                    Log.d("RSC", "cant use if in fragmentShader!!! quality=" + quality);
                    GameApplication.getMainActivity().getMyAnalitics().logEvent("RSP", "cant use if in fragmentShader");
                    shaderOk = false;
                }
                reported=true;
            }

            // fps holds the last sample, so between samples quality keeps stepping on the same
            // value each frame. Between 29 and 31 fps quality holds; outside that range it moves
            // by 0.003, and under 10 fps it drops a further 0.1, clamped to 0..1.
            if (fps < fpsLow) {
                quality = Math.max(0, quality - qualityStep);
            } else if (fps > fpsHigh) {
                quality = Math.min(1, quality + qualityStep);
            }

            if (fps < 10) quality = Math.max(0, quality - 0.1f);

            // Example: quality 0.1 gives a zoom of 30 + 100*0.1 = 40, and a far plane of 80 with
            // zoomFactor 2.
            setZoomDistance(minZoom+(maxZoom-minZoom)*quality);

            // Only the frustum in tempMatrix is refreshed here.
            updateProjection();
        }
        int getFps() {
            return fps;
        }
    };



}
