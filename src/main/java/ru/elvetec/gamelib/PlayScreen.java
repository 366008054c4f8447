package ru.elvetec.gamelib;

import java.util.ArrayList;

/**
 * The in-game screen: the level runs while it is current. It draws the buttons that the game
 * hands in through GameActivity.addButtonToPlayScreen; swipes go to the game's TouchControl, and
 * Back pauses.
 */
class PlayScreen extends TouchHandler {
    private final ScreenManager game;
    final ArrayList<Sprite> buttons = new ArrayList<>();

    PlayScreen(ScreenManager game) {
        this.game = game;
    }

    @Override
    void logScreenView() {
        GameApplication.getMainActivity().getMyAnalitics().logScreen("Play");
    }

    @Override
    void onSelect(float x, float y) {
    }

    @Override
    void onDeselectAll() {
    }

    @Override
    void onBack() {
        game.setNextScreen(game.pauseScreen);
    }

    @Override
    void onMove(float x, float y, long timestamp) {
    }

    @Override
    void onClick(float x, float y) {
    }

    @Override
    void onHide() {
    }

    @Override
    void layout() {
    }

    @Override
    void draw() {
        for (Sprite button : buttons) {
            button.update();
            button.register();
        }
    }

    @Override
    void onShow() {
    }
}
