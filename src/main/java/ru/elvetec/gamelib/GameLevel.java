/*
 * Holds one level's state: id, score, bonus count, frame counter, hero, and the win and game-over
 * flags. levelStep runs once per frame and steps the hero. After gameOverASD or winASD sets
 * isGameOver and loads a frame delay into gameOverCountdown, levelStep counts it down and calls
 * leaveLevel when it reaches zero. winASD also stores the best score, raises the unlocked level,
 * refreshes the next level's menu texture and asks the ad control to show an ad.
 */
package ru.elvetec.gamelib;

import android.util.Log;

public abstract class GameLevel {
    public final int levelId;
    public int levelScore = 0;
    public int gameOverFramesDelay = 60;
    public int winFramesDelay = 60;
    public int levelFrame = 0;
    public SceneObject gameHero;
    public int bonusesCount;
    public boolean isWin;
    public boolean isGameOver;
    /**
     * Frames left before leaveLevel. It is counted down only while isGameOver is set.
     */
    int gameOverCountdown;

    public GameLevel(int levelId) {
        this.levelId = levelId;
    }

    void leaveLevel() {
        GameApplication.getMainActivity().showLevelEnd();
    }

    public void gameOverASD() {
        this.isGameOver = true;
        Log.e("", "gameOver");
        gameOverCountdown = gameOverFramesDelay;
    }

    /**
     * True only while the scene exists and its current screen is playScreen or adScreen.
     */
    public synchronized boolean isPlayInProgress() {
        return GameApplication.getMainActivity().getGlesView().renderer.screenManager != null
                && (GameApplication.getMainActivity().getGlesView().renderer.screenManager.currentScreen == GameApplication.getMainActivity().getGlesView().renderer.screenManager.playScreen || GameApplication.getMainActivity().getGlesView().renderer.screenManager.currentScreen == GameApplication.getMainActivity().getGlesView().renderer.screenManager.adScreen);
    }

    public boolean levelStep() {
        levelFrame++;
        // gameHero must be assigned before the first step.
        gameHero.step();

        if (isGameOver) {
            // leaveLevel fires once. With a delay of 60, the 60th step after game over brings the
            // count to 0, and later steps take it below zero.
            if (--gameOverCountdown == 0) {
                leaveLevel();
            }
        }
        return true;
    }

    public void winASD() {
        Log.e("", "win");
        this.isGameOver = true;
        this.isWin = true;
        // Score and bonus count are saved together and only on a strictly higher score, so a tie
        // keeps the stored bonus count.
        if (this.levelScore > SettingsStore.readInt("level_" + levelId, GameApplication.getContext())) {
            SettingsStore.saveInt("bonusesCount_" + levelId, GameApplication.getContext(), this.bonusesCount);
            SettingsStore.saveInt("level_" + levelId, GameApplication.getContext(), this.levelScore);
        }
        if (this.levelId >= GameActivity.getLevelId()) {
            // The stored level id never goes down. Winning level 3 with 3 stored saves max(4, 3) =
            // 4, while 6 stored stays 6.
            SettingsStore.saveInt("levelId", GameApplication.getContext(), Math.max(this.levelId + 1, SettingsStore.readInt("levelId", GameApplication.getContext())));
        }
        GameApplication.getMainActivity().getGlesView().renderer.screenManager.gameMenu.resetLevelTexture(this.levelId + 1);
        GameApplication.getMainActivity().getAdControl().showAd();
        gameOverCountdown = winFramesDelay;
    }
}
