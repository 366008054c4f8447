package ru.elvetec.gamelib;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.AudioManager;
import android.view.KeyEvent;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;

/**
 * The start: runs the game in its host, Robolectric, and plays the touchscreen from standard
 * input, one command a line: tap X Y (fractions of the screen), swipe left|right|up|down, back,
 * wait MS, key up|down (a volume key), home (the app is left and come back to), restart (the app
 * is closed and started again, its stored settings kept). Prints the class of the current screen
 * each time it changes, the music volume each time it changes, the leaderboard's rows each time
 * they arrive, each activity the game opens, and the log lines of the leaderboard and the ads.
 * Ends at the end of its input. Its argument, a folder, is served too, and the lines of its
 * ad_settings.txt join the served settings.
 */
@RunWith(RobolectricTestRunner.class)
public class GameStart {
    public static void main(String[] args) {
        if (args.length > 0) System.setProperty("start.folder", args[0]); // the test runs in Robolectric's class loader
        Result result = new JUnitCore().run(GameStart.class);
        result.getFailures().forEach(f -> System.out.println(f.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    private GameHost host;
    private Object shown, rowsShown, volumeShown;
    private String settings = "[interstitial]0\n";
    private File[] serve = {};
    private int logged;

    @Test
    public void play() throws Exception {
        if (System.getProperty("start.folder") != null) {
            File folder = new File(System.getProperty("start.folder"));
            serve = folder.listFiles(File::isFile);
            File more = new File(folder, "ad_settings.txt");
            if (more.isFile()) settings = Files.readString(more.toPath()) + "\n" + settings;
        }
        // The device's music volume starts midway, as a phone's does; Robolectric's starts at 0.
        AudioManager audio = RuntimeEnvironment.getApplication().getSystemService(AudioManager.class);
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC) / 2, 0);
        host = new GameHost(settings, false, serve);
        volumeShown = host.volume();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        String line;
        while ((line = in.readLine()) != null) {
            String[] w = line.trim().split("\\s+");
            switch (w[0]) {
                case "tap": host.tap(Float.parseFloat(w[1]), Float.parseFloat(w[2])); break;
                case "swipe": host.swipe(w[1].equals("left") ? -1 : w[1].equals("right") ? 1 : 0,
                        w[1].equals("up") ? -1 : w[1].equals("down") ? 1 : 0); break;
                case "back": host.back(); break;
                case "key": host.key(w[1].equals("up") ? KeyEvent.KEYCODE_VOLUME_UP : KeyEvent.KEYCODE_VOLUME_DOWN); break;
                case "home": host.home(); break;
                case "restart": host.controller.pause().stop().destroy(); host.server.stop(); host = new GameHost(settings, false, serve); break;
                case "wait": host.runUntil(() -> { report(); return false; }, Long.parseLong(w[1])); break;
                default: System.out.println("unknown command: " + line);
            }
            report();
        }
        if (host.activity.isFinishing()) System.out.println("activity finished");
    }

    private void report() {
        if (host.screen() != null && host.screen() != shown) {
            shown = host.screen();
            System.out.println("screen: " + shown.getClass().getSimpleName());
        }
        String volume = host.volume();
        if (!volume.equals(volumeShown)) {
            volumeShown = volume;
            System.out.println("Volume: " + volume);
        }
        for (Intent opened; (opened = shadowOf(host.activity).getNextStartedActivity()) != null; )
            System.out.println("Opens: " + opened.getAction() + " " + opened.getDataString());
        java.util.List<NetworkDownloader.RatesSocket.Rate> rows = host.rates();
        if (rows != null && rows != rowsShown) {
            rowsShown = rows;
            for (NetworkDownloader.RatesSocket.Rate r : rows) System.out.println("Rates: " + r.id + " " + r.name + " " + r.count);
        }
        java.util.List<ShadowLog.LogItem> logs = ShadowLog.getLogs();
        for (; logged < logs.size(); logged++) {
            ShadowLog.LogItem item = logs.get(logged);
            if (item.tag.equals("AD Control") || item.tag.equals("MobileAds") || item.tag.equals("Rates"))
                System.out.println(item.tag + ": " + item.msg);
        }
    }
}
