/*
 * Checks under Robolectric that ending a level from the menu shows the ready interstitial once,
 * and that a second level end straight after adds no further show while the ad stays ready. Shows
 * are counted from log lines.
 */
package ru.elvetec.gamelib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class AdsTest {
    private static long shows() {
        // Counts the log lines with the tag MobileAds that read exactly "interstitial shown".
        return ShadowLog.getLogsForTag("MobileAds").stream().filter(l -> l.msg.equals("interstitial shown")).count();
    }

    private static void endLevel(GameHost host) {
        assertTrue(host.runUntil(() -> host.screen() == host.screenManager().gameMenu, 30000));
        host.tap(0.5f, 0.4f);
        assertTrue(host.runUntil(() -> host.screen() == host.screenManager().playScreen, 5000));
        // gameOverASD ends the level at once, so the run passes through the level-end screen and
        // back to the menu.
        host.activity.getLevel().gameOverASD();
        assertTrue(host.runUntil(() -> host.screen() == host.screenManager().adScreen, 10000));
        assertTrue(host.runUntil(() -> host.screen() == host.screenManager().gameMenu, 10000));
    }

    @Test
    public void levelEndShowsTheReadyAdOncePerDelayAndItLoadsAgain() {
        GameHost host = new GameHost();
        Ad admob = ((GameActivity) host.activity).getAdControl().ads.get(0);
        assertEquals("ADMOB", admob.adName);
        assertTrue(admob.isReady);

        endLevel(host);
        assertEquals(1, shows());
        // The ad is ready again after being shown.
        assertTrue(admob.isReady);

        endLevel(host);
        assertEquals(1, shows());
    }
}
