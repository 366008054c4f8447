/*
 * Shows a feedback prompt: a kitten image with two text captions over it and a pair of buttons
 * below it. One button returns to the game menu; the other opens the app's store page and then
 * returns. Touches are hit-tested in the same 0..1 screen units the elements are laid out in.
 * layout() must place the kitten before the captions, because the captions copy its position and
 * size. rateApp is shared by the kitten and the rate button, and it throttles itself.
 */
package ru.elvetec.gamelib;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.net.Uri;
import android.util.Log;

import java.util.ArrayList;

class FeedbackScreen extends TouchHandler {
    private ScreenManager game;
    /**
     * Holds only the two bottom buttons. onSelect, onClick and onDeselectAll loop over this list,
     * the kitten is tested separately, and the captions never receive touch.
     */
    private ArrayList<UiElement> buttons = new ArrayList<>();
    private KittenImage kittenButton;
    private DismissButton dismissButton;
    private LaterButton laterButton;
    private NoButton noButton;
    private YesButton yesButton;

    FeedbackScreen(ScreenManager game) {
            this.game = game;
        kittenButton = new KittenImage();
        dismissButton = new DismissButton();
        laterButton = new LaterButton();
        noButton = new NoButton();
        yesButton = new YesButton();
        buttons.add(noButton);
        buttons.add(yesButton);
    }

