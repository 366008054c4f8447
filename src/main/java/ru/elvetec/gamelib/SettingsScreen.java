/*
 * Builds and drives the settings screen: an icon backdrop, a version label, a back button, a
 * volume track with a green fill and, when the activity reports control types, a column of
 * selectable control rows. layout() sizes every element in fractions of the screen and lays out
 * closeIcon first, because most other elements derive their size and position from its box. draw()
 * queues the elements and first re-lays out the sound row if the system volume has changed since
 * the last layout. onSelect presses the back button, changes the music stream volume, and records
 * a chosen control type both on the activity and in SettingsStore. onClick on the back button
 * returns to the game menu.
 */
package ru.elvetec.gamelib;

import android.content.Context;
import android.graphics.Color;
import android.media.AudioManager;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Settings screen with a version label, a close and a help background icon, a back button, a
 * volume bar and an optional control-type selector. layout computes the layout and
 * draw queues the elements for drawing.
 */
class SettingsScreen extends TouchHandler {
    /**
     * Screen owner: supplies host, whose texture cache, font size and aspectX every element reads,
     * and receives the switch to gameMenu on back.
     */
    private ScreenManager game;

    private CloseIcon closeIcon;
    private VersionLabel versionLabel;
    private HelpIcon helpIcon;
    private BackButton backButton;
    private SoundSettings soundSettings;

    /**
     * Stays null when the activity returns no control types or an empty map; layout, draw and
     * onSelect all check for null before use.
     */
    ControlSelector controlSelector;

    SettingsScreen(ScreenManager game) {
        super();
        // Must come before the element constructors below, which all read game.host.
        this.game = game;
        closeIcon = new CloseIcon();
        versionLabel = new VersionLabel();
        helpIcon = new HelpIcon();
        backButton = new BackButton();
        soundSettings = new SoundSettings();

        // The map may be null; each entry becomes one row, labelled by its key.
        final HashMap<String, GameActivity.ControlType> controlTypes = GameApplication.getMainActivity().getControlTypes();
        if (controlTypes != null) {
            // Rows follow the map's iteration order, which HashMap does not define; a button and
            // its icon are appended together, so both get the same index and therefore the same
            // row.
            for (Map.Entry<String, GameActivity.ControlType> c : controlTypes.entrySet()) {
                // Created only when the first entry is seen, so an empty map leaves
                // controlSelector null.
                if (controlSelector == null) controlSelector = new ControlSelector();
                controlSelector.buttons.add(controlSelector.new ControlTypeButton(c.getKey(), c.getValue()));
                controlSelector.icons.add(controlSelector.new ControlTypeIcon(c.getValue()));
            }
        }

    }

    /**
     * Logs the screen change and reports the screen to the activity's analytics under the name
     * "Settings".
     */
    @Override
    void logScreenView() {
        Log.i("TMP", "nextFragment= Settings");
        GameApplication.getMainActivity().getMyAnalitics().logScreen("Settings");
    }

    @Override
    void onShow() {
    }

    /**
     * Yellow text showing the version string; its texture is rendered once and reused on every
     * later layout.
     */
    private class VersionLabel extends UiElement {

        TextureCache.CachedTexture texture;

        private VersionLabel() {
            super(game.host, null);
            frameSprite = null;
            backSprite = null;
            this.sizeFactors[0] = 1.0f;
            this.sizeFactors[1] = 1.0f;
        }

        @Override
        void onTap() {
        }

        @Override
        void updateLayout() {

            // Built on the first layout only; StringTexture writes the measured width into
            // textSize[0], which becomes textureSize.
            if (texture == null) {
                float[] textSize = new float[1];
                String version="";
                // If the resource or package lookup throws, the whole concatenation is abandoned
                // and version stays empty, so the label is still created, with empty text.
                try {
                    version =
                            GameApplication.getContext().getString(R.string.version)+":  "+
                                    GameApplication.getContext().getPackageManager().getPackageInfo(GameApplication.getContext().getPackageName(), 0).versionName;
                } catch (Throwable ex) {
                    ex.printStackTrace();
                }
                texture = game.host.textureCache.new StringTexture(version, game.host.fontSize*2, Color.YELLOW, textSize, game.host.fontSize*2);
                textureSize = textSize[0];
                contentSprite.texture = texture;
            }

            // When aspectX exceeds 1 the label sits near the edge: centerY = 0.10 * 0.7 = 0.07.
            if (game.host.aspectX > 1.0f) {
                width = 0.25f;
                height = 0.10f;
                centerX = 0.5f;
                centerY = height*0.7f;
            } else {
                width = 0.5f;
                height = 0.07f;
                centerX = 0.5f;
                // Aligns the label's top with closeIcon's top edge, so closeIcon must be laid out
                // first. Example: closeIcon centerY 0.4 and height 0.5 give 0.4 - 0.25 + 0.035 =
                // 0.185, whose top is 0.15, the same as closeIcon's.
                centerY = closeIcon.centerY - closeIcon.height / 2 + height / 2;
            }


            super.updateLayout();
        }
    }

