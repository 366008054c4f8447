/*
 * The tests run the menu through GameHost. They check the loading screen's handover to the menu,
 * using the MeshLoader's sets and the progress label. They also check the settings icon and the
 * level strip's scrolling, which depends on the levels stored in SettingsStore before the host
 * starts. drawnTexts reads the text textures that a screen puts into the batch.
 */
package ru.elvetec.gamelib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.util.SparseArray;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class MenuTest {
    // Centres of the menu's controls on the 1280x720 surface, as fractions of it.
    static final float SETTINGS_X = 0.06f, SETTINGS_Y = 0.1f;
    static final float TOGGLE_X = 0.5f, TOGGLE_Y = 0.07f;
    /**
     * The strip's height is used only after the toggle has opened it.
     */
    static final float STRIP_Y = 0.085f;

    @Test
    public void loadingScreenGivesWayToTheMenuOnceEveryModelIsLoaded() {
        GameHost host = new GameHost();
        MeshLoader loader = host.renderer.meshLoader;
        // A model joins ready before it leaves pending, so reading pending first misses none.
        // After one frame only the first model, the UI quad, may have been uploaded and left both.
        Set<Model3D> models;
        // The sets are shared with the loader, so each one is copied under its own lock.
        synchronized (loader.pending) {
            models = new LinkedHashSet<>(loader.pending);
        }
        synchronized (loader.ready) {
            models.addAll(loader.ready);
        }
        // The plane is added by hand because it may already have left both sets.
        models.add(host.renderer.plane);
        // Every model the loader counts must be in the set, with none missing and none extra.
        assertEquals(loader.totalCount, models.size());
        LoadingScreen loadingScreen = host.screenManager().loadingScreen;
        // The progress label's background starts white, with all four channels at 1.
        assertArrayEquals(new float[]{1, 1, 1, 1}, loadingScreen.progressLabel.backSprite.color, 0);

        List<Integer> shown = new ArrayList<>();
        assertTrue(host.runUntil(() -> {
            if (host.screen() != loadingScreen) return true;
            String text = loadingScreen.progressLabel.text;
            // The number between the last space and the label's final character is taken as the
            // progress reading.
            shown.add(Integer.parseInt(text.substring(text.lastIndexOf(' ') + 1, text.length() - 1)));
            return false;
        }, 15000));
        assertTrue(host.screen() instanceof GameMenu);
        for (Model3D model : models) {
            assertTrue(model.getKey(), model.isLoaded);
            assertFalse(model.getKey(), model.meshes.isEmpty());
        }
        // The progress must never go down from one frame to the next.
        for (int i = 1; i < shown.size(); i++) assertTrue(shown.toString(), shown.get(i) >= shown.get(i - 1));
        // More than three distinct values, so the progress moves in steps and does not jump
        // straight to the end.
        assertTrue(shown.toString(), shown.stream().distinct().count() > 3);
    }

    @Test
    public void tapOnTheSettingsIconOpensTheSettingsScreen() {
        GameHost host = menu();
        host.tap(SETTINGS_X, SETTINGS_Y);
        assertTrue(host.runUntil(() -> host.screen() == host.screenManager().settingsScreen, 1000));
    }

    @Test
    public void levelStripScrollsOverPlayedLevelsAndStopsAtTheLastUnlockedOne() {
        Context context = RuntimeEnvironment.getApplication();
        SettingsStore.saveInt("level_0", context, 10);
        SettingsStore.saveInt("level_1", context, 20);
        SettingsStore.saveInt("levelId", context, 2);
        GameHost host = menu();
        GameActivity activity = host.activity;
        // With two levels played, the current level is index 2, the next one.
        assertEquals(2, activity.currentLevel);
        // With scores of 10 and 20 stored, the screen draws "30" at twice the renderer's font
        // size.
        assertTrue(drawnTexts(host).contains("30|" + host.renderer.fontSize * 2));

        host.tap(TOGGLE_X, TOGGLE_Y);
        // Time for the strip to open before the drag.
        host.run(600);
        // Dragging right by a tenth of the screen moves back to level 1.
        host.drag(0.5f, STRIP_Y, 0.6f, STRIP_Y, 500);
        assertTrue(host.runUntil(() -> activity.currentLevel == 1, 1000));
        // Dragging left well past the end stops at level 2, the highest that levelId 2 unlocks.
        host.drag(0.5f, STRIP_Y, 0.2f, STRIP_Y, 500);
        host.run(500);
        assertEquals(2, activity.currentLevel);
        assertEquals(2, activity.getLevel().levelId);
    }

    private static GameHost menu() {
        GameHost host = new GameHost();
        assertTrue(host.runUntil(() -> host.screen() instanceof GameMenu, 15000));
        return host;
    }

    /** The texts (text|size) of what the current screen puts in the draw list. */
    private static List<String> drawnTexts(GameHost host) {
        // An extra draw outside a frame fills the batch.
        host.screen().draw();
        SparseArray<SceneNode> nodes = host.renderer.glLayer.batch.nodes;
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < nodes.size(); i++) {
            if (nodes.valueAt(i).texture instanceof TextureCache.StringTexture) {
                TextureCache.StringTexture texture = (TextureCache.StringTexture) nodes.valueAt(i).texture;
                texts.add(texture.text + "|" + texture.fontSize);
            }
        }
        // The batch is cleared afterwards, so the nodes of this draw are not left in it.
        nodes.clear();
        return texts;
    }
}
