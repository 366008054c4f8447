package ru.elvetec.gamelib;

import static org.robolectric.Shadows.shadowOf;

import android.media.AudioManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSoundPool;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.List;
import java.util.function.BooleanSupplier;

import gameserver.GameServerStub;

/**
 * Plays the parts of the device that Robolectric lacks: the GL thread (surface callbacks and
 * frames), the touchscreen (MotionEvents on the activity's gameFrame), the volume keys and the home
 * button. Before the game starts,
 * it runs the stand-in of the game's server on loopback and points the app's own settings file,
 * ad_settings.txt, at it, and the fixed servers' "server_ip" setting at this machine, so that no
 * fixed address is contacted.
 */
public class GameHost {
    public static final int WIDTH = 1280, HEIGHT = 720;
    public final ActivityController<asd.kids_games.dragon_rider.GameActivity> controller;
    public final asd.kids_games.dragon_rider.GameActivity activity;
    public final GameRenderer renderer;
    public final GameServerStub server;
    public final File served;

    public GameHost() {
        this("[interstitial]0\n");
    }

    /** settings: more lines of the served ad_settings.txt, e.g. "[exit]some.package\n". */
    public GameHost(String settings) {
        this(settings, false);
    }

    /**
     * ratesDown: the settings point the rates at a closed loopback port (a server that is down);
     * serve: files the stand-in serves from the start, beside ad_settings.txt.
     */
    public GameHost(String settings, boolean ratesDown, File... serve) {
        try {
            served = Files.createTempDirectory("served").toFile();
            for (File f : serve) Files.copy(f.toPath(), new File(served, f.getName()).toPath());
            server = new GameServerStub(0, 0, served);
            server.start();
            String servers = "[javaServer]127.0.0.1:" + (ratesDown ? closedPort() : server.getRatesPort()) + "\n[fileServer]http://127.0.0.1:" + server.getHttpPort() + "\n";
            Files.writeString(new File(served, "ad_settings.txt").toPath(), servers + settings);
            Files.writeString(new File(RuntimeEnvironment.getApplication().getFilesDir(), "ad_settings.txt").toPath(), servers);
            SettingsStore.saveString("server_ip", RuntimeEnvironment.getApplication(), "127.0.0.1");
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        controller = Robolectric.buildActivity(asd.kids_games.dragon_rider.GameActivity.class).setup();
        activity = controller.get();
        renderer = activity.getGlesView().renderer;
        renderer.onSurfaceCreated(null, null);
        renderer.onSurfaceChanged(null, WIDTH, HEIGHT);
        frame();
    }

    public void frame() {
        renderer.onDrawFrame(null);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Draws frames about every 30 ms for the given time. */
    public void run(long ms) {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) step();
    }

    /** Draws frames until the condition holds; false when it doesn't within the time. */
    public boolean runUntil(BooleanSupplier condition, long ms) {
        long end = System.currentTimeMillis() + ms;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) return false;
            step();
        }
        return true;
    }

    private void step() {
        frame();
        try {
            Thread.sleep(30);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    public TouchHandler screen() {
        return renderer.screenManager == null ? null : renderer.screenManager.currentScreen;
    }

    public ScreenManager screenManager() {
        return renderer.screenManager;
    }

    /** A tap at fractions of the screen. */
    public void tap(float fx, float fy) {
        touch(MotionEvent.ACTION_DOWN, fx * WIDTH, fy * HEIGHT);
        touch(MotionEvent.ACTION_UP, fx * WIDTH, fy * HEIGHT);
        frame();
    }

    /** A drag from one point to another, in fractions of the screen, in a few moves. */
    public void drag(float fx, float fy, float tx, float ty) {
        touch(MotionEvent.ACTION_DOWN, fx * WIDTH, fy * HEIGHT);
        frame();
        for (int i = 1; i <= 5; i++) {
            touch(MotionEvent.ACTION_MOVE, (fx + (tx - fx) * i / 5) * WIDTH, (fy + (ty - fy) * i / 5) * HEIGHT);
            frame();
        }
        touch(MotionEvent.ACTION_UP, tx * WIDTH, ty * HEIGHT);
        frame();
    }

    /** A swipe: dx and dy are -1, 0 or 1, a fifth of the screen each way. */
    public void swipe(int dx, int dy) {
        drag(0.5f, 0.5f, 0.5f + dx * 0.2f, 0.5f + dy * 0.2f);
    }

    public void back() {
        activity.onBackPressed();
        frame();
    }

    /** A hardware key's press (down, then up); a volume key's change is waited for, as the game applies it on its next step. */
    public void key(int code) {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
        runUntil(() -> ((GameActivity) activity).volumeKeyPressed == null, 1000);
    }

    /** The home button and the way back: the activity is paused and stopped, then started and resumed. */
    public void home() {
        controller.pause().stop().restart().resume();
        frame();
    }

    /** The music stream's volume, as "N/MAX". */
    public String volume() {
        AudioManager audio = activity.getSystemService(AudioManager.class);
        return audio.getStreamVolume(AudioManager.STREAM_MUSIC) + "/" + audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
    }

    private void touch(int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        activity.gameFrame.dispatchTouchEvent(event);
        event.recycle();
    }

    /** A drag at a finger's pace: ten moves spread over the given time, with frames between. */
    public void drag(float fx, float fy, float tx, float ty, long ms) {
        touch(MotionEvent.ACTION_DOWN, fx * WIDTH, fy * HEIGHT);
        for (int i = 1; i <= 10; i++) {
            run(ms / 10);
            touch(MotionEvent.ACTION_MOVE, (fx + (tx - fx) * i / 10) * WIDTH, (fy + (ty - fy) * i / 10) * HEIGHT);
        }
        touch(MotionEvent.ACTION_UP, tx * WIDTH, ty * HEIGHT);
        frame();
    }

    static int closedPort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            return socket.getLocalPort();
        }
    }

    /** The leaderboard rows the menu got from the server (GameMenu.levels), or null before any. */
    @SuppressWarnings("unchecked")
    public List<NetworkDownloader.RatesSocket.Rate> rates() {
        if (screenManager() == null) return null;
        try {
            Field levels = GameMenu.class.getDeclaredField("levels");
            levels.setAccessible(true);
            return (List<NetworkDownloader.RatesSocket.Rate>) levels.get(screenManager().gameMenu);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The game's sound pool as Robolectric records it (played resources, clearPlayed). */
    public ShadowSoundPool sounds() {
        return shadowOf(SoundManager.getSoundEngine().getSoundPool());
    }
}