    /**
     * Background image only; its box is the frame from which the back button, sound row and
     * control rows take their size and position. Tapping it does nothing.
     */
    private class CloseIcon extends UiElement {

        private CloseIcon() {
            super(game.host, null);
            backSprite.texture = game.host.textureCache.new ResourceTexture(R.drawable.gameicons_016);
            backSprite.color = normalColor = new float[]{1, 1, 1, 1};

            frameSprite = null;
            contentSprite = null;
        }

        @Override
        void onTap() {
        }

        @Override
        void updateLayout() {
            centerX=0.5f;
            // Half width and full height when aspectX exceeds 1; otherwise full width and half
            // height, centred at 0.4.
            if (game.host.aspectX > 1.0f) {
                centerY=0.5f;
                width=0.5f;
                height=1.0f;
            } else {
                centerY=0.4f;
                width=1.0f;
                height=0.5f;
            }

            super.updateLayout();
        }
    }

    /**
     * Image drawn inside closeIcon's box with the same centre, 0.9 of its width and 0.7 of its
     * height in both branches (0.45/0.5 and 0.7/1.0, or 0.9/1.0 and 0.35/0.5). The numbers are
     * fixed here rather than read from closeIcon.
     */
    private class HelpIcon extends UiElement {

        HelpIcon() {
            super(game.host, null);
            backSprite.texture = game.host.textureCache.new ResourceTexture(R.drawable.gameicons_001);
            backSprite.color = normalColor = new float[]{1, 1, 1, 1};

            frameSprite = null;
            contentSprite = null;
        }

        @Override
        void onTap() {
        }

        @Override
        void updateLayout() {
            centerX=0.5f;
            if (game.host.aspectX > 1.0f) {
                centerY=0.5f;
                width=0.45f;
                height=0.7f;
            } else {
                centerY=0.4f;
                width=0.9f;
                height=0.35f;
            }

            super.updateLayout();
        }
    }

    /**
     * Text button labelled with the back string; onClick calls its onTap, and onSelect and
     * onDeselectAll set its pressed state.
     */
    private class BackButton extends UiElement {
        TextureCache.CachedTexture texture;

        private BackButton() {
            super(game.host, null);
        }

        @Override
        void onTap() {
            // A tap acts as Back, which switches to the menu.
            onBack();
        }

        @Override
        void updateLayout() {
            // Text texture made on the first layout only, as for the version label.
            if (texture == null) {
                float[] textSize = new float[1];
                texture = game.host.textureCache.new StringTexture(GameApplication.getContext().getString(R.string.back), game.host.fontSize*2, Color.WHITE, textSize,game.host.fontSize*2);
                textureSize = textSize[0];
                contentSprite.texture = texture;
            }
            // Sized and placed from closeIcon's box. Example with closeIcon 1.0 by 0.5 at centerY
            // 0.4: the button is 0.5 by 0.075, centred at 0.4 + 0.21 = 0.61.
            width=closeIcon.width*0.5f;
            height=closeIcon.height*0.15f;
            centerX=0.5f;
            centerY=closeIcon.centerY + closeIcon.height*0.42f;



            super.updateLayout();
        }
    }

    /**
     * Column of control-type rows: buttons holds the text labels and icons holds the on/off
     * markers, matched by list index, plus one hint label beside them. All icons share offTexture
     * and onTexture.
     */
    public class ControlSelector {
        ArrayList<ControlTypeButton> buttons = new ArrayList<>();
        ArrayList<ControlTypeIcon> icons = new ArrayList<>();

        /**
         * These field initializers run when the selector is built inside the SettingsScreen
         * constructor, after game has been set.
         */
        TextureCache.CachedTexture offTexture = game.host.textureCache.new ResourceTexture(R.drawable.gameicons_014);
        TextureCache.CachedTexture onTexture = game.host.textureCache.new ResourceTexture(R.drawable.gameicons_015);

