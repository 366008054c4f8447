package ru.elvetec.gamelib;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.BufferedReader;
import java.io.InputStreamReader;

/**
 * The start: runs the game in its host, Robolectric, and plays the touchscreen from standard
 * input, one command a line: tap X Y (fractions of the screen), swipe left|right|up|down, back,
 * wait MS, restart (the app is closed and started again, its stored settings kept). Prints the
 * class of the current screen each time it changes, the leaderboard's rows each time they arrive,
 * and the log lines of the leaderboard and the ads. Ends at the end of its input.
 */
@RunWith(RobolectricTestRunner.class)
public class GameStart {
    public static void main(String[] args) {
        Result result = new JUnitCore().run(GameStart.class);
        result.getFailures().forEach(f -> System.out.println(f.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    private GameHost host;
    private Object shown, rowsShown;
    private int logged;

    @Test
    public void play() throws Exception {
        host = new GameHost();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        String line;
        while ((line = in.readLine()) != null) {
            String[] w = line.trim().split("\\s+");
            switch (w[0]) {
                case "tap": host.tap(Float.parseFloat(w[1]), Float.parseFloat(w[2])); break;
                case "swipe": host.swipe(w[1].equals("left") ? -1 : w[1].equals("right") ? 1 : 0,
                        w[1].equals("up") ? -1 : w[1].equals("down") ? 1 : 0); break;
                case "back": host.back(); break;
                case "restart": host.controller.pause().stop().destroy(); host.server.stop(); host = new GameHost(); break;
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
