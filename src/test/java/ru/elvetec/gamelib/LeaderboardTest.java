/*
 * Each test builds a GameHost, which starts the test server and the activity, then runs frames
 * until the rows of the leaderboard or a log line appear. Scores are written into SettingsStore
 * before the host starts, and other players' rows are sent straight to the server by seed. What
 * was drawn is read back from ShadowLog's "Loading" lines, through the drawn helpers. Keys are
 * pressed by tapping the screen positions that type works out from KEYS.
 */
package ru.elvetec.gamelib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;

/**
 * The leaderboard, the login keyboard and the ad settings, against the stand-in of the game's
 * server. "Drawn" means a frame uploaded the texture (the "Loading" log of TextureCache).
 */
@RunWith(RobolectricTestRunner.class)
public class LeaderboardTest {
    /**
     * Appended to each request that seed sends, after the score.
     */
    private static final String END = "|?!|!|!?|";
    /** The on-screen keyboard's rows, top down: O is Ok, U is shift, B is backspace. */
    private static final String[] KEYS = {"!@^._,O", "UzxcvbnmB", "asdfghjkl", "qwertyuiop", "1234567890"};

    /**
     * The device's total is 50 + 70 = 120. The expected list ranks it third, after Bob's 500 and
     * before Cid's 60, with an empty login. It then repeats that row at the end.
     */
    @Test
    public void enteringTheMenuSendsTheTotalAndShowsTheRanking() {
        storeScores(50, 70);
        // The host is built before seeding, because seed needs host.server to be running.
        GameHost host = new GameHost();
        seed(host, "d1", "Ann", 900);
        seed(host, "d2", "Bob", 500);
        seed(host, "d3", "Cid", 60);
        // The third-place icon's upload is waited for, so the rows have been drawn and not only
        // received.
        assertTrue(host.runUntil(() -> host.rates() != null && drawn(R.drawable.thirdPlace), 15000));
        assertEquals("1 Ann 900, 2 Bob 500, 3  120, 4 Cid 60, 3  120", text(host.rates()));
        assertTrue(drawn("Ann") && drawn("Bob") && drawn("900") && drawn("500"));
        assertTrue(drawn(R.drawable.firstPlace) && drawn(R.drawable.secondPlace));
        // the settings file's server comes before the fixed ones, and is the only one tried
        assertTrue(ShadowLog.getLogs().stream().filter(i -> i.msg.startsWith("GameRatesDawnloader started "))
                .allMatch(i -> i.msg.equals("GameRatesDawnloader started 127.0.0.1")));
    }

    @Test
    public void aLoginTypedOnTheKeyboardIsStoredAndSentWithTheNextRequest() {
        // A single stored level, so the total sent is 40.
        storeScores(40);
        GameHost host = new GameHost();
        assertTrue(host.runUntil(() -> drawn("Back"), 15000));
        host.tap(0.5f, 0.96f); // the panel's tab, peeking at the bottom, slides it in
        frames(host, 12);
        host.tap(0.6f, 0.6f); // the login field opens the keyboard
        type(host, "kixBUde"); // first letter capital, x deleted, shift gives one capital
        // The field's text texture carries a cursor mark after the text.
        assertTrue(drawn("KiDe|"));
        type(host, "O");
        assertEquals("KiDe", GameActivity.getLogin());
        host.tap(0.5f, 0.535f); // the tab slides the panel out: its field can't be pressed
        frames(host, 12);
        host.tap(0.6f, 0.6f);
        type(host, "z");
        assertEquals("KiDe", GameActivity.getLogin());

        // The first activity is destroyed, and the next host starts a new one with the same stored
        // login.
        host.controller.pause().stop().destroy();
        GameHost next = new GameHost();
        assertTrue(next.runUntil(() -> next.rates() != null, 15000));
        // The only row is this device's, under the typed login, followed by the repeat of its own
        // row.
        assertEquals("1 KiDe 40, 1 KiDe 40", text(next.rates()));
    }

    /**
     * Nothing is stored with storeScores here, so only the login is checked.
     */
    @Test
    public void theLoginKeepsSixteenCharactersAndKeysTypeAtTheCursor() {
        GameHost host = new GameHost();
        assertTrue(host.runUntil(() -> drawn("Back"), 15000));
        host.tap(0.5f, 0.96f);
        frames(host, 12);
        host.tap(0.6f, 0.6f);
        // The typed letters give "Qwertyuiopasdfgh", 16 characters, and the final j is dropped.
        type(host, "qwertyuiopasdfghj"); // the 17th key is refused
        assertEquals("Qwertyuiopasdfgh", GameActivity.getLogin());
        // Backspace at the end leaves "Qwertyuiopasdfg", 15 characters.
        type(host, "B");
        host.tap(0.505f, 0.6f); // pressing the field's left end puts the cursor before the text
        type(host, "z");
        // z goes in at the start and makes 16 characters.
        assertEquals("zQwertyuiopasdfg", GameActivity.getLogin());
        // The first backspace removes that z.
        type(host, "BB"); // the second backspace, at the start, deletes nothing
        assertEquals("Qwertyuiopasdfg", GameActivity.getLogin());
    }