        ControlHintLabel hint=new ControlHintLabel();

        ControlSelector() {
        }

        /**
         * Runs after closeIcon is laid out, and again after each selection so the icons pick up
         * on/off. The hint reads buttons.size(), so every row must be added before this runs.
         */
        void layout() {
            hint.updateLayout();
            for (ControlTypeButton b : buttons) {
                b.updateLayout();
            }
            for (ControlTypeIcon i : icons) {
                i.updateLayout();
            }
        }

        void show() {
            hint.addToRenderList();
            for (ControlTypeButton b : buttons) {
                b.addToRenderList();
            }
            for (ControlTypeIcon i : icons) {
                i.addToRenderList();
            }
        }


        /**
         * Marker for one control type: it shows onTexture when the activity's current controlType
         * equals its own, and offTexture otherwise.
         */
        class ControlTypeIcon extends UiElement {
            GameActivity.ControlType controlType;

            ControlTypeIcon(GameActivity.ControlType controlType) {
                // Starts with offTexture; the real choice is made in updateLayout.
                super(game.host, offTexture);
                this.controlType = controlType;
                backSprite = null;
                frameSprite = null;
                this.sizeFactors[0] = 1.0f;
                this.sizeFactors[1] = 1.0f;
            }

            @Override
            void onTap() {
            }

            @Override
            void updateLayout() {
                contentSprite.texture = controlType == GameApplication.getMainActivity().controlType ?
                        onTexture : offTexture;
                width=closeIcon.width*0.15f;
                height=closeIcon.height*0.10f;
                centerX=0.5f;
                // Row n sits n icon heights past the first row. Example with closeIcon height 0.5
                // at centerY 0.4: height 0.05, row 0 at 0.35, row 1 at 0.40.
                centerY=closeIcon.centerY-closeIcon.height*0.10f + height * icons.indexOf(this);

                super.updateLayout();
            }
        }


        /**
         * Text label for one control type, placed in the column to the right of the icons.
         */
        class ControlTypeButton extends UiElement {
            String label;
            GameActivity.ControlType controlType;

            TextureCache.CachedTexture texture;

            ControlTypeButton(String label, GameActivity.ControlType controlType) {
                super(game.host, null);
                this.label = label;
                this.controlType = controlType;
                backSprite = null;
                frameSprite = null;
                this.sizeFactors[0] = 1.0f;
                this.sizeFactors[1] = 1.0f;
            }

            @Override
            void onTap() {
            }

            @Override
            void updateLayout() {
                if (texture == null) {
                    float[] textSize = new float[1];
                    texture = game.host.textureCache.new StringTexture(label, game.host.fontSize*2, Color.WHITE, textSize,game.host.fontSize*2);
                    textureSize = textSize[0];
                    contentSprite.texture = texture;
                }

                width=closeIcon.width*0.3f;
                height=closeIcon.height*0.10f;
                // Placed 0.25 of closeIcon's width right of centre: 0.75 when that width is 1.0,
                // with the icons at 0.5 and the hint at 0.25.
                centerX=0.5f+closeIcon.width*0.25f;
                // Uses the same row spacing as the icons, since both heights are 0.10 of
                // closeIcon's height, so button n and icon n line up.
                centerY=closeIcon.centerY-closeIcon.height*0.10f + height * buttons.indexOf(this);

                super.updateLayout();
            }
        }

        /**
         * Heading for the controls, placed left of the rows; its text texture is made once on the
         * first layout.
         */
        private class ControlHintLabel extends UiElement {

            TextureCache.CachedTexture texture;

            private ControlHintLabel() {
                super(game.host, null);
                frameSprite = null;
                backSprite = null;
                this.sizeFactors[0] = 1.0f;
                this.sizeFactors[1] = 1.0f;
            }

            @Override
            void onTap() {
            }

            @Override
            void updateLayout() {

                if (texture == null) {
                    float[] textSize = new float[1];
                    texture = game.host.textureCache.new StringTexture(GameApplication.getContext().getString(R.string.controls), game.host.fontSize*2, Color.WHITE, textSize, game.host.fontSize*2);
                    textureSize = textSize[0];
                    contentSprite.texture = texture;
                }


                width=closeIcon.width*0.3f;
                height=closeIcon.height*0.15f;
                centerX=0.5f-closeIcon.width*0.25f;
                // Centres the hint on the rows, which are 0.10 of closeIcon's height apart. With 3
                // buttons the offset is one row.
                centerY=closeIcon.centerY-closeIcon.height*0.10f + closeIcon.height*0.10f * (buttons.size()-1)/2;

                super.updateLayout();
            }
        }


    }


