package ru.elvetec.gamelib;

/**
 * The level-end screen, entered when a level is left. It asks for feedback once, else shows an
 * interstitial when the ad controller allows one; it goes back to the menu at once when it shows
 * neither, else after a short while (resuming from the interstitial also goes to the menu).
 */
class AdScreen extends TouchHandler {
    private static final long SHOW_TIME_MS = 1000;
    private final ScreenManager game;
    private long shownTime;

    AdScreen(ScreenManager game) {
        this.game = game;
    }

    @Override
    void logScreenView() {
        GameApplication.getMainActivity().getMyAnalitics().logScreen("LevelEnd");
    }

    @Override
    void onSelect(float x, float y) {
    }

    @Override
    void onDeselectAll() {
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
    }

    @Override
    void onHide() {
    }

    @Override
    void layout() {
    }

    @Override
    void draw() {
        if (System.currentTimeMillis() - shownTime > SHOW_TIME_MS) game.setNextScreen(game.gameMenu);
    }

    @Override
    void onShow() {
        shownTime = System.currentTimeMillis();
        AdControl ads = GameApplication.getMainActivity().getAdControl();
        if (GameActivity.askFeedback()) return;
        if (ads.canShowAd()) ads.showAd();
        else game.setNextScreen(game.gameMenu);
    }
}
