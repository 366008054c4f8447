/*
 * A pause menu with two tinted buttons side by side at mid-height: the left one leads to the play
 * screen and the right one to the game menu, and Back also goes to the menu. On touch down, the
 * button under the finger is marked pressed and the other is released. A click runs onTap on every
 * button that contains the point and then clears all presses. layout and draw forward each
 * button's layout update and render-list step, and each button builds its label texture on its
 * first layout.
 */
package ru.elvetec.gamelib;

import android.graphics.Color;

import java.util.ArrayList;

/**
 * Shown when the game resumes or the surface changes during play; the level stands still. One
 * button goes back to play, one to the menu; Back goes to the menu.
 */
class PauseScreen extends TouchHandler {
    private final ScreenManager game;
    private final ArrayList<UiElement> buttons = new ArrayList<>();
    private final float[] tintColor = new float[]{0, 1, 0, 0.5f};

    PauseScreen(ScreenManager game) {
        this.game = game;
        // Start is centred at x 0.35 and Back at x 0.65, both at y 0.5, so a tap at (0.35, 0.5)
        // lands on Start.
        buttons.add(new PauseButton(R.string.start, 0.5f - 0.15f, game.playScreen));
        buttons.add(new PauseButton(R.string.back, 0.5f + 0.15f, game.gameMenu));
    }

    @Override
    void logScreenView() {
        GameApplication.getMainActivity().getMyAnalitics().logScreen("Pause");
    }

    @Override
    void onSelect(float x, float y) {
        for (UiElement b : buttons) {
            // Each button's pressed flag is set from the hit test, so moving off a button releases
            // it.
            b.setPressed(b.contains(x, y));
        }
    }

    @Override
    void onDeselectAll() {
        for (UiElement b : buttons) {
            b.setPressed(false);
        }
    }

    @Override
    void onBack() {
        game.setNextScreen(game.gameMenu);
    }

    @Override
    void onMove(float x, float y, long timestamp) {
    }

    @Override
    void onClick(float x, float y) {
        for (UiElement b : buttons) {
            if (b.contains(x, y)) b.onTap();
        }
        // Presses are cleared whether or not a button was hit.
        onDeselectAll();
    }

    @Override
    void onHide() {
    }

    @Override
    void layout() {
        for (UiElement b : buttons) {
            b.updateLayout();
        }
    }

    @Override
    void draw() {
        for (UiElement b : buttons) {
            b.addToRenderList();
        }
    }

    @Override
    void onShow() {
    }

    private class PauseButton extends UiElement {
        private final int label;
        private final TouchHandler target;

        private PauseButton(int label, float x, TouchHandler target) {
            super(game.host, null);
            this.label = label;
            this.target = target;
            centerX = x;
            centerY = 0.5f;
            width = 0.25f;
            height = 0.2f;
            backSprite.texture = game.host.tertiaryLayer;
            frameSprite.texture = game.host.quaternaryLayer;
            // Both buttons hold the same tintColor array, half-transparent green, as background
            // colour and as normal colour.
            backSprite.color = normalColor = tintColor;
        }

        @Override
        void onTap() {
            game.setNextScreen(target);
        }

        @Override
        void updateLayout() {
            // The label texture is built only once, on the first layout, and later layouts reuse
            // it; the size StringTexture writes into tSize is kept as textureSize.
            if (contentSprite.texture == null) {
                float[] tSize = new float[1];
                contentSprite.texture = game.host.textureCache.new StringTexture(GameApplication.getContext().getString(label), game.host.fontSize * 2, Color.WHITE, tSize, game.host.fontSize * 2);
                textureSize = tSize[0];
            }
            super.updateLayout();
        }
    }
}