    /**
     * Time of the last store launch attempt. It starts at 0, so the first call always passes the
     * two-second check.
     */
    private long lastOpenTime;
    // Opens the app page in the Play Store app if it is installed, otherwise in the browser
    private void rateApp() {
        // Example: taps at 10000 ms and 11500 ms are 1500 ms apart, so the second one returns
        // here; a tap at 12100 ms goes through.
        if (System.currentTimeMillis() - lastOpenTime < 2000) return;
        try {
            // The stamp is set before launching, so a launch that fails still starts the
            // two-second wait.
            lastOpenTime = System.currentTimeMillis();
            GameApplication.getMainActivity().getMyAnalitics().logEvent("Feedback", "go to market");

            Context context = GameApplication.getMainActivity();
            String packageName = GameApplication.getContext().getPackageName();
            boolean marketFound = false;

            final Intent marketIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
            // Walks every activity that can handle the market URI and stops at the first one owned
            // by the Play Store package, so the store is launched at most once.
            for (ResolveInfo otherApp : context.getPackageManager().queryIntentActivities(marketIntent, 0)) {
                if (otherApp.activityInfo.applicationInfo.packageName.equals("com.android.vending")) {

                    final ActivityInfo otherAppActivity = otherApp.activityInfo;
                    final ComponentName componentName = new ComponentName(
                            otherAppActivity.applicationInfo.packageName,
                            otherAppActivity.name
                    );
                    marketIntent.addFlags(
                            Intent.FLAG_ACTIVITY_NEW_TASK |
                                    Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED |
                                    Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    // An explicit component makes Android open that store activity directly,
                    // without offering a chooser.
                    marketIntent.setComponent(componentName);
                    context.startActivity(marketIntent);
                    marketFound = true;
                    break;

                }
            }
            // Fallback when no Play Store activity matched: the same package id is opened as a web
            // page by whatever app handles https links.
            if (!marketFound) {
                final Intent webIntent = new Intent(Intent.ACTION_VIEW,
                        Uri.parse("https://play.google.com/store/apps/details?id=" + packageName));
                context.startActivity(webIntent);
            }
        } catch (Throwable t) {
            // Any failure, including no app able to open either link, is reported to analytics
            // instead of reaching the caller.
            GameApplication.getMainActivity().getMyAnalitics().sendError(t);
        }
    }

    @Override
    void logScreenView() {
        Log.i("TMP", "nextFragment= AskFeedback");
        GameApplication.getMainActivity().getMyAnalitics().logScreen("AskFeedback");
    }

    @Override
    void onSelect(float xx, float yy) {
        // Highlights whichever bottom button lies under the finger and unhighlights the other. xx
        // and yy must be in the same 0..1 units as centerX and centerY.
        for (UiElement b : buttons) {
            b.setPressed(b.contains(xx, yy));
        }
    }

    @Override
    void onMove(float xx, float yy, long l) {

    }

    @Override
    void draw() {

        kittenButton.addToRenderList();
        dismissButton.addToRenderList();
        laterButton.addToRenderList();
        noButton.addToRenderList();
        yesButton.addToRenderList();
    }

    @Override
    void onClick(float xx, float yy) {
        // The two buttons' boxes meet at x = 0.5, and contains uses strict <. A tap exactly on
        // that edge therefore reaches neither button, and any other tap reaches at most one.
        for (UiElement b : buttons) {
            if (b.contains(xx, yy)) {
                b.onTap();
            }
        }
        if (kittenButton.contains(xx, yy)) kittenButton.onTap();
        this.onDeselectAll();
    }

    @Override
    void layout() {
        // The kitten goes first because the captions' updateLayout copies its current center,
        // width and height.
        kittenButton.updateLayout();
        dismissButton.updateLayout();
        laterButton.updateLayout();
        noButton.updateLayout();
        yesButton.updateLayout();
    }

    @Override
    void onShow() {

    }

    @Override
    void onHide() {

    }

    @Override
    void onDeselectAll() {
        for (UiElement e : buttons) {
            e.setPressed(false);
        }
    }

    @Override
    void onBack() {
        game.setNextScreen(game.gameMenu);
    }

    private class NoButton extends UiElement {
        TextureCache.CachedTexture label;

        private NoButton() {
            super(game.host, null);
            backSprite.texture = game.host.tertiaryLayer;
            this.frameSprite.texture = game.host.quaternaryLayer;
        }

        @Override
        void onTap() {
            onBack();
        }

        @Override
        void addToRenderList() {
            // Re-laid out on every draw, so it follows surface changes without waiting for
            // layout(). The null check below stops the label from being rebuilt each frame.
            updateLayout();
            super.addToRenderList();
        }

        @Override
        void updateLayout() {
            if (label == null) {
                // tSize is passed as a one-element array, and its element is read back into
                // textureSize afterwards.
                float[] tSize = new float[]{0};
                label = game.host.textureCache.new StringTexture(GameApplication.getContext().getString(R.string.closeButton), 2 * game.host.fontSize, Color.WHITE, tSize, 2 * game.host.fontSize);
                textureSize = tSize[0];
                contentSprite.texture = label;
            }
            // When aspectX is above 1, the box is 0.2 by 0.2 centered at (0.4, 0.85) and spans x
            // 0.3 to 0.5. Otherwise it is 0.5 by 0.1 centered at (0.25, 0.6) and spans x 0 to 0.5.
            if (game.host.aspectX > 1) {
                width = height = 0.2f;
                centerX = 0.5f - width / 2f;
                centerY = 0.85f;
            } else {
                width = 0.5f;
                height = 0.1f;
                centerX = 0.5f - width / 2f;
                centerY = 0.6f;
            }

            super.updateLayout();
        }
    }

    /**
     * Text caption drawn over the kitten. It has no back or frame sprite, fills its whole box
     * (size factors of 1) and is tinted with a fixed RGBA color.
     */
    private class LaterButton extends UiElement {
        LaterButton() {
            super(game.host, null);
            backSprite = null;
            frameSprite = null;
            sizeFactors[1] = sizeFactors[0] = 1f;
            contentSprite.color = new float[]{0.66796875f, 0.05078125f, 0.6015625f, 1};
        }

        @Override
        void onTap() {
        }

        @Override
        void updateLayout() {
            if (contentSprite.texture == null) {
                float[] tSize = new float[]{1f};
                contentSprite.texture = game.host.textureCache.new StringTexture(GameApplication.getContext().getString(R.string.caption), 2 * game.host.fontSize, Color.WHITE, tSize, 2 * game.host.fontSize);
                textureSize = tSize[0];

            }
            this.centerX = kittenButton.centerX;
            // centerY grows downward, so subtracting 0.2 kitten heights puts this caption above
            // the kitten's center. DismissButton sits higher, at 0.3.
            this.centerY = kittenButton.centerY - kittenButton.height * 0.2f;
            this.width = kittenButton.width * 0.5f;
            this.height = kittenButton.height * 0.1f;

            super.updateLayout();
        }

    }

    /**
     * Same style as LaterButton, but it shows the rate text and sits 0.3 kitten heights above the
     * kitten's center.
     */
    private class DismissButton extends UiElement {
        DismissButton() {
            super(game.host, null);
            backSprite = null;
            frameSprite = null;
            sizeFactors[1] = sizeFactors[0] = 1f;
            contentSprite.color = new float[]{0.66796875f, 0.05078125f, 0.6015625f, 1};
        }

        @Override
        void onTap() {
        }

        @Override
        void updateLayout() {
            if (contentSprite.texture == null) {
                float[] tSize = new float[]{1f};
                contentSprite.texture = game.host.textureCache.new StringTexture(GameApplication.getContext().getString(R.string.rateButton), 2 * game.host.fontSize, Color.WHITE, tSize, 2 * game.host.fontSize);
                textureSize = tSize[0];

            }
            this.centerX = kittenButton.centerX;
            this.centerY = kittenButton.centerY - kittenButton.height * 0.3f;
            this.width = kittenButton.width * 0.5f;
            this.height = kittenButton.height * 0.1f;

            super.updateLayout();
        }
    }

    /**
     * Kitten picture. Tapping it opens the store page but stays on this screen, unlike the rate
     * button.
     */
    private class KittenImage extends UiElement {
        KittenImage() {
            super(game.host, null);
            backSprite = null;
            frameSprite = null;
            sizeFactors[1] = 1f;
        }

        @Override
        void onTap() {
            rateApp();
        }

        @Override
        void updateLayout() {
            if (contentSprite.texture == null) {
                // The maxSize given to the texture is half the shorter surface side, e.g. 540 on a
                // 1080 by 1920 surface. The texture is built once and then kept.
                int maxSize = (int)(Math.min(game.host.getSurfaceWidth(), game.host.getSurfaceHeight()) * 0.5f);
                Log.d("TMP", "kitten maxSize=" + maxSize);
                contentSprite.texture = game.host.textureCache.new ResourceTexture(R.drawable.kitten);
                ((TextureCache.ResourceTexture)contentSprite.texture).maxSize = maxSize;
            }
            centerX = 0.5f;
            // Example with aspectX above 1 on a 1920 by 1080 surface: height is 0.75 and width is
            // 0.75 × 1080 / 1920 = 0.421875, which is 810 px each way. Otherwise the height is
            // 0.5, centered at y 0.3.
            if (game.host.aspectX > 1) {
                centerY = 0.375f;
                height = 0.75f;
            } else {
                centerY = 0.3f;
                height = 0.5f;
            }
            // Keeps the image square on screen
            width = height * game.host.getSurfaceHeight() / game.host.getSurfaceWidth();

            super.updateLayout();
        }
    }

    /**
     * Its resting back color is half-transparent green. normalColor is replaced as well, so
     * setPressed(false) restores the green.
     */
    private class YesButton extends UiElement {
        TextureCache.CachedTexture label;
        float[] greenColor = new float[]{0f, 1f, 0f, 0.5f};
        private YesButton() {
            super(game.host, null);
            backSprite.texture = game.host.tertiaryLayer;
            this.frameSprite.texture = game.host.quaternaryLayer;
            backSprite.color = normalColor = greenColor;
        }

        @Override
        void onTap() {
            // onBack still runs even when the 2 s guard stops rateApp.
            rateApp();
            onBack();
        }

        @Override
        void addToRenderList() {
            updateLayout();
            super.addToRenderList();
        }

        @Override
        void updateLayout() {
            if (label == null) {
                float[] tSize = new float[]{0};
                label = game.host.textureCache.new StringTexture(GameApplication.getContext().getString(R.string.rateButton), 2 * game.host.fontSize, Color.WHITE, tSize, 2 * game.host.fontSize);
                textureSize = tSize[0];
                contentSprite.texture = label;
            }
            // Mirror of NoButton: with aspectX above 1 it is centered at x 0.6 and spans 0.5 to
            // 0.7; otherwise it is centered at 0.75 and spans 0.5 to 1.
            if (game.host.aspectX > 1) {
                width = height = 0.2f;
                centerX = 0.5f + width / 2f;
                centerY = 0.85f;
            } else {
                width = 0.5f;
                height = 0.1f;
                centerX = 0.5f + width / 2f;
                centerY = 0.6f;
            }

            super.updateLayout();
        }
    }

}
