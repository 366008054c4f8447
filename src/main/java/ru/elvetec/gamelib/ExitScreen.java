/*
 * Builds the exit screen. It has an exit button, a start button that returns to the game menu, and
 * an optional promo group. The promo group is a banner image, a title label, a badge label and a
 * tappable background that opens the promoted app's store page. The group appears only once the ad
 * control's promo is valid and its bitmap has become a texture. Until then every promo element
 * skips layout and drawing, and the two buttons sit at vertical centre 0.5. Positions and sizes
 * are fractions of the surface, and taps run the onTap of each element they hit.
 */
package ru.elvetec.gamelib;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

class ExitScreen extends TouchHandler {

    /**
     * Time of the last accepted store-page tap. It starts at 0, so the first tap always passes the
     * two-second debounce in rateApp.
     */
    private long lastRateClickTime;
    /**
     * Set by onShow and compared by onBack, so the one-second window counts from each showing of
     * the screen, not from construction.
     */
    private long shownTime;
    private ActionLabel actionLabel;
    private StartButton startButton;
    private ExitButton exitButton;
    private RatesBackground ratesBackground;
    private SubLabel subLabel;
    private ScreenManager gameManager;
    /**
     * Elements that get pressed-state and tap handling in onSelect, onClick and onDeselectAll. The
     * banner and rates background are left out, so neither is ever shown pressed, and onClick
     * checks the background's tap separately.
     */
    private ArrayList<UiElement> buttons = new ArrayList<UiElement>();
    private AdBanner adBanner;
    /**
     * Shared as the start button's normal colour and its back-sprite colour, so changing an entry
     * here changes both.
     */
    private float[] tintColor = new float[]{0, 1, 0, 0.5f};

    ExitScreen(ScreenManager gameManager) {
        this.gameManager = gameManager;

        actionLabel = new ActionLabel();
        adBanner = new AdBanner();
        ratesBackground = new RatesBackground();

        // The add order sets the order in which onClick runs taps when hit areas overlap.
        buttons.add(actionLabel);

        exitButton = new ExitButton();
        buttons.add(exitButton);

        startButton = new StartButton();
        buttons.add(startButton);

        subLabel = new SubLabel();
        buttons.add(subLabel);
    }

    /**
     * Opens the promoted app's store page and ignores taps less than 2000 ms after the last
     * accepted one. For example, a tap at 10000 ms followed by one at 11500 ms does nothing the
     * second time.
     */
    private void rateApp() {
        if(System.currentTimeMillis()-lastRateClickTime<2000){
            return;
        }
        try {
            // The timestamp is taken before the launch attempt, so a failed launch still blocks
            // retries for two seconds.
            lastRateClickTime =System.currentTimeMillis();
            GameApplication.getMainActivity().getMyAnalitics().logEvent("ExitApp", "My Ad click. "+GameApplication.getMainActivity().getAdControl().promo.appName);
            Context context = GameApplication.getMainActivity();
            String promoPackage = GameApplication.getMainActivity().getAdControl().promo.appName;
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + promoPackage));
            boolean market_intent_found = false;
            PackageManager pack = context.getPackageManager();
            // Lists the activities able to handle the market: link, so the store app can be
            // targeted directly.
            List<ResolveInfo> resInfos = pack.queryIntentActivities(intent, 0);
            for (ResolveInfo resInfo : resInfos) {
                String pName = resInfo.activityInfo.applicationInfo.packageName;
                // Only the store app's own activity is chosen. Setting an explicit component sends
                // the intent straight to it instead of letting the system pick a handler.
                if (pName.equals("com.android.vending")) {
                    ActivityInfo activity = resInfo.activityInfo;
                    ComponentName name = new ComponentName(activity.applicationInfo.packageName, activity.name);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.setComponent(name);
                    context.startActivity(intent);
                    market_intent_found = true;
                    break;
                }
            }