    /**
     * Sound row: a text label, a track image and a green fill whose width follows the music stream
     * volume.
     */
    private class SoundSettings {
        /**
         * Written by VolumeSlider.updateLayout; show compares it with the current scale to decide
         * whether to lay the row out again.
         */
        float volume;
        SoundLabel label = new SoundLabel();
        SoundIcon icon = new SoundIcon();
        VolumeSlider slider = new VolumeSlider();

        SoundSettings(){
        }

        /**
         * icon must be laid out before slider, because the slider copies the track's height,
         * centre and width.
         */
        void layout() {
            label.updateLayout();
            icon.updateLayout();
            slider.updateLayout();
        }

        void show() {
            // Exact float compare: any change to the shared scale since the last slider layout
            // triggers a fresh layout before the row is queued.
            if (GameApplication.getMainActivity().getSound().getVolumeScale() != volume) {
                layout();
            }
            label.addToRenderList();
            icon.addToRenderList();
            slider.addToRenderList();
        }

        /**
         * Sound heading to the left of the track; its text texture is made once on the first
         * layout.
         */
        private class SoundLabel extends UiElement {

            TextureCache.CachedTexture texture;

            private SoundLabel() {
                super(game.host, null);
                frameSprite = null;
                backSprite = null;
                this.sizeFactors[0] = 1.0f;
                this.sizeFactors[1] = 1.0f;
            }

            @Override
            void onTap() {
            }

            @Override
            void updateLayout() {

                if (texture == null) {
                    float[] textSize = new float[1];
                    texture = game.host.textureCache.new StringTexture(GameApplication.getContext().getString(R.string.sound), game.host.fontSize*2, Color.WHITE, textSize, game.host.fontSize*2);
                    textureSize = textSize[0];
                    contentSprite.texture = texture;
                }


                width=closeIcon.width*0.3f;
                height=closeIcon.height*0.15f;
                centerX=0.5f-closeIcon.width*0.25f;
                // Example with closeIcon height 0.5 at centerY 0.4: 0.4 - 0.125 = 0.275.
                centerY=closeIcon.centerY-closeIcon.height*0.25f;

                super.updateLayout();
            }
        }

        /**
         * Full-length volume track, drawn from the same image as the fill but in white; the slider
         * and the touch band in onSelect are both measured against it.
         */
        private class SoundIcon extends UiElement {

            SoundIcon() {
                super(game.host, null);

                backSprite.texture = game.host.textureCache.new ResourceTexture(R.drawable.gameicons_017);
                backSprite.color = normalColor = new float[]{1, 1, 1, 1};

                frameSprite = null;
                contentSprite = null;
            }

            @Override
            void onTap() {

            }

            @Override
            void updateLayout() {

                // Example with closeIcon 1.0 by 0.5 at centerY 0.4: the track is 0.45 by 0.015,
                // centred at (0.7, 0.26).
                width=closeIcon.width*0.45f;
                height=closeIcon.height*0.03f;
                centerX=0.5f+closeIcon.width*0.2f;
                centerY=closeIcon.centerY-closeIcon.height*0.28f;


                super.updateLayout();
            }
        }

        /**
         * Green fill over the track, as long as the volume fraction of the track and pinned to the
         * track's left end.
         */
        private class VolumeSlider extends UiElement {

            VolumeSlider() {
                super(game.host, null);

                backSprite.texture = game.host.textureCache.new ResourceTexture(R.drawable.gameicons_017);
                backSprite.color = normalColor = new float[]{0, 1, 0, 1};

                frameSprite = null;
                contentSprite = null;
            }

            @Override
            void onTap() {
            }

            @Override
            void updateLayout() {
                // Refreshes the cached SoundSettings.volume as well as sizing the fill.
                volume=GameApplication.getMainActivity().getSound().getVolumeScale();
                width=icon.width*volume;
                height=icon.height;
                // Keeps the left edges equal, both at icon.centerX - icon.width/2. Example: volume
                // 0.5 with a track 0.45 wide at 0.7 gives width 0.225 and centerX 0.5875, so both
                // left edges are at 0.475.
                centerX=icon.centerX - icon.width * 0.5f*(1-volume);
                centerY=icon.centerY;

                super.updateLayout();
            }

