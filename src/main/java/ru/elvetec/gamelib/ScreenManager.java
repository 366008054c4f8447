/*
 * Owns every screen of the game and switches between them for the renderer. The input methods turn
 * surface pixel positions into fractions and append events to a concurrent queue, which
 * processInputEvents drains into the current screen. setNextScreen only records a pending screen,
 * and switchScreen applies it before drawing. A change requested during a frame therefore takes
 * effect on the next switchScreen call.
 */
package ru.elvetec.gamelib;

import java.util.NoSuchElementException;
import java.util.concurrent.ConcurrentLinkedQueue;

public class ScreenManager {
    /**
     * A concurrent queue, so the queue methods can add events while processInputEvents drains it
     * from another thread.
     */
    private final ConcurrentLinkedQueue<InputEvent> inputEvents = new ConcurrentLinkedQueue<>();
    LoadingScreen loadingScreen;
    GameMenu gameMenu;
    PlayScreen playScreen;
    FeedbackScreen feedbackScreen;
    PauseScreen pauseScreen;
    AdScreen adScreen;
    ExitScreen exitScreen;
    TouchHandler currentScreen;
    GameRenderer host;
    SettingsScreen settingsScreen;
    /**
     * Screen requested by setNextScreen. switchScreen compares it with currentScreen by reference.
     */
    private TouchHandler pendingScreen;

    ScreenManager(GameRenderer host) {
        this.host = host;
        // The loading screen is both current and pending from the start, so switchScreen draws it
        // without the hide, layout and show steps.
        loadingScreen = new LoadingScreen(this);
        currentScreen = loadingScreen;
        pendingScreen = loadingScreen;
        gameMenu = new GameMenu(this);
        settingsScreen = new SettingsScreen(this);
        playScreen = new PlayScreen(this);
        pauseScreen = new PauseScreen(this);
        exitScreen = new ExitScreen(this);
        feedbackScreen = new FeedbackScreen(this);
        adScreen = new AdScreen(this);

        GameApplication.getMainActivity().createPaint(this);
        GameApplication.getMainActivity().currentLevel = Math.min(Integer.MAX_VALUE, GameActivity.getLevelId());
    }

    void updateCurrent() {
        currentScreen.layout();
    }

    void setNextScreen(TouchHandler nextScreen) {
        pendingScreen = nextScreen;
    }

    void processInputEvents() {
        // isEmpty is checked on each pass, so events added during draining are handled in the same
        // call.
        while (!inputEvents.isEmpty()) {
            try {
                InputEvent event = inputEvents.poll();
                if (event != null) {
                    currentScreen.dispatchEvent(event);
                }
            } catch (NoSuchElementException ex) {
                ex.printStackTrace();
            } catch (Throwable error) {
                GameApplication.getMainActivity().getMyAnalitics().sendError(error);
            }
        }
    }

    void switchScreen() {
        if (currentScreen != pendingScreen) {
            // The old screen is reset first. The new one then lays out, gets its
            // show-time hook (onShow) and logs its screen view.
            currentScreen.onHide();
            currentScreen = pendingScreen;
            currentScreen.layout();
            pendingScreen.onShow();
            pendingScreen.logScreenView();
        }
        // Drawn on every call, whether or not the screen changed.
        currentScreen.draw();
    }

    public void queueClick(float x, float y) {
        // Normalised to surface fractions. A tap at (540, 960) on a 1080 by 1920 surface becomes
        // (0.5, 0.5).
        x /= host.getSurfaceWidth();
        y /= host.getSurfaceHeight();
        inputEvents.add(new InputEvent(InputEventType.Click, x, y));
    }

    public void queueDeselectAll() {
        // Carries only its type and no real position.
        inputEvents.add(new InputEvent(InputEventType.DeselectAll, 0, 0));
    }

    public void queueMove(float x, float y) {
        x /= host.getSurfaceWidth();
        y /= host.getSurfaceHeight();
        inputEvents.add(new InputEvent(InputEventType.Move, x, y));
    }

    public void queueSelect(float x, float y) {
        x /= host.getSurfaceWidth();
        y /= host.getSurfaceHeight();
        inputEvents.add(new InputEvent(InputEventType.Select, x, y));
    }

    enum InputEventType {Select, DeselectAll, Click, Move}

    class InputEvent {
        InputEventType type;
        float normX, normY;
        long timestamp;

        InputEvent(InputEventType type, float normX, float normY) {
            this.type = type;
            this.normX = normX;
            this.normY = normY;
            // Stamped when queued, not when dispatched.
            this.timestamp = System.currentTimeMillis();
        }
    }
}
