/*
 * Turns Android touch events into game gestures delivered through abstract callbacks: press,
 * release, click, drag, pinch zoom, and horizontal, vertical or diagonal swipes. touchState tracks
 * the gesture: 0 is idle, 1 is one finger, 2 is a pinch. The previous event's position feeds drag
 * deltas. A moving swipe origin lets one long stroke fire several swipes. The zoom level persists
 * between pinches. Distance thresholds scale with the sum of the renderer's surface width and
 * height.
 */
package ru.elvetec.gamelib;

import android.graphics.PointF;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

public abstract class TouchControl implements View.OnTouchListener {
    private int touchState = 0;
    private boolean locked = false;
    /**
     * Stays within 0..1 and carries over between gestures; each pinch starts from it through
     * startZoom.
     */
    private float zoomLevel = 0.5f;
    private float startZoom = zoomLevel;
    private PointF downPosition = new PointF();
    private PointF swipeOrigin = new PointF();
    private PointF previousPosition = new PointF();
    private float pinchDistance = 1;
    private boolean swiping;
    private long pressTime;

    /**
     * Reads pointers 0 and 1 only, so a third finger never changes the distance.
     */
    private float pointerDistance(MotionEvent event) {
        float dx = event.getX(0) - event.getX(1);
        float dy = event.getY(0) - event.getY(1);
        return (float) Math.sqrt(dx * dx + dy * dy);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        try {
            // Masking strips the pointer index bits, so POINTER_DOWN and POINTER_UP match for any
            // finger.
            int action = event.getAction() & MotionEvent.ACTION_MASK;
            switch (action) {
                case MotionEvent.ACTION_DOWN:
                    down(event.getX(), event.getY());
                    // A gesture that ended with a cancel, not an up, left swiping set.
                    swiping = false;
                    downPosition.set(event.getX(), event.getY());
                    swipeOrigin.set(event.getX(), event.getY());
                    touchState = 1;
                    pressTime = System.currentTimeMillis();
                    break;
                case MotionEvent.ACTION_MOVE:
                    move(event.getX(), event.getY());
                    if (touchState == 1) {
                        float dx = swipeOrigin.x - event.getX();
                        float dy = swipeOrigin.y - event.getY();

                        // Example: a 1080 by 1920 surface gives (1080 + 1920) / 20 = 150 px.
                        float threshold = (GameApplication.getMainActivity().getGlesView().renderer.getSurfaceWidth() + GameApplication.getMainActivity().getGlesView().renderer.getSurfaceHeight()) / 20;

                        // Progress is reported on every move, before any threshold is reached. A
                        // finger 75 px right of the origin sends horizontalSwipe(true, 0.5), and
                        // dy > 0 means the finger moved up.
                        horizontalSwipe(dx < 0, Math.abs(dx) / threshold);
                        verticalSwipe(dy > 0, Math.abs(dy) / threshold);

                        if (locked) {
                            if (swiping) {
                                return true;
                            }
                        }
                        drag(event.getX() - previousPosition.x, event.getY() - previousPosition.y);
                        // Horizontal travel is checked first, and vertical only when dx is within
                        // the threshold. Travel past 0.7 of the threshold on the other axis (105
                        // px in the example) makes the swipe diagonal.
                        if (Math.abs(dx) > threshold) {
                            swiping = true;
                            if (Math.abs(dy) > threshold * 0.7f) {
                                Log.i("MyTouchControl", "diagonal Swipe");
                                diagonalSwipe(dx < 0, dy > 0);
                            } else {
                                if (dx < 0) {
                                    Log.i("MyTouchControl", "Swipe Left to Right");
                                    horizontalSwipe(true);
                                } else {
                                    Log.i("MyTouchControl", "Swipe Right to Left");
                                    horizontalSwipe(false);
                                }
                            }
                            // Only the x origin moves, so a long stroke fires another horizontal
                            // swipe after each further 150 px or so.
                            swipeOrigin.x = event.getX();
                        } else {
                            if (Math.abs(dy) > threshold) {
                                swiping = true;
                                if (Math.abs(dx) > threshold * 0.7f) {
                                    Log.i("MyTouchControl", "diagonal Swipe");
                                    diagonalSwipe(dx < 0, dy > 0);
                                } else {
                                    if (dy < 0) {
                                        Log.i("MyTouchControl", "Swipe Top to Bottom");
                                        verticalSwipe(false);
                                    } else {
                                        Log.i("MyTouchControl", "Swipe Bottom to Top");
                                        verticalSwipe(true);
                                    }
                                }
                                swipeOrigin.y = event.getY();
                            }
                        }
                    } else if (touchState == 2) {
                            // Spreading the fingers apart lowers the zoom value, pinching raises it
                            float d = pointerDistance(event);
                            if (d > 10) {
                                // Example: startZoom 0.5 and a start distance of 200 px. Spreading
                                // to 300 px gives 0.5 + 1 − 1.5 = 0, and pinching to 100 px gives
                                // 1.0. Results are clamped to 0..1.
                                zoomLevel = Math.min(1, Math.max(0, startZoom + (1 - d / pinchDistance)));
                                zoom(zoomLevel);
                            }
                    }
                    break;
                case MotionEvent.ACTION_UP:
                    up(event.getX(), event.getY());
                    swiping = false;

                    int dx = (int) (Math.abs(event.getX() - downPosition.x));
                    int dy = (int) (Math.abs(event.getY() - downPosition.y));
                    long timeSpent = System.currentTimeMillis() - pressTime;
                    // A click needs under 500 ms and less than (width + height) / 100 of travel on
                    // each axis, which is 30 px on a 1080 by 1920 surface. Travel is measured from
                    // the DOWN point.
                    if (timeSpent < 500 && dx < (GameApplication.getMainActivity().getGlesView().renderer.getSurfaceWidth() + GameApplication.getMainActivity().getGlesView().renderer.getSurfaceHeight()) / 100 && dy < (GameApplication.getMainActivity().getGlesView().renderer.getSurfaceWidth() + GameApplication.getMainActivity().getGlesView().renderer.getSurfaceHeight()) / 100) {
                        click(event.getX(), event.getY());
                    }
                    touchState = 0;
                    break;
                case MotionEvent.ACTION_POINTER_UP:
                    // Lifting either finger resets the state. The remaining finger still reaches
                    // move() but cannot drag, swipe or zoom until a new DOWN.
                    touchState = 0;
                    break;
                case MotionEvent.ACTION_POINTER_DOWN:
                    pointerDown(event.getX(), event.getY());
                    pinchDistance = pointerDistance(event);
                    // Fingers 10 px apart or closer keep one-finger mode, which also keeps the
                    // zoom divisor above 10.
                    if (pinchDistance > 10f) {
                        startZoom = zoomLevel;
                        touchState = 2;
                    }
                    break;
            }
            previousPosition.x = event.getX();
            previousPosition.y = event.getY();
        } catch (Throwable t) {
            GameApplication.getMainActivity().getMyAnalitics().sendError(t, "TouchControl");
        }
        // Errors are reported and swallowed. Returning true keeps the view sending the rest of the
        // gesture.
        return true;
    }

    public abstract void down(float x, float y);

    public abstract void pointerDown(float x, float y);

    public abstract void up(float x, float y);

    public abstract void move(float x, float y);

    public abstract void click(float x, float y);

    public abstract void drag(float x, float y);

    public abstract void zoom(float level);

    /**
     * isLeft is true when x increased from the origin, which is logged as left to right.
     */
    public abstract void horizontalSwipe(boolean isLeft);

    /**
     * Does nothing by default. An override receives continuous swipe progress, where 1.0 means one
     * threshold of travel.
     */
    public void horizontalSwipe(boolean isLeft, float amount) {}

    public abstract void verticalSwipe(boolean isUp);

    public void verticalSwipe(boolean isUp, float amount) {}

    /**
     * isLeft is true when x grew, and isUp is true when y shrank.
     */
    public abstract void diagonalSwipe(boolean isLeft, boolean isUp);
}