    @Test
    public void theExitLineMakesTheExitScreenShowTheDownloadedBanner() throws Exception {
        // The file name is the [exit] package plus ".jpg", which is the file the app is expected
        // to download into its files folder.
        File jpg = new File(Files.createTempDirectory("promo").toFile(), "com.example.promo.jpg");
        ImageIO.write(new BufferedImage(64, 32, BufferedImage.TYPE_INT_RGB), "jpg", jpg);
        // The [interstitial] lines give 3, then 0 for com.other.app, then 5 for this app's
        // package. The [exit] line names the promo. The jpg is served beside ad_settings.txt.
        GameHost host = new GameHost("[interstitial]3\n=com.other.app[interstitial]0\n=asd.kids_games.dragon_rider[interstitial]5\n[exit]com.example.promo\n", false, jpg);
        AdControl ads = ((GameActivity) host.activity).getAdControl();
        // The promo's image must be loaded before back is pressed, otherwise the exit screen would
        // have no banner to draw.
        assertTrue(host.runUntil(() -> host.screenManager() != null && host.screen() == host.screenManager().gameMenu && ads.promo.image != null, 15000));
        assertEquals(List.of(3, 5), ads.adOrder); // a line for another package is skipped
        assertTrue(new File(host.activity.getFilesDir(), "com.example.promo.jpg").isFile());
        host.back();
        assertSame(host.screenManager().exitScreen, host.screen());
        // One more frame uploads the exit screen's textures.
        host.frame();
        assertTrue(drawnBitmap() && drawn("Try this game") && drawn("Ad"));
    }

    @Test
    public void aServerThatIsDownLeavesTheMenuWithoutAPanel() {
        // An empty settings string and a closed rates port: the only javaServer line points at a
        // port that refuses connections.
        GameHost host = new GameHost("", true);
        assertTrue(host.runUntil(() -> host.screenManager() != null && host.screen() == host.screenManager().gameMenu
                && logged("Network_Log", "Can't create connection"), 15000));
        // Frames keep running for a while after the failure, so that a panel that shows up late
        // would still be caught.
        host.run(300);
        assertNull(host.rates());
        assertTrue(!drawn("Back"));
        host.back();
        assertSame(host.screenManager().exitScreen, host.screen());
    }

    @Test
    public void aServerThatIsDownIsPassedOverForTheNextOne() throws Exception {
        storeScores(30);
        // The settings add a second javaServer line at a closed port, beside the working one that
        // GameHost writes.
        GameHost host = new GameHost("[javaServer]127.0.0.1:" + GameHost.closedPort() + "\n");
        assertTrue(host.runUntil(() -> host.rates() != null, 15000));
        assertTrue(logged("Network_Log", "Can't create connection"));
        // Only this device's total of 30 comes back, ranked first and then repeated.
        assertEquals("1  30, 1  30", text(host.rates()));
    }

    /**
     * levelId holds the number of levels played, and level_i holds each level's score. For
     * example, (50, 70) stores levelId 2, level_0 50 and level_1 70.
     */
    private static void storeScores(int... scores) {
        Context context = RuntimeEnvironment.getApplication();
        SettingsStore.saveInt("levelId", context, scores.length);
        for (int i = 0; i < scores.length; i++) SettingsStore.saveInt("level_" + i, context, scores[i]);
    }

    /** Another player's request, straight to the stand-in. */
    private static void seed(GameHost host, String device, String login, int score) {
        // The request's fields are the kind, device, login, package and score, separated by "|". A
        // null answer fails the test.
        assertNotNull(host.server.answer("game_rate|" + device + "|" + login + "|asd.kids_games.dragon_rider|" + score + END));
    }

    private static void frames(GameHost host, int n) {
        for (int i = 0; i < n; i++) host.frame();
    }

    /**
     * A key's tap falls at its column's centre, (column + 0.5) / row length, and at 1 - 0.035 -
     * 0.07 * row in height. For example, O gives x = 6.5 / 7 ≈ 0.93 and y = 0.965, and q gives x =
     * 0.05 and y = 0.755. A character found in no row taps nothing.
     */
    private static void type(GameHost host, String keys) {
        for (char key : keys.toCharArray()) {
            for (int row = 0; row < KEYS.length; row++) {
                int column = KEYS[row].indexOf(key);
                if (column >= 0) host.tap((column + 0.5f) / KEYS[row].length(), 1 - 0.035f - 0.07f * row);
            }
        }
    }

    private static String text(List<NetworkDownloader.RatesSocket.Rate> rows) {
        return rows.stream().map(r -> r.id + " " + r.name + " " + r.count).collect(Collectors.joining(", "));
    }

    /**
     * The whole log since the test began is searched, so a line logged at any earlier point
     * counts.
     */
    private static boolean logged(String tag, String message) {
        return ShadowLog.getLogs().stream().anyMatch(i -> i.tag.equals(tag) && i.msg.equals(message));
    }

    private static boolean drawn(String text) {
        return logged("Loading", "loading texture from String " + text);
    }

    private static boolean drawn(int resource) {
        return logged("Loading", "loading texture:" + resource);
    }

    private static boolean drawnBitmap() {
        return logged("Loading", "loading texture from Bitmap");
    }
}