            // If no store app handles the market: link, the https store page is opened by whatever
            // handles web links.
            if (!market_intent_found) {
                context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + promoPackage)));
            }
        } catch (Throwable error) {
            // Any Throwable from the lookup or the launches is reported to analytics instead of
            // propagating into input handling.
            GameApplication.getMainActivity().getMyAnalitics().sendError(error);
        }
    }

    /**
     * Finishes the main activity. Both the exit button and a quick back press end here.
     */
    private void exitGame() {
        GameApplication.getMainActivity().finish();
    }

    @Override
    void logScreenView() {
        Log.i("TMP", "nextFragment= " + "ExitApp");
        GameApplication.getMainActivity().getMyAnalitics().logScreen("ExitApp");
    }

    @Override
    void onSelect(float x, float y) {
        // Each element is pressed only if it contains the point, so moving a press onto another
        // element unpresses the first.
        for (UiElement item : buttons) {
            item.setPressed(item.contains(x, y));
        }
    }

    @Override
    void onMove(float x, float y, long timeOffset) {
    }

    @Override
    void draw() {
        // Queued before everything else. The banner has no call here because actionLabel and
        // subLabel each queue it themselves.
        ratesBackground.addToRenderList();
        actionLabel.addToRenderList();
        exitButton.addToRenderList();
        startButton.addToRenderList();
        subLabel.addToRenderList();
    }

    @Override
    void onClick(float x, float y) {
        for (UiElement item : buttons) {
            if (item.contains(x, y)) {
                item.onTap();
            }
        }
        // The background is not in buttons, so its hit test runs here, after the listed elements'
        // taps.
        if (ratesBackground.contains(x, y)) {
            ratesBackground.onTap();
        }
        // Clears pressed state after every click, whether or not anything was hit.
        onDeselectAll();
    }

    @Override
    void layout() {
        // Order matters. ratesBackground reads the banner's size and position and actionLabel's
        // lastHeight, so both must be laid out before it. subLabel also reads the banner.
        adBanner.updateLayout();
        actionLabel.updateLayout();
        ratesBackground.updateLayout();
        exitButton.updateLayout();
        startButton.updateLayout();
        subLabel.updateLayout();
    }

    @Override
    void onShow() {
        shownTime = System.currentTimeMillis();
    }

    @Override
    void onHide() {
    }

    @Override
    void onDeselectAll() {
        for (UiElement item : buttons) {
            item.setPressed(false);
        }
    }

    @Override
    void onBack() {
        // A second release within a second of showing the screen exits the game.
        if (System.currentTimeMillis() - shownTime < 1000) {
            exitGame();
        } else {
            gameManager.setNextScreen(gameManager.gameMenu);
        }
    }

    /**
     * Shows the promo bitmap. Every other promo element checks that its adTexture is non-null
     * before laying out or drawing, and the buttons check it to choose their vertical position.
     */
    private class AdBanner extends UiElement {

        TextureCache.CachedTexture adTexture;
        Bitmap adBitmap;

        private AdBanner() {
            super(ExitScreen.this.gameManager.host, null);
            backSprite = null;
            frameSprite = null;
            sizeFactors[0] = sizeFactors[1] = 1;
        }

        @Override
        void onTap() {
        }

        @Override
        void addToRenderList() {
            if (adTexture == null) return;
            super.addToRenderList();
        }

        @Override
        void updateLayout() {
            // While the promo is invalid nothing changes, so a texture from an earlier valid promo
            // stays in use.
            if (!GameApplication.getMainActivity().getAdControl().promo.isValid()) return;
            // Compares bitmap references, so a new texture is built only when the ad control hands
            // over a different bitmap object.
            if (adBitmap != GameApplication.getMainActivity().getAdControl().promo.image) {
                adBitmap = GameApplication.getMainActivity().getAdControl().promo.image;
                adTexture = ExitScreen.this.gameManager.host.textureCache.new BitmapTexture(adBitmap);
                contentSprite.texture = adTexture;
            }
            // With aspectX above 1 the banner is 0.3 by 0.4 at (0.5, 0.5). Otherwise it is 0.5 by
            // 0.25 at (0.5, 0.47).
            if (ExitScreen.this.gameManager.host.aspectX > 1) {
                centerX = 0.5f;
                centerY = 0.5f;
                width = 0.3f;
                height = 0.4f;
            } else {
                centerX = 0.5f;
                centerY = 0.47f;
                width = 0.5f;
                height = 0.25f;
            }
            super.updateLayout();
        }
    }

    /**
     * Background behind the promo group that opens the store page when tapped. It stays hidden and
     * ignores taps until the banner has a texture.
     */
    private class RatesBackground extends UiElement {

        RatesBackground() {
            super(ExitScreen.this.gameManager.host, null);
            backSprite.texture = null;
            backSprite.color = new float[]{1, 1, 1, 1};
            frameSprite = null;
            contentSprite = null;
        }

        @Override
        void onTap() {
            if (adBanner.adTexture == null) return;
            ExitScreen.this.rateApp();
        }

        @Override
        void addToRenderList() {
            if (adBanner.adTexture == null) return;
            super.addToRenderList();
        }

        @Override
        void updateLayout() {
            if (adBanner.adTexture == null) return;

            // The resource texture is created once, on the first layout with a banner, and capped
            // at the shorter surface side. For a 1080 by 1920 surface, maxSize is 1080.
            if (backSprite.texture == null) {
                float backgroundScale = 1.0f;
                int maxSize = (int) (Math.min(ExitScreen.this.gameManager.host.getSurfaceWidth(), ExitScreen.this.gameManager.host.getSurfaceHeight()) * backgroundScale);
                Log.d("TMP", "ratesfon maxSize=" + maxSize);
                backSprite.texture = gameManager.host.textureCache.new ResourceTexture(R.drawable.ratesBackground);
                ((TextureCache.ResourceTexture) backSprite.texture).maxSize = maxSize;
            }
            // Matches the banner's width. Vertically it spans from actionLabel's centre minus half
            // its lastHeight to the banner centre plus 0.6 of the banner height.
            width = ExitScreen.this.adBanner.width;

            // For example, with aspectX above 1 and an actionLabel lastHeight of 0.1, y1 is 0.2 -
            // 0.05 = 0.15 and y2 is 0.5 + 0.24 = 0.74. That gives height 0.59 and centerY 0.445.
            float y1 = (ExitScreen.this.actionLabel.centerY - ExitScreen.this.actionLabel.lastHeight * 0.5f);
            float y2 = ExitScreen.this.adBanner.centerY + ExitScreen.this.adBanner.height * 0.6f;
            height = y2 - y1;
            centerX = 0.5f;
            centerY = y1 + height / 2;
            Log.e("TMP", "x=" + centerX +
                    " y=" + centerY +
                    " sizeX=" + width +
                    " sizeY=" + height);
            super.updateLayout();
        }
    }

    /**
     * White promo title text. It queues the banner before itself, so the banner is drawn whenever
     * the title is.
     */
    private class ActionLabel extends UiElement {

        TextureCache.CachedTexture labelTexture;

        private ActionLabel() {
            super(ExitScreen.this.gameManager.host, null);
            backSprite = null;
            frameSprite = null;
            sizeFactors[0] = sizeFactors[1] = 1;
        }

        @Override
        void onTap() {
        }

        @Override
        void addToRenderList() {
            if (adBanner.adTexture == null) return;
            adBanner.addToRenderList();
            super.addToRenderList();
        }

        @Override
        void updateLayout() {
            if (adBanner.adTexture == null) return;

            if (labelTexture == null) {
                // StringTexture fills this one-element array with the rendered text width, which
                // becomes textureSize.
                float[] width = new float[1];
                labelTexture = gameManager.host.textureCache.new StringTexture(GameApplication.getContext().getString(R.string.adTitle), gameManager.host.fontSize, Color.WHITE, width, gameManager.host.fontSize);
                textureSize = width[0];
                contentSprite.texture = labelTexture;
            }

            // With aspectX above 1 the title is 0.25 by 0.1 at y 0.2. Otherwise it is 0.4 by 0.05
            // at y 0.3.
            if (ExitScreen.this.gameManager.host.aspectX > 1) {
                centerX = 0.5f;
                centerY = 0.2f;
                width = 0.25f;
                height = 0.1f;
            } else {
                centerX = 0.5f;
                centerY = 0.3f;
                width = 0.4f;
                height = 0.05f;
            }
            super.updateLayout();
        }
    }

    /**
     * Blue badge text placed over part of the banner. It also queues the banner, so with both
     * labels shown the banner is queued twice per frame.
     */
    private class SubLabel extends UiElement {

        TextureCache.CachedTexture labelTexture;

        private SubLabel() {
            super(ExitScreen.this.gameManager.host, null);
            backSprite = null;
            frameSprite = null;
            sizeFactors[0] = sizeFactors[1] = 1;
        }

        @Override
        void onTap() {
        }

        @Override
        void addToRenderList() {
            if (adBanner.adTexture == null) return;
            adBanner.addToRenderList();
            super.addToRenderList();
        }

        @Override
        void updateLayout() {
            if (adBanner.adTexture == null) return;
            if (labelTexture == null) {
                float[] width = new float[1];
                labelTexture = gameManager.host.textureCache.new StringTexture(GameApplication.getContext().getString(R.string.adBadge), gameManager.host.fontSize, Color.BLUE, width, gameManager.host.fontSize);
                textureSize = width[0];
                contentSprite.texture = labelTexture;
            }
            // Placed relative to the banner. With aspectX above 1 the banner is 0.3 by 0.4 at
            // (0.5, 0.5), which gives a centre of (0.395, 0.66) and a size of 0.06 by 0.08.
            centerX = adBanner.centerX - adBanner.width * 0.35f;
            centerY = adBanner.centerY + adBanner.height * 0.4f;
            width = adBanner.width * 0.2f;
            height = adBanner.height * 0.2f;
            super.updateLayout();
        }
    }

    /**
     * Returns to the game menu. It is laid out again on every draw, so its position tracks whether
     * the banner texture exists without waiting for layout().
     */
    private class StartButton extends UiElement {

        TextureCache.CachedTexture labelTexture;

        private StartButton() {
            super(ExitScreen.this.gameManager.host, null);
            backSprite.texture = gameManager.host.tertiaryLayer;
            frameSprite.texture = gameManager.host.quaternaryLayer;
            // The chained assignment gives the normal colour and the current back colour the same
            // tintColor array.
            backSprite.color = normalColor = tintColor;
        }

        @Override
        void onTap() {
            gameManager.setNextScreen(gameManager.gameMenu);
        }

        @Override
        void addToRenderList() {
            updateLayout();
            super.addToRenderList();
        }

        @Override
        void updateLayout() {
            if (labelTexture == null) {
                float[] width = new float[1];
                labelTexture = gameManager.host.textureCache.new StringTexture(GameApplication.getContext().getString(R.string.start), gameManager.host.fontSize * 2, Color.WHITE, width, gameManager.host.fontSize * 2);
                textureSize = width[0];
                contentSprite.texture = labelTexture;
            }

            // Sits right of centre with its left edge at 0.5: centerX is 0.6 for width 0.2 and
            // 0.75 for width 0.5, mirroring the exit button.
            if (ExitScreen.this.gameManager.host.aspectX > 1) {
                width = 0.2f;
                height = 0.2f;
                centerX = 0.5f + width / 2;
                centerY = 0.85f;
            } else {
                width = 0.5f;
                height = 0.1f;
                centerX = 0.5f + width / 2;
                centerY = 0.7f;
            }
            // Without a banner texture the promo group is hidden, so both buttons move to vertical
            // centre 0.5.
            if (ExitScreen.this.adBanner.adTexture == null) {
                centerY = 0.5f;
            }
            super.updateLayout();
        }
    }

    /**
     * Ends the app on tap. No tint is assigned, so it keeps the back colour UiElement gives it.
     */
    private class ExitButton extends UiElement {

        TextureCache.CachedTexture labelTexture;

        private ExitButton() {
            super(ExitScreen.this.gameManager.host, null);
            backSprite.texture = gameManager.host.tertiaryLayer;
            frameSprite.texture = gameManager.host.quaternaryLayer;
        }

        @Override
        void onTap() {
            ExitScreen.this.exitGame();
        }

        @Override
        void addToRenderList() {
            updateLayout();
            super.addToRenderList();
        }

        @Override
        void updateLayout() {
            if (labelTexture == null) {
                float[] width = new float[1];
                labelTexture = gameManager.host.textureCache.new StringTexture(GameApplication.getContext().getString(R.string.exit), gameManager.host.fontSize * 2, Color.WHITE, width, gameManager.host.fontSize * 2);
                textureSize = width[0];
                contentSprite.texture = labelTexture;
            }

            // Mirror of the start button with its right edge at 0.5: centerX is 0.4 for width 0.2
            // and 0.25 for width 0.5.
            if (ExitScreen.this.gameManager.host.aspectX > 1) {
                width = 0.2f;
                height = 0.2f;
                centerX = 0.5f - width / 2;
                centerY = 0.85f;
            } else {
                width = 0.5f;
                height = 0.1f;
                centerX = 0.5f - width / 2;
                centerY = 0.7f;
            }
            if (ExitScreen.this.adBanner.adTexture == null) {
                centerY = 0.5f;
            }
            super.updateLayout();
        }
    }
}
