/*
 * Shows a full-screen loading background with a percentage label until the renderer's mesh loader
 * reports idle, then hands over to the game menu. draw lays the label out on its first call and
 * queues it every frame. Once loading is done, it requests the menu screen, releases the label
 * texture and clears the manager's reference to this screen. The label rebuilds its text texture
 * only when setProgress has produced different text.
 */
package ru.elvetec.gamelib;

import android.graphics.Color;
import android.util.Log;

class LoadingScreen extends TouchHandler {
    // Class to display load progress.
    ProgressLabel progressLabel;
    /**
     * Needed because ScreenManager starts with this screen as both current and pending, so
     * switchScreen never calls its layout and draw does it instead.
     */
    boolean laidOut;
    private ScreenManager manager;

    LoadingScreen(ScreenManager screenManager) {
        manager = screenManager;
        progressLabel = new ProgressLabel();
    }

    @Override
    void logScreenView() {
        Log.i("TMP", "nextFragment= " + "Loading");
        GameApplication.getMainActivity().getMyAnalitics().logScreen("Loading");
    }

    @Override
    void onSelect(float x, float y) {
    }

    @Override
    void onMove(float x, float y, long timeOffset) {
    }

    @Override
    void draw() {
        // Layout and texture are built only on the first call. layout then sets laidOut.
        if (!laidOut) {
            layout();
            progressLabel.updateTexture();
        }
        progressLabel.addToRenderList();
        // If all textures are loaded, end the loading screen.
        if (manager.host.meshLoader.isIdle()) {
            // Only records the menu as pending. The switch, including the onHide here, happens on
            // the manager's next switchScreen.
            manager.setNextScreen(manager.gameMenu);
            progressLabel.contentSprite.texture.release();
            manager.loadingScreen = null;
        }
    }

    @Override
    void onClick(float x, float y) {
    }

    @Override
    void layout() {
        progressLabel.updateLayout();
        laidOut = true;
    }

    @Override
    void onShow() {
    }

    @Override
    void onHide() {
        if (progressLabel.labelTexture != null) progressLabel.labelTexture.release();
        if (progressLabel.backSprite.texture != null) progressLabel.backSprite.texture.release();
    }

    @Override
    void onDeselectAll() {
    }

    @Override
    void onBack() {
    }

    /**
     * Keeps both the requested text and the text its texture shows. Comparing them on each draw
     * limits texture rebuilds to frames where setProgress changed the text.
     */
    class ProgressLabel extends UiElement {
        String shownText;
        TextureCache.CachedTexture labelTexture;
        String text;

        ProgressLabel() {
            super(LoadingScreen.this.manager.host, null);

            backSprite.texture = LoadingScreen.this.manager.host.textureCache.new ResourceTexture(R.drawable.loadingBackground);
            backSprite.color = normalColor = new float[]{1, 1, 1, 1};
            frameSprite = null;

            setProgress(0);
            centerX = 0.5f;
            centerY = 0.5f;
            width = 1f;
            height = 1f;
            sizeFactors[0] = sizeFactors[1] = 0.3f;
        }

        @Override
        void onTap() {
        }

        @Override
        void addToRenderList() {
            if (!text.equals(shownText)) {
                updateTexture();
            }
            super.addToRenderList();
        }

        void updateTexture() {
            if (labelTexture != null) {
                labelTexture.release();
            }
            float[] width = new float[1];
            labelTexture = LoadingScreen.this.manager.host.textureCache.new StringTexture(text, LoadingScreen.this.manager.host.fontSize, Color.WHITE, width, LoadingScreen.this.manager.host.fontSize);
            // The one-element array receives the rendered width, stored as textureSize before
            // updateLayout resizes the label.
            textureSize = width[0];
            contentSprite.texture = labelTexture;
            shownText = text;
            // Relayout is needed because a different text width changes textureSize.
            updateLayout();
        }

        void setProgress(float progress) {
            // Progress is a 0 to 1 fraction truncated to whole percent, so 0.456 gives 45%. Only
            // the text is stored here; the texture catches up on the next addToRenderList.
            text = GameApplication.getContext().getString(R.string.loading) + " " + (int) (progress * 100) + "%";
        }
    }
}
