/*
 * Drives the menu dialogs under Robolectric. The settings volume bar sets the music stream to its
 * end values. On the exit screen, Back within a second finishes the activity and Back after a
 * second returns to the menu. From stored level 5, the feedback screen appears after a failed run
 * only the first time and opens the store page. A volume-up key raises the music volume by one
 * tenth of its maximum.
 */
package ru.elvetec.gamelib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.view.KeyEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DialogsTest {
    private static GameHost startedOnMenu() {
        GameHost host = new GameHost();
        // One frame is drawn before waiting for the menu.
        host.frame();
        assertTrue(host.runUntil(() -> host.screen() == host.screenManager().gameMenu, 30000));
        return host;
    }

    private static AudioManager audio() {
        return (AudioManager) GameApplication.getContext().getSystemService(Context.AUDIO_SERVICE);
    }

    private static int musicVolume() {
        return audio().getStreamVolume(AudioManager.STREAM_MUSIC);
    }

    /** Start on the menu, then a run with no swipes, which fails at the first bridge; ends after the level-end screen. */
    private static void failARun(GameHost host) {
        host.tap(0.5f, 0.4f);
        // A run with no swipes fails at the first bridge and reaches the level-end screen, which
        // the second wait then leaves.
        assertTrue(host.runUntil(() -> host.screen() == host.screenManager().adScreen, 20000));
        assertTrue(host.runUntil(() -> host.screen() != host.screenManager().adScreen, 5000));
    }

    @Test
    public void volumeBarEndsSetTheMusicVolumeToItsMinimumAndMaximum() {
        GameHost host = startedOnMenu();
        // A tap near the top-left corner opens the settings screen.
        host.tap(0.06f, 0.1f);
        assertTrue(host.runUntil(() -> host.screen() == host.screenManager().settingsScreen, 2000));
        // The bar spans x 0.4875..0.7125 at y 0.22 on a landscape surface.
        host.tap(0.72f, 0.22f);
        assertEquals(audio().getStreamMaxVolume(AudioManager.STREAM_MUSIC), musicVolume());
        // Dragging to x 0.48, left of the bar's start, sets the volume to 0; the tap at 0.72
        // before it, past the right end, set the maximum.
        host.drag(0.6f, 0.22f, 0.48f, 0.22f);
        assertEquals(0, musicVolume());
        host.back();
        assertSame(host.screenManager().gameMenu, host.screen());
    }

    @Test
    public void exitFinishesTheActivityAndBackAfterASecondReturnsToTheMenu() {
        GameHost host = startedOnMenu();
        host.back();
        assertSame(host.screenManager().exitScreen, host.screen());
        // Running 1.1 seconds puts the next Back past the one-second window, so it returns to the
        // menu instead of finishing.
        host.run(1100);
        // Without a promoted app nothing of the banner is queued, so each frame draws its whole batch.
        assertEquals(0, host.renderer.glLayer.batch.nodes.size());
        host.back();
        assertSame(host.screenManager().gameMenu, host.screen());
        host.back();
        // A tap at x 0.4 on the exit screen finishes the activity.
        host.tap(0.4f, 0.5f);
        assertTrue(host.activity.isFinishing());
    }

    @Test
    public void startOnTheExitScreenReturnsToTheMenuAndBackWithinASecondFinishes() {
        GameHost host = startedOnMenu();
        host.back();
        // A tap at x 0.6 on the exit screen goes back to the menu without finishing.
        host.tap(0.6f, 0.5f);
        assertSame(host.screenManager().gameMenu, host.screen());
        assertFalse(host.activity.isFinishing());
        host.back();
        assertSame(host.screenManager().exitScreen, host.screen());
        // The second Back comes within a second of the first, so the activity finishes.
        host.back();
        assertTrue(host.activity.isFinishing());
    }

    @Test
    public void fromLevelFiveTheFeedbackScreenShowsOnceAndYesOpensTheStorePage() {
        // Level 5 is stored before the game starts, so the first level end asks for feedback.
        SettingsStore.saveInt("levelId", RuntimeEnvironment.getApplication(), 5);
        GameHost host = startedOnMenu();
        failARun(host);
        assertSame(host.screenManager().feedbackScreen, host.screen());
        // A tap at (0.6, 0.85) answers yes, which starts a view intent for the store page whose id
        // query parameter is the game's package.
        host.tap(0.6f, 0.85f);
        Intent store = shadowOf(host.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("asd.kids_games.dragon_rider", store.getData().getQueryParameter("id"));
        assertTrue(host.runUntil(() -> host.screen() == host.screenManager().gameMenu, 1000));

        // A second failed run goes straight back to the menu, because the feedback screen is shown
        // only once.
        failARun(host);
        assertSame(host.screenManager().gameMenu, host.screen());
    }

    @Test
    public void aVolumeUpKeyRaisesTheMusicVolumeByOneStepOnTheNextGameStep() {
        GameHost host = startedOnMenu();
        int before = musicVolume();
        // The step uses integer division: a maximum of 15 would give a step of 1.
        int step = audio().getStreamMaxVolume(AudioManager.STREAM_MUSIC) / 10;
        assertTrue(host.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
        assertTrue(host.runUntil(() -> musicVolume() == before + step, 1000));
        // Another 100 ms with no further change shows that the key raised the volume only once.
        host.run(100);
        assertEquals(before + step, musicVolume());
    }
}