            /**
             * Maps a horizontal touch along the track to a 0..1 fraction and applies it to the
             * music stream; touchY is not used. Example: a touch a quarter of the track width
             * right of centre gives 0.75, and a touch past either end clamps to 0 or 1.
             */
            void setVolumeAt(float touchX, float touchY) {
                float volume = Math.min(1, Math.max(0, ((touchX - icon.centerX) / icon.width) + 0.5f));
                AudioManager audioManager = (AudioManager) GameApplication.getContext().getSystemService(Context.AUDIO_SERVICE);
                // The level is truncated to a whole step: 0.75 with a maximum of 15 gives 11.
                // Flags 0 asks for no system UI.
                audioManager.setStreamVolume(
                        AudioManager.STREAM_MUSIC,
                        (int) (volume * audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)), 0);
                // Re-reads the actual stream level into the shared scale before the layout, so the
                // fill shows the stored step (11/15, about 0.733) rather than the raw touch
                // fraction.
                SoundManager.updateSystemVolume();
                updateLayout();
            }
        }

    }

    /**
     * Clears the back button's pressed state.
     */
    @Override
    void onDeselectAll() {
        backButton.setPressed(false);

    }

    /**
     * Tests the touch against the back button, the volume band and each control row in turn.
     */
    @Override
    void onSelect(float touchX, float touchY) {
        // The button is pressed only while the point is inside it; a point outside clears it.
        backButton.setPressed(backButton.contains(touchX, touchY));
        // The volume band is tested only vertically: a touch within two track heights of the
        // track's centre line sets the volume, and an x outside the track clamps to 0 or 1. With
        // the track 0.015 high, the band reaches 0.03 each way.
        if (Math.abs(touchY-soundSettings.icon.centerY) < soundSettings.icon.height*2) {
            soundSettings.slider.setVolumeAt(touchX, touchY);
        }
        if (controlSelector != null) {
            // A hit stores the control type on the activity and saves its enum name under
            // "controlType", then re-lays out the selector so the icon textures switch to the new
            // choice.
            for (ControlSelector.ControlTypeButton b : controlSelector.buttons) {
                if (b.contains(touchX, touchY)) {
                    GameApplication.getMainActivity().controlType = b.controlType;
                    SettingsStore.saveString("controlType", GameApplication.getContext(), b.controlType.name());
                    controlSelector.layout();
                }
            }
            // Tapping an icon has the same effect as tapping the button in its row.
            for (ControlSelector.ControlTypeIcon i : controlSelector.icons) {
                if (i.contains(touchX, touchY)) {
                    GameApplication.getMainActivity().controlType = i.controlType;
                    SettingsStore.saveString("controlType", GameApplication.getContext(), i.controlType.name());
                    controlSelector.layout();
                }
            }
        }

    }

    @Override
    void onMove(float touchX, float touchY, long time) {

    }

    @Override
    void onHide() {
    }

    /**
     * Switches to game.gameMenu, whichever screen was shown before.
     */
    @Override
    void onBack() {
        game.setNextScreen(game.gameMenu);
    }

    /**
     * closeIcon goes first because the version label, back button, sound row and control rows read
     * its centre and size; laying it out later would place them from its previous or unset box.
     */
    @Override
    void layout() {
        closeIcon.updateLayout();
        versionLabel.updateLayout();
        helpIcon.updateLayout();
        backButton.updateLayout();
        soundSettings.layout();
        if (controlSelector != null) {
            controlSelector.layout();
        }
    }

    /**
     * Only the back button reacts to a click; the other elements' onTap bodies are empty, and
     * volume and control changes go through onSelect.
     */
    @Override
    void onClick(float x, float y) {
        if (backButton.contains(x, y)) {
            backButton.onTap();
        }
    }

    /**
     * Queues all elements; soundSettings.show may first re-lay out the sound row if the volume has
     * changed.
     */
    @Override
    void draw() {
        closeIcon.addToRenderList();
        versionLabel.addToRenderList();
        helpIcon.addToRenderList();
        backButton.addToRenderList();
        soundSettings.show();
        if (controlSelector != null) {
            controlSelector.show();
        }
    }

}
