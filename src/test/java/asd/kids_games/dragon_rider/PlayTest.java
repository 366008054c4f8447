package asd.kids_games.dragon_rider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.util.SparseArray;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

import ru.elvetec.gamelib.GameHost;
import ru.elvetec.gamelib.SceneNode;

/**
 * Playing a level from the menu's Start: the level runs on the game's own timer, touch comes as
 * real swipes and taps on gameFrame. In the package of the game, whose level rules it watches.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayTest {
    private GameHost host;
    private Level level;

    /** The class name of the current screen (the screens are the engine's own). */
    private String screen() {
        Object s = host.screen();
        return s == null ? null : s.getClass().getSimpleName();
    }

    private Level.Girl girl() {
        return (Level.Girl) level.gameHero;
    }

    private SharedPreferences stored() {
        return host.activity.getSharedPreferences("settingsMessage", Context.MODE_PRIVATE);
    }

    /** Starts the game, taps Start on the menu and waits for the hero to run. */
    private void startLevel() {
        // The device's music volume, which the game reads at start (Robolectric's default is 0).
        AudioManager audio = RuntimeEnvironment.getApplication().getSystemService(AudioManager.class);
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC) / 2, 0);
        host = new GameHost();
        assertTrue(host.runUntil(() -> "GameMenu".equals(screen()), 30000));
        host.run(300);
        host.sounds().clearPlayed();
        host.tap(0.5f, 0.4f);
        assertTrue(host.runUntil(() -> "PlayScreen".equals(screen()), 2000));
        level = (Level) host.activity.getLevel();
        assertTrue(host.runUntil(() -> girl().girlAction == Level.GirlAction.Run && girl().y > 0.5f, 2000));
    }

    @Test
    public void startEntersPlayAndTheHeroFliesWithWingSound() {
        startLevel();
        assertTrue(level.isPlayInProgress());
        assertFalse(level.isGameOver);
        assertTrue(host.runUntil(() -> host.sounds().wasResourcePlayed(R.raw.dragonfly), 3000));
    }

    /** A swipe of a fifth of the screen is two swipe lengths across, one up. */
    @Test
    public void swipesChangeHeightAndLaneWithinOneEachWay() {
        startLevel();
        host.swipe(0, -1);
        assertEquals(1, girl().Z);
        host.swipe(0, -1);
        assertEquals(1, girl().Z);
        host.swipe(-1, 0);
        assertEquals(-1, girl().X);
        host.swipe(-1, 0);
        assertEquals(-1, girl().X);
        host.swipe(1, 0);
        assertEquals(1, girl().X);
        host.swipe(1, 0);
        assertEquals(1, girl().X);
        assertTrue(host.runUntil(() -> girl().z > 0.5f && girl().x > 0.5f, 2000));
    }

    /** Over every bridge (height 1), and a lane change after each shot, wins level 0. */
    @Test
    public void aRunOverTheBridgesDodgingEachShotWinsAndUnlocksTheNextLevel() {
        startLevel();
        host.swipe(0, -1);
        int side = -1;
        for (int i = 0; i < level.allPregradi.size() && !level.isGameOver; i++) {
            Level.Brige bridge = level.allPregradi.valueAt(i);
            assertTrue(host.runUntil(() -> bridge.shot != null || level.isGameOver, 15000));
            host.swipe(side, 0);
            side = -side;
        }
        assertTrue(host.runUntil(() -> level.isGameOver, 15000));
        assertTrue(level.isWin);
        assertTrue(host.sounds().wasResourcePlayed(R.raw.win));
        assertFalse(host.sounds().wasResourcePlayed(R.raw.step0));
        assertTrue(host.runUntil(() -> "AdScreen".equals(screen()), 3000));
        assertTrue(host.runUntil(() -> "GameMenu".equals(screen()), 3000));
        assertEquals(level.levelScore, stored().getInt("level_0", -1));
        assertEquals(level.bonusesCount, stored().getInt("bonusesCount_0", -1));
        assertEquals(1, stored().getInt("levelId", -1));
        assertTrue(host.runUntil(() -> host.activity.getLevel().levelId == 1, 3000));
    }

    /** Under a bridge (height -1) the hero passes outside its pillar's lane and fails in it. */
    @Test
    public void underABridgeOnlyOutsideThePillarsLanePasses() {
        startLevel();
        host.swipe(0, 1);
        assertEquals(-1, girl().Z);
        Level.Brige first = level.allPregradi.valueAt(0), second = level.allPregradi.valueAt(1);
        assertTrue(host.runUntil(() -> first.shot != null, 10000));
        toLane(first.x == 0 ? 1 : -first.x);
        assertTrue(host.runUntil(() -> girl().y > first.y + 1, 10000));
        assertFalse(level.isGameOver);
        toLane(second.x == 0 ? 1 : -second.x);
        assertTrue(host.runUntil(() -> second.shot != null, 10000));
        toLane(second.x);
        assertTrue(host.runUntil(() -> level.isGameOver, 10000));
        assertFalse(level.isWin);
        assertEquals(second.y, girl().y, 1f);
        assertTrue(host.sounds().wasResourcePlayed(R.raw.step0));
    }

    /** Moves the target lane one step a drag, a tenth of the screen across. */
    private void toLane(int lane) {
        for (int i = 0; i < 2 && girl().X < lane; i++) host.drag(0.5f, 0.5f, 0.6f, 0.5f);
        for (int i = 0; i < 2 && girl().X > lane; i++) host.drag(0.5f, 0.5f, 0.4f, 0.5f);
        assertEquals(lane, girl().X);
    }

    /** Without swipes the hero stays at height 0: hit, FAIL, the fall and its splash, nothing saved. */
    @Test
    public void aRunWithoutSwipesFailsSplashesIntoTheWaterAndStoresNothing() throws Exception {
        startLevel();
        assertTrue(host.runUntil(() -> level.isGameOver, 10000));
        assertFalse(level.isWin);
        assertTrue(host.sounds().wasResourcePlayed(R.raw.step0));
        assertTrue(host.runUntil(() -> "AdScreen".equals(screen()), 3000));
        assertTrue(host.runUntil(() -> "GameMenu".equals(screen()), 3000));
        assertTrue(girl().z < -1);
        assertTrue(waterDropsShown());
        assertFalse(host.sounds().wasResourcePlayed(R.raw.win));
        assertFalse(stored().contains("level_0"));
        assertFalse(stored().contains("bonusesCount_0"));
        assertFalse(stored().contains("levelId"));
    }

    /** Whether the splash (GameRenderer.addWaterDrops) has put drops on the water under the hero. */
    private boolean waterDropsShown() throws Exception {
        Field decor = GameRenderer.class.getDeclaredField("decorRenderer");
        decor.setAccessible(true);
        SparseArray<SceneNode> water = ((GameRenderer.DecorRenderer) decor.get(host.renderer.drawer)).groundSM.noTransparent;
        for (int i = 0; i < water.size(); i++) {
            if (water.valueAt(i).getExtra(SceneNode.NodeProgram.WaperDrops) != null) return true;
        }
        return false;
    }

    @Test
    public void aResumeDuringPlayPausesAndPlayContinuesTheSameLevel() {
        startLevel();
        host.controller.pause().resume();
        assertTrue(host.runUntil(() -> "PauseScreen".equals(screen()), 2000));
        host.run(100);
        float y = girl().y;
        host.run(300);
        assertEquals(y, girl().y, 0f);
        host.tap(0.35f, 0.5f);
        assertTrue(host.runUntil(() -> "PlayScreen".equals(screen()), 2000));
        assertSame(level, host.activity.getLevel());
        assertTrue(host.runUntil(() -> girl().y > y + 1, 2000));
    }
}
