/*
 * Runs the main menu screen: it turns touch events into button taps, two drag-scrolled lists and
 * edits to the login, and on each frame it queues its UI elements for rendering. Touches and
 * drawing go through the controls list and the horizontal level strip held by LevelSelector. Once
 * setLevels has supplied a rate list, they also go through the lazily built LevelPanel, which
 * holds a vertical ranking, a login field and an on-screen keyboard. Both lists follow one
 * pattern: onMove records a drag start and feeds velocity, and onDeselectAll ends the drag. A
 * per-frame update then applies friction, moves the scroll position, and creates or releases row
 * elements kept in SparseArrays keyed by index. The keyboard writes the login to SettingsStore
 * under "login", and the login field and the last ranking row read it back through
 * GameActivity.getLogin.
 */
package ru.elvetec.gamelib;

import android.graphics.Color;
import android.util.Log;
import android.util.SparseArray;

import java.util.ArrayList;
import java.util.List;

/**
 * levelPanel stays null until draw first sees a rate list, so every handler below checks it before
 * touching the panel.
 */
class GameMenu extends TouchHandler {
    private ScreenManager host;

    /**
     * Filled in the constructor in this order: settings, start, score, then the page toggle that
     * the LevelSelector constructor appends. onSelect, onClick, draw, layout and onDeselectAll all
     * walk it, so anything added here gets hit-testing, pressed state and rendering.
     */
    private ArrayList<UiElement> controls = new ArrayList<>();
    /**
     * Fetched once in the constructor. A null list is skipped in draw and layout, and each entry
     * is cast to UiElement there.
     */
    ArrayList<Object> scoreFields;
    private LevelSelector scroller;
    private LevelPanel levelPanel;

    final float marginX = 0.2f;
    final float marginY = 0.09f;
    final float gapY = 0.12f;
    final float gapX = 0.15f;
    final int maxValue = Integer.MAX_VALUE;

    /**
     * scroller has to be built after the three add calls, because its constructor appends the page
     * toggle to controls. It also has to exist before any touch or draw callback, since they all
     * dereference it without a null check.
     */
    GameMenu(ScreenManager host) {
        this.host = host;
        UiElement settingsButton = new SettingsButton(this.host.host);
        UiElement start = new StartButton(this.host.host);
        controls.add(settingsButton);
        controls.add(start);
        controls.add(new ScoreButton());
        scoreFields = GameApplication.getMainActivity().getScoreFieldsForMenu();
        scroller = new LevelSelector(this.host.host);
    }

    @Override
    void logScreenView() {
        Log.i("TMP", "nextFragment= Menu");
        GameApplication.getMainActivity().getMyAnalitics().logScreen("Menu");
    }

    @Override
    void onSelect(float x, float y) {
        // Pressed state follows the touch point by hit test, so sliding from one button to another
        // moves the highlight. Level items and keyboard keys get no pressed state here.
        for (UiElement element : controls) {
            element.setPressed(element.contains(x, y));
        }
        if (levelPanel != null) levelPanel.backButton.setPressed(levelPanel.backButton.contains(x, y));
    }

    @Override
    void onMove(float x, float y, long curTime) {
        // The strip drag starts only when a move lands inside its frame. Later moves continue the
        // drag wherever they land, until onDeselectAll clears dragStart.
        if (scroller.scrollList.dragStart == null) {
            if (scroller.scrollList.frame.contains(x, y)) {
                scroller.scrollList.dragStart = new float[]{x, y};
                scroller.scrollList.lastTime = curTime;
            }
        } else {
            // The strip moves by eight positions per unit of horizontal travel, against the
            // direction of the finger. A move of 0.1 to the right gives scrollBy(-0.8), which
            // scrollBy clamps to 0..maxIndex.
            scroller.scrollList.scrollBy(-8 * (x - scroller.scrollList.dragStart[0]));

            // dt is at least 1, so two events with the same timestamp cannot divide by zero.
            // Example: dx 0.05 over dt 15 gives vTarget -(0.15) * 30 / 15 = -0.3, which is then
            // clamped to plus or minus maxVelocity.
            long dt = Math.max(1, curTime - scroller.scrollList.lastTime);
            float vTarget = -((x - scroller.scrollList.dragStart[0]) * 3) * 30 / dt;
            vTarget = Math.max(-scroller.scrollList.maxVelocity, vTarget);
            vTarget = Math.min(scroller.scrollList.maxVelocity, vTarget);
            // Velocity chases vTarget at 80% per event when the finger speeds up and at only 10%
            // when it slows, so a flick keeps its speed. From velocity 0 with vTarget -0.3, the
            // new velocity is -0.24.
            if (Math.abs(vTarget) > Math.abs(scroller.scrollList.velocity)) {
                scroller.scrollList.velocity += (vTarget - scroller.scrollList.velocity) * 0.8f;
            } else {
                scroller.scrollList.velocity += (vTarget - scroller.scrollList.velocity) * 0.1f;
            }
            // Moving the reference point to the current event makes each call scroll by the
            // distance since the last event, not since the drag began. Without it, the full
            // distance would be added again on every move.
            scroller.scrollList.dragStart[0] = x;
            scroller.scrollList.lastTime = curTime;
        }
        if (levelPanel != null) {
            // The same drag tracker drives the ranking list, on the vertical axis and measured in
            // rows. With itemSpacing 0.05, a move of 0.1 in y scrolls by -2 rows.
            if (levelPanel.levelRates.touchStart == null) {
                if (levelPanel.frame.contains(x, y)) {
                    levelPanel.levelRates.touchStart = new float[]{x, y};
                    levelPanel.levelRates.touchTime = curTime;
                }
            } else {
                levelPanel.levelRates.scrollBy(-(y - levelPanel.levelRates.touchStart[1]) / levelPanel.levelRates.itemSpacing);

                long dt = Math.max(1, curTime - levelPanel.levelRates.touchTime);
                float vTarget = -((y - levelPanel.levelRates.touchStart[1]) / levelPanel.levelRates.itemSpacing) * 30 / dt;
                vTarget = Math.max(-levelPanel.levelRates.maxVelocity, vTarget);
                vTarget = Math.min(levelPanel.levelRates.maxVelocity, vTarget);
                if (Math.abs(vTarget) > Math.abs(levelPanel.levelRates.velocity)) {
                    levelPanel.levelRates.velocity += (vTarget - levelPanel.levelRates.velocity) * 0.8f;
                } else {
                    levelPanel.levelRates.velocity += (vTarget - levelPanel.levelRates.velocity) * 0.1f;
                }
                levelPanel.levelRates.touchStart[1] = y;
                levelPanel.levelRates.touchTime = curTime;
            }

            // Dragging across the login field places the text cursor, which also opens the
            // keyboard. moveCursor does nothing while a ranking-list drag is in progress.
            if (levelPanel.loginField.contains(x, y)) levelPanel.loginField.moveCursor(x);
        }
    }

    @Override
    void draw() {
        // Any Throwable from this frame's work is passed to sendError, and the steps after it are
        // skipped for this frame, so the controls may go undrawn.
        try {
            if (scoreFields != null) {
                for (Object field : scoreFields) {
                    ((UiElement) field).addToRenderList();
                }
            }

            // update may lay the strip out again, and it queues the strip frame and its level
            // items.
            scroller.update();
            // The panel is built on the first frame that sees a rate list; calling setLevels
            // before that only stores the list.
            if (levels != null && levelPanel == null) levelPanel = new LevelPanel();

            // The panel is animated and queued only while the last rate entry's count equals the
            // total from getScoreAllLevels. Otherwise it stays built but is not drawn.
            if (levels != null && levels.get(levels.size() - 1).count == GameApplication.getMainActivity().getScoreAllLevels() && levelPanel != null) {
                levelPanel.updateScale();
            }

            // Controls are queued after the strip and the panel, so they come later in the render
            // list.
            for (UiElement element : controls) {
                element.addToRenderList();
            }
        } catch (Throwable ex) {
            GameApplication.getMainActivity().getMyAnalitics().sendError(ex);
        }
    }

    @Override
    void onClick(float x, float y) {
        // Every control under the point gets onTap, overlapping ones included; the panel's back
        // button is checked after them.
        for (UiElement element : controls) {
            if (element.contains(x, y)) element.onTap();
        }
        if (levelPanel != null && levelPanel.backButton.contains(x, y)) levelPanel.backButton.onTap();
        // Deselecting here ends both drags, so friction and snapping resume on the next layout
        // after a tap.
        onDeselectAll();
        // Level items are tested from the last key down. Every item under the point is tapped, and
        // LevelItem.onTap only moves targetPos.
        for (int i = scroller.scrollList.items.size() - 1; i >= 0; i--) {
            LevelSelector.LevelScroll.LevelItem item = scroller.scrollList.items.valueAt(i);
            if (item.contains(x, y))
                item.onTap();
        }
        if (levelPanel != null) {
            if (levelPanel.loginField.contains(x, y)) levelPanel.loginField.onTap();
            // Keys respond only while the keyboard is open, so taps where the hidden keys would
            // sit do nothing.
            if (levelPanel.keyboard.editing) {
                for (ArrayList<UiElement> row : levelPanel.keyboard.rows) {
                    for (UiElement key : row) {
                        if (key.contains(x, y)) key.onTap();
                    }
                }
            }
        }
    }

    @Override
    void layout() {
        // The total score is refreshed before any layout, so ScoreButton.updateLayout reads the
        // new value. The refresh runs outside the try; an error in a layout step goes to sendError
        // and stops the rest of the pass.
        GameApplication.getMainActivity().updateAllLevelsScore();
        try {
            for (UiElement element : controls) {
                element.updateLayout();
            }
            if (scoreFields != null) {
                for (Object field : scoreFields) {
                    ((UiElement) field).updateLayout();
                }
            }
            scroller.refresh();
            if (levelPanel != null) levelPanel.layoutAll();
        } catch (Throwable ex) {
            GameApplication.getMainActivity().getMyAnalitics().sendError(ex);
        }
    }

    @Override
    void onShow() {
        GameApplication.getMainActivity().updateAllLevelsScore();
        // If there is no rate list yet, or the last entry's count no longer matches the refreshed
        // total, the network downloader is told to reconnect.
        if (levels == null || levels.get(levels.size() - 1).count != GameApplication.getMainActivity().getScoreAllLevels()) {
            GameApplication.getMainActivity().networkDownloader.reconnect();
        }
        // Nudges the strip target one position forward. scrollBy clamps it to 0..maxIndex, so
        // nothing moves when the strip already sits at the highest reachable level.
        scroller.scrollList.scrollBy(1);
        // Then asks the main activity to create the game for the stored level id.
        GameApplication.getMainActivity().createGame(GameActivity.getLevelId());

    }

    @Override
    void onHide() {
        // Leaving the screen closes the keyboard and marks the login field dirty. Its next draw
        // rebuilds the text without the cursor bar, or shows the hint for an empty login.
        if (levelPanel != null) {
            levelPanel.keyboard.editing = false;
            levelPanel.loginField.dirty = true;
        }
    }

    @Override
    void onDeselectAll() {
        // Clears every pressed state and ends both drags. A null dragStart or touchStart lets
        // layoutItems and layoutLevels apply friction again, and lets the next onMove begin a new
        // drag.
        for (UiElement element : controls) {
            element.setPressed(false);
        }
        if (levelPanel != null) levelPanel.backButton.setPressed(false);
        if (scroller.scrollList.dragStart != null) {
            scroller.scrollList.lastTime = null;
            scroller.scrollList.dragStart = null;
        }
        if (levelPanel != null && levelPanel.levelRates.touchStart != null) {
            levelPanel.levelRates.touchTime = null;
            levelPanel.levelRates.touchStart = null;
        }
    }

    @Override
    void onBack() {
        host.setNextScreen(host.exitScreen);
    }

    /**
     * Expects id to be a level item the strip currently holds. Clearing its texture reference
     * makes its next updateLayout build a texture again, and dirty makes scroller.update run
     * refresh on the next frame.
     */
    void resetLevelTexture(int id) {
        scroller.scrollList.items.get(id).texture = null;
        scroller.dirty = true;
    }

    /**
     * Null until setLevels is called. LevelRates keeps its own reference, taken at its
     * construction, and updateScale compares the two by identity.
     */
    private List<NetworkDownloader.RatesSocket.Rate> levels;

    /**
     * Only the reference is stored. A different list object makes the panel rebuild its ranking on
     * the next updateScale; the same object refilled in place does not.
     */
    void setLevels(List<NetworkDownloader.RatesSocket.Rate> levels) {
        this.levels = levels;
    }

    // rates panel: ranking list, login field and on-screen keyboard
    private class LevelPanel {
        /**
         * Built in this order when the panel is created; LevelRates copies the current rate list
         * at this point.
         */
        Background background = new Background();
        FrameSprite frame = new FrameSprite();
        BackButton backButton = new BackButton();
        Title title = new Title();
        LevelRates levelRates = new LevelRates();
        LoginField loginField = new LoginField();
        Keyboard keyboard = new Keyboard();

        /**
         * Order matters. The frame, back button, title and login field size themselves from
         * background, and the ranking rows from frame. So background must be laid out first, and
         * frame before the rows.
         */
        void layoutAll() {
            background.updateLayout();
            frame.updateLayout();
            backButton.updateLayout();
            title.updateLayout();
            levelRates.layoutLevels();
            loginField.updateLayout();
            keyboard.refreshKeys();
        }

        /**
         * scale slides toward targetScale, which is 0 or 1, by scaleStep per frame. appliedScale
         * starts at 2, which differs from the first settled scale of 1, so the first updateScale
         * runs layoutAll.
         */
        float appliedScale = 2;
        float scale = 1;
        float scaleStep = 0.1f;
        int targetScale = 1;

        void updateScale() {
            // A LevelRates built for an older list is dropped once setLevels has stored a new one.
            // A new LevelRates is then built and laid out against the new list.
            if (levelRates != null && levels != levelRates.levels) {
                Log.d("TMP", "levelRates!=loadedLevelRates " + levels + "  " + levelRates.levels);
                levelRates = null;
            }
            if (levelRates == null) {
                levelRates = new LevelRates();
                levelRates.layoutLevels();
            }
            // Within one step of the target, scale snaps to it; otherwise it moves one step. Going
            // from 1 to 0 takes about ten frames, and layoutAll runs on each of them because
            // appliedScale changes.
            float dTarget = Math.abs(scale - targetScale);
            if (dTarget < scaleStep) {
                scale = targetScale;
            } else {
                scale = targetScale > scale ? scale + scaleStep : scale - scaleStep;
            }
            if (appliedScale != scale) {
                appliedScale = scale;
                layoutAll();
            }
            // Everything is queued every frame in layout order; the keyboard queues nothing unless
            // editing.
            background.addToRenderList();
            frame.addToRenderList();
            backButton.addToRenderList();
            title.addToRenderList();
            levelRates.updateScroll();
            loginField.addToRenderList();
            keyboard.drawKeys();
        }

        /**
         * A plain white-tinted image with no frame or content sprite. It is the reference
         * rectangle that every other panel element measures from.
         */
        private class Background extends UiElement {
            Background() {
                super(host.host, null);
                backSprite.texture = null;
                normalColor = new float[]{1f, 1f, 1f, 1f};
                backSprite.color = normalColor;
                frameSprite = null;
                contentSprite = null;
            }

            @Override
            void onTap() {
            }

            @Override
            void updateLayout() {
                // The texture is created on the first layout only, with maxSize set to the smaller
                // surface dimension.
                if (backSprite.texture == null) {
                    int textureResolution = (int) (Math.min(host.host.getSurfaceWidth(), host.host.getSurfaceHeight()) * 1f);
                    Log.d("TMP", "ratesfon maxSize=" + textureResolution);
                    backSprite.texture = host.host.textureCache.new ResourceTexture(R.drawable.ratesBackground);
                    ((TextureCache.ResourceTexture) backSprite.texture).maxSize = textureResolution;
                }
                // Half width when aspectX exceeds 1, full width otherwise; the height is 0.5 in
                // both cases.
                if (host.host.aspectX > 1) {
                    width = 0.50f;
                    height = 0.50f;
                } else {
                    width = 1;
                    height = 0.50f;
                }
                centerX = 0.5f;
                // appliedScale shifts the panel along y. With height 0.5, scale 1 gives 1 - 0.25 +
                // 0.425 = 1.175, and scale 0 gives 0.75.
                centerY = 1.0f - height / 2 + height * 0.85f * appliedScale;
                super.updateLayout();
            }
        }

        private class FrameSprite extends UiElement {
            FrameSprite() {
                super(host.host, null);
                backSprite.texture = null;
                normalColor = new float[]{1f, 1f, 1f, 1f};
                backSprite.color = normalColor;
                frameSprite = null;
                contentSprite = null;
            }

            @Override
            void onTap() {
            }

            @Override
            void updateLayout() {
                if (backSprite.texture == null) {
                    int textureResolution = (int) (Math.min(host.host.getSurfaceWidth(), host.host.getSurfaceHeight()) * 1f);
                    Log.d("TMP", "ratesRamka maxSize=" + textureResolution);

                    backSprite.texture = host.host.textureCache.new ResourceTexture(R.drawable.ratesFrame);
                    ((TextureCache.ResourceTexture) backSprite.texture).maxSize = textureResolution;
                }
                // The ranking area is 95% of the background's width and 70% of its height, centred
                // 10% of the background height further along y.
                centerX = background.centerX;
                centerY = background.centerY + background.height * 0.10f;
                width = background.width * 0.95f;
                height = background.height * 0.70f;
                super.updateLayout();
            }
        }

        class BackButton extends UiElement {
            TextureCache.CachedTexture text;

            BackButton() {
                super(host.host, null);
                sizeFactors[1] = 0.9f;
            }

            @Override
            void onTap() {
                // Toggles targetScale between 1 and 0, which makes updateScale slide the panel by
                // 0.85 of its height. It also closes the keyboard.
                targetScale = (targetScale + 1) % 2;
                keyboard.editing = false;
                loginField.dirty = true;
            }

            @Override
            @SuppressWarnings("ConstantConditions")
            void updateLayout() {
                // The label texture is built once. StringTexture writes its size into textSize[0],
                // which becomes textureSize.
                if (text == null) {
                    float[] textSize = new float[]{0};
                    TextureCache.StringTexture tmp = host.host.textureCache.new StringTexture(GameApplication.getContext().getString(R.string.backText), host.host.fontSize, Color.WHITE, textSize, host.host.fontSize);
                    textureSize = textSize[0];
                    contentSprite.texture = tmp;
                    text = tmp;
                }
                // 60% of the background wide, offset by -0.43 of the background height from its
                // centre.
                width = background.width * 0.6f;
                height = background.height * 0.12f;
                centerX = background.centerX;
                centerY = background.centerY - background.height * 0.43f;
                super.updateLayout();
            }
        }

        class Title extends UiElement {
            TextureCache.CachedTexture titleText;

            Title() {
                super(host.host, null);
                // Text only: the back and frame sprites are removed.
                backSprite = null;
                frameSprite = null;
                sizeFactors[1] = 0.9f;
            }

            @Override
            void onTap() {
            }

            @Override
            void updateLayout() {
                if (titleText == null) {
                    float[] textSize = new float[]{0};
                    TextureCache.StringTexture tmp = host.host.textureCache.new StringTexture(GameApplication.getContext().getString(R.string.loginHint), host.host.fontSize, Color.WHITE, textSize, host.host.fontSize);
                    textureSize = textSize[0];
                    contentSprite.texture = tmp;
                    titleText = tmp;
                    // Zeroing the third (blue) colour channel tints the title apart from plain
                    // white text. The login field sits on the same row at the mirrored x offset.
                    contentSprite.color[2] = 0;
                }
                width = background.width * 0.3f;
                height = background.height * 0.12f;
                centerX = background.centerX - background.width * 0.2f;
                centerY = background.centerY - background.height * 0.30f;
                super.updateLayout();
            }
        }

        /**
         * Each row index owns three elements: place, name and count. They are stored in the
         * SparseArrays below under that index, and layoutLevels creates the rows near scrollPos
         * and releases the rest.
         */
        class LevelRates {
            int maxScroll = 10;
            /**
             * scrollPos starts at -1, so the first updateScroll sees it differ from scrollTarget
             * and lays the rows out.
             */
            float scrollPos = -1;
            float scrollTarget = 0;
            float velocity = 0;
            float maxVelocity = 5;
            float friction = 0.006f;
            SparseArray<LevelRating> levelRatings = new SparseArray<>();
            SparseArray<LevelName> levelNames = new SparseArray<>();
            SparseArray<LevelNumber> levelNumbers = new SparseArray<>();

            /**
             * Set by onMove on the first move inside the frame and cleared by onDeselectAll; while
             * set, layoutLevels applies no friction.
             */
            float[] touchStart;
            Long touchTime;

            /**
             * Copied from GameMenu.levels at construction. updateScale discards this object once
             * the outer field points at another list.
             */
            List<NetworkDownloader.RatesSocket.Rate> levels = GameMenu.this.levels;
            float itemSpacing;

            class LevelName extends UiElement {
                int index;
                TextureCache.CachedTexture texture;
                String nameText;

                LevelName(GameRenderer owner, int index) {
                    super(owner, null);
                    this.index = index;
                    backSprite = null;
                    frameSprite = null;
                    normalColor = new float[]{1, 1, 1, 1};
                    contentSprite.color = normalColor;
                }

                @Override
                void updateLayout() {
                    if (texture == null) {
                        float[] scalableSize = new float[]{0};
                        // Names shorter than two characters are shown as the login hint.
                        nameText = levels.get(index).name;
                        if (nameText.length() < 2) {
                            nameText = GameApplication.getContext().getString(R.string.loginHint);
                        }
                        TextureCache.StringTexture tmp = host.host.textureCache.new StringTexture(nameText, host.host.fontSize, Color.WHITE, scalableSize, host.host.fontSize);
                        texture = tmp;
                        textureSize = scalableSize[0];
                        contentSprite.texture = tmp;
                        // The last row is tinted by zeroing the blue channel, like the title.
                        if (index == LevelRates.this.levels.size() - 1) {
                            contentSprite.color[2] = 0;
                        }
                    }
                    width = frame.width * 0.6f;
                    height = LevelRates.this.itemSpacing;
                    centerX = frame.centerX;
                    // A row sits index - scrollPos rows from the frame's low edge, plus half a
                    // row. With frame centerY 0.5, height 0.35, spacing 0.05, index 3 and
                    // scrollPos 1: 0.5 - 0.175 + 0.025 + 0.1 = 0.45. LevelNumber and LevelRating
                    // use the same formula.
                    centerY = frame.centerY - frame.height / 2 + LevelRates.this.itemSpacing / 2 + LevelRates.this.itemSpacing * (index - scrollPos);
                    super.updateLayout();
                }

                // the last row is the player; keep it in sync with the edited login
                @Override
                void addToRenderList() {
                    // Runs every frame. Once a texture exists, updateLayout no longer reads the
                    // name from the rate list, so the login text set here stays. The old texture
                    // is released before the new one is made, and the two-character hint rule
                    // matches updateLayout.
                    if (index == GameMenu.this.levels.size() - 1) {
                        String login = GameActivity.getLogin();
                        if (login.length() < 2) login = GameApplication.getContext().getString(R.string.loginHint);
                        if (nameText == null || !nameText.equals(login)) {
                            if (texture != null) {
                                texture.release();
                            }
                            float[] scalableSize = new float[]{0};
                            nameText = login;
                            TextureCache.StringTexture tmp = host.host.textureCache.new StringTexture(nameText, host.host.fontSize, Color.WHITE, scalableSize, host.host.fontSize);
                            texture = tmp;
                            textureSize = scalableSize[0];
                            contentSprite.texture = tmp;
                            updateLayout();
                        }
                    }
                    super.addToRenderList();
                }

                @Override
                void onTap() {

                }
            }

            class LevelNumber extends UiElement {
                int index;
                TextureCache.CachedTexture texture;

                LevelNumber(GameRenderer owner, int index) {
                    super(owner, null);
                    this.index = index;
                    backSprite = null;
                    frameSprite = null;
                    contentSprite.color = new float[]{1, 1, 1, 1};
                }

                @Override
                void updateLayout() {
                    if (texture == null) {
                        float[] scalableSize = new float[]{0};
                        // Shows the entry's count as text, 15% of the frame wide and offset +0.4
                        // frame widths from its centre.
                        TextureCache.StringTexture tmp = host.host.textureCache.new StringTexture(GameMenu.this.levels.get(index).count + "", host.host.fontSize, Color.WHITE, scalableSize, host.host.fontSize);
                        texture = tmp;
                        textureSize = scalableSize[0];
                        contentSprite.texture = tmp;
                        if (index == LevelRates.this.levels.size() - 1) {
                            contentSprite.color[2] = 0;
                        }
                    }
                    width = frame.width * 0.15f;
                    height = LevelRates.this.itemSpacing;
                    centerX = frame.centerX + frame.width * 0.4f;
                    centerY = frame.centerY - frame.height / 2 + LevelRates.this.itemSpacing / 2 + LevelRates.this.itemSpacing * (index - scrollPos);
                    super.updateLayout();
                }

                @Override
                void onTap() {

                }
            }

            class LevelRating extends UiElement {
                TextureCache.CachedTexture texture;
                int index;

                LevelRating(GameRenderer owner, int index) {
                    super(owner, null);
                    this.index = index;
                    backSprite = null;
                    frameSprite = null;
                    normalColor = new float[]{1, 1, 1, 1};
                    contentSprite.color = normalColor;
                }

                @Override
                void onTap() {
                }

                @Override
                void updateLayout() {
                    if (texture == null) {
                        float[] scalableSize = new float[]{1};
                        // Places 1 to 3, taken from the entry's id, use picture textures with both
                        // size factors set to 1; any other id is drawn as its number. scalableSize
                        // starts at 1 and ResourceTexture never receives it, so picture rows end
                        // up with textureSize 1.
                        if (levels.get(index).id == 1) {
                            texture = host.host.textureCache.new ResourceTexture(R.drawable.firstPlace);
                            sizeFactors[1] = 1;
                            sizeFactors[0] = 1;
                        } else if (levels.get(index).id == 2) {
                            texture = host.host.textureCache.new ResourceTexture(R.drawable.secondPlace);
                            sizeFactors[1] = 1;
                            sizeFactors[0] = 1;
                        } else if (levels.get(index).id == 3) {
                            texture = host.host.textureCache.new ResourceTexture(R.drawable.thirdPlace);
                            sizeFactors[1] = 1;
                            sizeFactors[0] = 1;
                        } else {
                            texture = host.host.textureCache.new StringTexture(GameMenu.this.levels.get(index).id + "", host.host.fontSize, Color.WHITE, scalableSize, host.host.fontSize);
                        }

                        textureSize = scalableSize[0];
                        contentSprite.texture = texture;
                        if (index == LevelRates.this.levels.size() - 1) {
                            contentSprite.color[2] = 0;
                        }
                    }
                    // The rating column is at -0.4 frame widths, the name is centred and 60% wide,
                    // and the count is at +0.4.
                    width = frame.width * 0.10f;
                    height = LevelRates.this.itemSpacing;
                    centerX = frame.centerX - frame.width * 0.4f;
                    centerY = frame.centerY - frame.height / 2 + LevelRates.this.itemSpacing / 2 + LevelRates.this.itemSpacing * (index - scrollPos);
                    super.updateLayout();
                }
            }

            void layoutLevels() {
                // Does nothing while there is no rate list.
                if (levels == null) return;

                // One row is 0.1 high when aspectX exceeds 1 and 0.05 otherwise. visibleItems is
                // how many whole rows fit in the frame; for example, a frame height of 0.5 with
                // spacing 0.1 gives 5.
                itemSpacing = host.host.aspectX > 1 ? 0.1f : 0.05f;
                int visibleItems = (int) (frame.height / itemSpacing);
                // maxScroll is the highest scroll position. With fewer rows than fit on screen it
                // is negative, scrollBy then clamps scrollTarget below 0, and updateScroll leaves
                // scrollPos unchanged.
                maxScroll = GameMenu.this.levels.size() - visibleItems;
                // Without a drag, a slow list is pulled toward the nearest whole row, and a faster
                // one loses friction per call. At scrollPos 2.3 the fraction 0.3 is under 0.5,
                // giving -0.3 * 0.006 = -0.0018 toward row 2. At 2.7 it gives 0.3 * 0.006 toward
                // row 3.
                if (touchStart == null) {
                    if (Math.abs(velocity) < friction) {
                        velocity = (Math.abs(scrollPos % 1) < 0.5f ? -Math.abs(scrollPos % 1) : (1 - Math.abs(scrollPos % 1))) * friction;
                    } else {
                        velocity = velocity > 0 ? velocity - friction : velocity + friction;
                    }
                    scrollBy(velocity);
                }
                // A row counts as visible while it lies no more than 0.05 of a row past the frame:
                // scrollPos 2.1 gives (int) 3.05 = 3, and scrollPos 2.04 gives (int) 2.99 = 2.
                // maxId never exceeds 20, so rows past index 20 are never built. With scrollPos
                // 2.1 and 7 visible rows, the window is 3 to 8.
                int minId = (int) (Math.max(0, scrollPos) + 0.95f);
                int maxId = (int) Math.min(20, scrollPos + visibleItems - 1);
                //delete invisible items
                for (int i = levelNames.size() - 1; i >= 0; i--) {
                    // The loops run from the end because removing an entry shifts the positions of
                    // those after it. Each row's content texture is released before the row is
                    // removed.
                    if (levelNames.keyAt(i) < minId || levelNames.keyAt(i) > maxId) {
                        if (levelNames.get(levelNames.keyAt(i)).contentSprite.texture != null) {
                            levelNames.get(levelNames.keyAt(i)).contentSprite.texture.release();
                        }
                        levelNames.remove(levelNames.keyAt(i));
                    }
                }
                for (int i = levelRatings.size() - 1; i >= 0; i--) {
                    if (levelRatings.keyAt(i) < minId || levelRatings.keyAt(i) > maxId) {
                        if (levelRatings.get(levelRatings.keyAt(i)).contentSprite.texture != null) {
                            levelRatings.get(levelRatings.keyAt(i)).contentSprite.texture.release();
                        }
                        levelRatings.remove(levelRatings.keyAt(i));
                    }
                }
                for (int i = levelNumbers.size() - 1; i >= 0; i--) {
                    if (levelNumbers.keyAt(i) < minId || levelNumbers.keyAt(i) > maxId) {
                        if (levelNumbers.get(levelNumbers.keyAt(i)).contentSprite.texture != null) {
                            levelNumbers.get(levelNumbers.keyAt(i)).contentSprite.texture.release();
                        }
                        levelNumbers.remove(levelNumbers.keyAt(i));
                    }
                }

                //init visible items
                for (int i = minId; i <= maxId; i++) {
                    // Window indices outside the list are skipped, so a short list builds only its
                    // real rows. Missing rows are created in all three arrays.
                    if (i < 0 || i >= levels.size()) continue;
                    LevelRating levelRating = levelRatings.get(i);
                    if (levelRating == null) {
                        levelRating = new LevelRating(host.host, i);
                        levelRatings.put(i, levelRating);
                    }
                    LevelName levelName = levelNames.get(i);
                    if (levelName == null) {
                        levelName = new LevelName(host.host, i);
                        levelNames.put(i, levelName);
                    }
                    LevelNumber levelNumber = levelNumbers.get(i);
                    if (levelNumber == null) {
                        levelNumber = new LevelNumber(host.host, i);
                        levelNumbers.put(i, levelNumber);
                    }
                }

                // Every kept row is laid out again, because its position depends on the new
                // scrollPos.
                for (int i = 0; i < levelNames.size(); i++) {
                    levelNames.valueAt(i).updateLayout();
                }

                for (int i = 0; i < levelRatings.size(); i++) {
                    levelRatings.valueAt(i).updateLayout();
                }

                for (int i = 0; i < levelNumbers.size(); i++) {
                    levelNumbers.valueAt(i).updateLayout();
                }
            }

            void scrollBy(float offset) {
                // Example: with maxScroll 5, scrollTarget 4.8 plus 0.5 gives 5.3, which is clamped
                // to 5.
                scrollTarget += offset;
                scrollTarget = Math.min(Math.max(0, scrollTarget), maxScroll);
            }

            void updateScroll() {
                // The rows are laid out again when the list is off target, still moving, or more
                // than 0.05 from a whole row. For non-negative positions, (scrollPos + 0.5) % 1 -
                // 0.5 is the signed distance to the nearest row: 2.3 gives 0.3, and 2.7 gives
                // -0.3.
                if (scrollPos != scrollTarget || velocity != 0 || Math.abs((scrollPos + 0.5f) % 1 - 0.5f) > 0.05f) {
                    if (scrollTarget >= 0 && scrollTarget <= maxScroll) {
                        // scrollPos jumps straight to the target. The smooth motion comes from
                        // layoutLevels nudging the target by velocity on each frame.
                        scrollPos = scrollTarget;
                        layoutLevels();
                    }
                }
                // Rows are queued every frame, whether they move or not.
                for (int i = 0; i < levelNames.size(); i++) {
                    levelNames.valueAt(i).addToRenderList();
                }
                for (int i = 0; i < levelRatings.size(); i++) {
                    levelRatings.valueAt(i).addToRenderList();
                }
                for (int i = 0; i < levelNumbers.size(); i++) {
                    levelNumbers.valueAt(i).addToRenderList();
                }
            }

        }

        class LoginField extends UiElement {
            TextureCache.CachedTexture texture;
            String text;
            boolean dirty = false;

            LoginField() {
                super(host.host, null);
                backSprite.texture = host.host.textureCache.new ResourceTexture(R.drawable.ratesFrame);
                frameSprite = null;
            }

            @Override
            void updateLayout() {
                // While editing, the cursor is clamped to -1..length-1 and a bar is inserted after
                // that character. Login "abc" with cursor 0 shows "a|bc", cursor -1 shows "|abc",
                // and an empty login shows only the bar. When not editing, an empty login shows
                // the hint.
                String login = GameActivity.getLogin();
                if (keyboard.editing) {
                    keyboard.cursor = Math.max(-1, keyboard.cursor);
                    keyboard.cursor = Math.min(login.length() - 1, keyboard.cursor);
                    login = login.substring(0, keyboard.cursor + 1) + "|" + login.substring(keyboard.cursor + 1, login.length());
                } else {
                    if (login.length() < 1) {
                        login = GameApplication.getContext().getString(R.string.loginHint);
                    }
                }
                // A texture is built only when the shown string changes, and the old one is
                // released first.
                if (!login.equals(text)) {
                    float[] scalableSize = new float[]{1};
                    if (texture != null) texture.release();
                    TextureCache.StringTexture tmp = host.host.textureCache.new StringTexture(login, host.host.fontSize, Color.WHITE, scalableSize, host.host.fontSize);
                    textureSize = scalableSize[0];
                    contentSprite.texture = tmp;
                    texture = tmp;
                    text = login;
                }
                // Same row as the title, at the mirrored x offset of +0.2 background widths.
                width = background.width * 0.4f;
                height = background.height * 0.10f;
                centerX = background.centerX + background.width * 0.2f;
                centerY = background.centerY - background.height * 0.30f;
                super.updateLayout();
            }

            // maps the touch x on the rendered text to a character position
            void moveCursor(float x) {
                // Ignored while a drag that started on the ranking list is in progress.
                if (levelRates.touchStart != null) return;
                keyboard.editing = true;
                // Estimates the drawn text width from the element's last height and the text's
                // textureSize, converted by the ratio of surface height to width.
                float textWidth = lastHeight * host.host.getSurfaceHeight() * textureSize / host.host.getSurfaceWidth();
                // fraction runs from 0 at the text's left edge to 1 at its right edge. For example, a
                // 10-character login touched at centerX gives cursor 5, which puts the bar after
                // the sixth character.
                float fraction = (x - centerX) / textWidth + 0.5f;
                // The result is clamped to -1..length-1 as in updateLayout. dirty makes the next
                // addToRenderList rebuild the text with the bar.
                keyboard.cursor = (int) (fraction * GameActivity.getLogin().length());
                keyboard.cursor = Math.max(-1, keyboard.cursor);
                keyboard.cursor = Math.min(GameActivity.getLogin().length() - 1, keyboard.cursor);
                Log.d("TMP", "keyBoard.editPosition=" + keyboard.cursor);
                dirty = true;
            }

            @Override
            void onTap() {
            }

            @Override
            void addToRenderList() {
                // A pending change is applied here, at most once per frame.
                if (dirty) {
                    updateLayout();
                    dirty = false;
                }
                // Nothing is queued while the mesh loader still has pending work.
                if (!GameApplication.getMainActivity().getGlesView().renderer.meshLoader.pending.isEmpty())
                    return;
                // Replaces the inherited queuing. Sprites are appended to the batch under the next
                // free key, in back, frame, content order.
                if (backSprite != null) {
                    GameApplication.getMainActivity().getGlesView().renderer.glLayer.batch.nodes.put(GameApplication.getMainActivity().getGlesView().renderer.glLayer.batch.nodes.size(), backSprite);
                }
                if (frameSprite != null) {
                    GameApplication.getMainActivity().getGlesView().renderer.glLayer.batch.nodes.put(GameApplication.getMainActivity().getGlesView().renderer.glLayer.batch.nodes.size(), frameSprite);
                }
                if (contentSprite != null) {
                    GameApplication.getMainActivity().getGlesView().renderer.glLayer.batch.nodes.put(GameApplication.getMainActivity().getGlesView().renderer.glLayer.batch.nodes.size(), contentSprite);
                }
            }
        }

        /**
         * On-screen keyboard for the login. cursor is the index of the character just before the
         * insertion point, and -1 means before the first one. onTap and the login field both clamp
         * it to -1..length-1.
         */
        class Keyboard {
            boolean editing = false;
            /**
             * Starts true, so the first typed letter is upper case. Typing any character turns it
             * off, and the up key toggles it.
             */
            boolean upperCase = true;
            ArrayList<ArrayList<UiElement>> rows = new ArrayList<>();
            int cursor;

            /**
             * Special keys are recognised by comparing label references with these three fields.
             */
            String okLabel = "Ok";
            String backLabel = "back";
            String upLabel = "up";

            Keyboard() {
                int i;
                ArrayList<UiElement> row;

                // Rows are filled from 0 in this order, and each key gets its row and column,
                // which fix its place in KeyButton.updateLayout.
                row = new ArrayList<>();
                i = 0;
                row.add(new KeyButton("!", 0, i++));
                row.add(new KeyButton("@", 0, i++));
                row.add(new KeyButton("^", 0, i++));
                row.add(new KeyButton(".", 0, i++));
                row.add(new KeyButton("_", 0, i++));
                row.add(new KeyButton(",", 0, i++));
                row.add(new KeyButton(okLabel, 0, i++));
                rows.add(row);

                row = new ArrayList<>();
                i = 0;
                row.add(new KeyButton(upLabel, 1, i++));
                row.add(new KeyButton("z", 1, i++));
                row.add(new KeyButton("x", 1, i++));
                row.add(new KeyButton("c", 1, i++));
                row.add(new KeyButton("v", 1, i++));
                row.add(new KeyButton("b", 1, i++));
                row.add(new KeyButton("n", 1, i++));
                row.add(new KeyButton("m", 1, i++));
                row.add(new KeyButton(backLabel, 1, i++));
                rows.add(row);

                row = new ArrayList<>();
                i = 0;
                row.add(new KeyButton("a", 2, i++));
                row.add(new KeyButton("s", 2, i++));
                row.add(new KeyButton("d", 2, i++));
                row.add(new KeyButton("f", 2, i++));
                row.add(new KeyButton("g", 2, i++));
                row.add(new KeyButton("h", 2, i++));
                row.add(new KeyButton("j", 2, i++));
                row.add(new KeyButton("k", 2, i++));
                row.add(new KeyButton("l", 2, i++));
                rows.add(row);

                row = new ArrayList<>();
                i = 0;
                row.add(new KeyButton("q", 3, i++));
                row.add(new KeyButton("w", 3, i++));
                row.add(new KeyButton("e", 3, i++));
                row.add(new KeyButton("r", 3, i++));
                row.add(new KeyButton("t", 3, i++));
                row.add(new KeyButton("y", 3, i++));
                row.add(new KeyButton("u", 3, i++));
                row.add(new KeyButton("i", 3, i++));
                row.add(new KeyButton("o", 3, i++));
                row.add(new KeyButton("p", 3, i++));
                rows.add(row);


                row = new ArrayList<>();
                i = 0;
                row.add(new KeyButton("1", 4, i++));
                row.add(new KeyButton("2", 4, i++));
                row.add(new KeyButton("3", 4, i++));
                row.add(new KeyButton("4", 4, i++));
                row.add(new KeyButton("5", 4, i++));
                row.add(new KeyButton("6", 4, i++));
                row.add(new KeyButton("7", 4, i++));
                row.add(new KeyButton("8", 4, i++));
                row.add(new KeyButton("9", 4, i++));
                row.add(new KeyButton("0", 4, i++));
                rows.add(row);
            }

            void refreshKeys() {
                for (ArrayList<UiElement> row : rows) {
                    for (UiElement element : row) {
                        element.updateLayout();
                    }
                }
            }

            void drawKeys() {
                // Keys are queued only while editing.
                if (!editing) return;
                for (ArrayList<UiElement> row : rows) {
                    for (UiElement element : row) {
                        element.addToRenderList();
                    }
                }
            }

            class KeyButton extends UiElement {
                int row;
                int column;
                TextureCache.CachedTexture upperTexture;
                TextureCache.CachedTexture lowerTexture;
                String label;

                KeyButton(String label, int row, int column) {
                    super(host.host, null);
                    this.row = row;
                    this.column = column;
                    this.label = label;
                    backSprite.texture = host.host.textureCache.new ResourceTexture(R.drawable.ratesFrame);
                    frameSprite = null;
                    backSprite.color = new float[]{1, 1, 1, 1};
                    sizeFactors[0] = 0.9f;
                }

                @Override
                void onTap() {
                    String login = GameActivity.getLogin();
                    // The stored login may have changed since the cursor was set, so the cursor is
                    // clamped before use.
                    cursor = Math.max(-1, cursor);
                    cursor = Math.min(login.length() - 1, cursor);
                    if (label == okLabel) {
                        editing = false;
                        loginField.dirty = true;
                    } else if (label == backLabel) {
                        // Backspace removes the character left of the bar and saves the result:
                        // "abc" with cursor 1 becomes "ac" with cursor 0. At cursor -1 nothing is
                        // removed.
                        if (cursor > -1) {
                            login = login.substring(0, cursor) + login.substring(cursor + 1, login.length());
                            SettingsStore.saveString("login", GameApplication.getContext(), login);
                            cursor--;
                        }
                    } else if (label == upLabel) {
                        upperCase = !upperCase;
                    } else {
                        // A login of 16 or more characters takes no more input. Otherwise the
                        // character goes in after the cursor and the cursor follows it: "ab" with
                        // cursor 0 and key x gives "axb" with cursor 1.
                        if (login.length() > 15) return;
                        login = login.substring(0, cursor + 1) + (upperCase ? label.toUpperCase() : label) + login.substring(cursor + 1, login.length());
                        SettingsStore.saveString("login", GameApplication.getContext(), login);
                        cursor++;
                        upperCase = false;
                    }
                    Log.d("TMP", "keyBoard.editPosition=" + cursor);
                    // Every key marks the login field dirty, so its next draw shows the new text
                    // and cursor.
                    loginField.dirty = true;
                }

                @Override
                void addToRenderList() {
                    // The case texture is chosen on every frame, so toggling upperCase needs no
                    // relayout.
                    contentSprite.texture = upperCase ? upperTexture : lowerTexture;
                    super.addToRenderList();
                }

                @Override
                void updateLayout() {
                    if (lowerTexture == null) {
                        float[] scalableSize = new float[]{1};
                        // Backspace and shift share one picture texture for both cases. Letter
                        // keys get two string textures that share the larger textureSize, so a key
                        // keeps its scale when the case changes.
                        if (label == backLabel) {
                            upperTexture = lowerTexture = host.host.textureCache.new ResourceTexture(R.drawable.backspaceKey);
                        } else if (label == upLabel) {
                            upperTexture = lowerTexture = host.host.textureCache.new ResourceTexture(R.drawable.shiftKey);
                        } else {
                            TextureCache.StringTexture upper = host.host.textureCache.new StringTexture(label.toUpperCase(), host.host.fontSize, Color.WHITE, scalableSize, host.host.fontSize);
                            upperTexture = upper;
                            TextureCache.StringTexture lower = host.host.textureCache.new StringTexture(label, host.host.fontSize, Color.WHITE, scalableSize, host.host.fontSize);
                            lowerTexture = lower;
                            upper.textureSize = lower.textureSize = Math.max(upper.textureSize, lower.textureSize);
                        }
                        textureSize = scalableSize[0];
                        contentSprite.texture = lowerTexture;
                        contentSprite.color[2] = 0;
                    }
                    // Each row splits the full width evenly. Row 3 has 10 keys, so each is 0.1
                    // wide and column 2 is centred at 0.05 + 0.2 = 0.25. Rows are 0.07 high and
                    // run down from y = 1: row 0 is centred at 0.965, row 4 at 0.685.
                    width = 1.0f / Keyboard.this.rows.get(row).size();
                    height = 1.0f * 7 / 100;
                    centerX = width / 2 + width * column;
                    centerY = 1.0f - height / 2 - height * row;
                    super.updateLayout();
                }
            }
        }
    }

    private class ScoreButton extends UiElement {
        String scoreText;
        private TextureCache.CachedTexture texture;
        private String shownScore;


        private ScoreButton() {
            super(host.host, null);
            // Half-transparent background; the content is the total score at double font size.
            backSprite.color = normalColor = new float[]{1f, 1f, 1f, 0.5f};
        }

        @Override
        void onTap() {
            Log.d("TMP", "StartButton click");
        }

        @Override
        void addToRenderList() {
            // A relayout happens here only when scoreText is set and differs from the text last
            // turned into a texture. Otherwise the sprites are queued as they are.
            if(scoreText==null||scoreText.equals(shownScore)) {
                super.addToRenderList();
                return;
            }
            updateLayout();
            super.addToRenderList();
        }

        @Override
        void updateLayout() {
            // Reads the total score on every layout. The texture is rebuilt, and the old one
            // released, only when its text changed.
            scoreText=""+GameApplication.getMainActivity().getScoreAllLevels();
            if(!scoreText.equals(shownScore)){
                if(texture!=null){
                    texture.release();
                }
                float[] textSize = new float[]{0};
                TextureCache.StringTexture tmp = host.host.textureCache.new StringTexture(scoreText, host.host.fontSize * 2, Color.WHITE, textSize, host.host.fontSize * 2);
                textureSize = textSize[0];
                contentSprite.texture = tmp;
                texture = tmp;
                shownScore = scoreText;
            }
            if (host.host.aspectX > 1) {
                centerX = 0.88f;
                centerY = 0.1f;
                width = 0.24f;
                height = 0.2f;
            } else {
                centerX = 0.85f;
                centerY = 0.045f;
                width = 0.30f;
                height = 0.09f;
            }
            super.updateLayout();
        }
    }

    private class StartButton extends UiElement {
        TextureCache.CachedTexture texture;
        private GameRenderer scene;
        float pulsePeriodA = 500;
        float pulsePeriodB = 500;

        private StartButton(GameRenderer scene) {
            super(scene, null);
            this.scene = scene;
            backSprite.texture = host.host.tertiaryLayer;
            frameSprite.texture = host.host.quaternaryLayer;
        }

        @Override
        void onTap() {
            // Stops the level strip before switching to the play screen.
            scroller.scrollList.velocity = 0;
            host.setNextScreen(host.playScreen);
            Log.d("TMP", "StartButton click");
        }

        @Override
        void addToRenderList() {
            // Layout runs every frame so the pulse follows the clock.
            updateLayout();
            super.addToRenderList();
        }

        @Override
        void updateLayout() {
            if (texture == null) {
                float[] textSize = new float[]{0};
                TextureCache.StringTexture tmp = scene.textureCache.new StringTexture(GameApplication.getContext().getString(R.string.startText), host.host.fontSize * 2, Color.WHITE, textSize, host.host.fontSize * 2);
                textureSize = textSize[0];
                contentSprite.texture = tmp;
                texture = tmp;
            }
            centerX = 0.5f;
            centerY = 0.4f;
            // pulsing size
            if (scene.aspectX > 1) {
                // Each size is a sine of the time with period 2 * pi * 500 ms, about 3.14 s, and
                // the modulo keeps the sine argument within one period. With aspectX above 1,
                // width and height move between 0.18 and 0.22. Otherwise width moves between 0.47
                // and 0.53 and height between 0.09 and 0.11.
                width = (float) (Math.sin(System.currentTimeMillis() % (2 * Math.PI * pulsePeriodA) / pulsePeriodA) * 0.02 + 0.20f);
                height = (float) (Math.sin(System.currentTimeMillis() % (2 * Math.PI * pulsePeriodB) / pulsePeriodB) * 0.02 + 0.20f);
            } else {
                width = (float) (Math.sin(System.currentTimeMillis() % (2 * Math.PI * pulsePeriodA) / pulsePeriodA) * 0.03 + 0.50);
                height = (float) (Math.sin(System.currentTimeMillis() % (2 * Math.PI * pulsePeriodB) / pulsePeriodB) * 0.01 + 0.10f);
            }
            super.updateLayout();
        }
    }

    private class SettingsButton extends UiElement {
        private GameRenderer scene;

        private SettingsButton(GameRenderer scene) {
            super(scene, null);
            this.scene = scene;
        }

        @Override
        void onTap() {
            Log.d("TMP", "SettingsButton click");
            host.setNextScreen(host.settingsScreen);
        }

        @Override
        void updateLayout() {
            if (contentSprite.texture == null) {
                // The icon is loaded on the first layout, with maxSize set to 20% of the smaller
                // surface dimension. It sits at the same height as the score button, on the other
                // side.
                int textureResolution = (int) (Math.min(host.host.getSurfaceWidth(), host.host.getSurfaceHeight()) * 0.2f);
                Log.d("TMP", "settingsMessage maxSize=" + textureResolution);

                contentSprite.texture = scene.textureCache.new ResourceTexture(R.drawable.settingsIcon);
                ((TextureCache.ResourceTexture) contentSprite.texture).maxSize = textureResolution;
            }
            if (scene.aspectX > 1) {
                centerX = 0.06f;
                centerY = 0.1f;
                width = 0.12f;
                height = 0.20f;
            } else {
                centerX = 0.075f;
                centerY = 0.045f;
                width = 0.15f;
                height = 0.090f;
            }
            super.updateLayout();
        }
    }

    /**
     * Holds the horizontal level strip and the page toggle. page is 0 or 1, and slideValue walks
     * toward it by step each frame. shownValue, the value the layouts read, follows slideValue, so
     * the toggle, the frame and the items slide together.
     */
    private class LevelSelector {
        private LevelScroll scrollList;
        PageToggle toggleButton;
        boolean dirty = false;
        float step = 0.1f;
        float shownValue;
        float slideValue;
        int page = 0;

        LevelSelector(GameRenderer host) {
            toggleButton=new PageToggle(host);
            // The toggle joins GameMenu.controls, so it is hit-tested, laid out and drawn with the
            // other buttons.
            controls.add(toggleButton);
            scrollList = new LevelScroll(host);
        }

        void refresh() {
            scrollList.layoutItems();
            toggleButton.updateLayout();
        }

        void update() {
            // dirty, set by resetLevelTexture, forces one refresh on the next frame.
            if (dirty) {
                refresh();
                dirty = false;
            }
            float dTarget = Math.abs(slideValue - page);
            if (dTarget < step) {
                slideValue = page;
            } else {
                slideValue = page > slideValue ? slideValue + step : slideValue - step;
            }
            // A layout pass runs only while the page slide is in progress. slideValue moves 0.1
            // per frame, so a page switch takes about ten frames.
            if (shownValue != slideValue) {
                shownValue = slideValue;
                refresh();
            }
            scrollList.updateScroll();
        }

        class PageToggle extends UiElement {
            TextureCache.CachedTexture texture;

            PageToggle(GameRenderer owner) {
                super(owner, null);
            }

            @Override
            void onTap() {
                // Flips page between 0 and 1; update animates the change.
                page = (page + 1) % 2;
            }

            @Override
            void addToRenderList() {
                super.addToRenderList();
            }

            @Override
            void updateLayout()    {
                if (texture == null) {
                    float[] textSize = new float[]{0};
                    TextureCache.StringTexture tmp = host.host.textureCache.new StringTexture(GameApplication.getContext().getString(R.string.toggleText), host.host.fontSize * 2, Color.WHITE, textSize, host.host.fontSize * 2);
                    textureSize = textSize[0];
                    contentSprite.texture = tmp;
                    texture = tmp;
                }
                if (host.host.aspectX > 1) {
                    width = 0.2f;
                    height = 0.14f;
                    centerX = 0.5f;
                    // With aspectX above 1, the toggle rises by one frame height per page: page 0
                    // at 0.07, page 1 at 0.07 + 0.17 = 0.24. Otherwise it moves from 0.045 to
                    // 0.225.
                    centerY = height / 2 + shownValue * scrollList.frame.height;
                } else {
                    centerX = 0.5f;
                    centerY = 0.045f + shownValue * 0.18f;
                    width = 0.4f;
                    height = 0.09f;
                }
                super.updateLayout();
            }
        }

        private class LevelScroll {
            /**
             * The highest position the strip may reach, read from GameActivity.getLevelId on each
             * layout; items past it are drawn locked.
             */
            int maxIndex = 0;
            float scrollPos = -1;
            float targetPos = 0;
            float velocity = 0;
            float maxVelocity = 5;
            float friction = 0.03f;
            ScrollFrame frame;
            TextureCache.ResourceTexture closedLevelTexture;

            SparseArray<LevelItem> items = new SparseArray<>();
            float[] dragStart;
            Long lastTime;

            LevelScroll(GameRenderer host) {
                frame = new ScrollFrame(host);
                //load current level
                targetPos = scrollPos = Math.min(Integer.MAX_VALUE, GameActivity.getLevelId());
                Log.i("TMP", "MyScrollable scrollNew=" + targetPos);
            }

            void layoutItems() {
                Log.i("TMP", "MyScrollable init scrollNew=" + targetPos);
                Log.i("TMP", "MyScrollable init scroll=" + scrollPos);
                Log.i("TMP", "MyScrollable init scrollSpeed=" + velocity);

                // The frame is laid out first because the items size and place themselves from it.
                frame.updateLayout();
                maxIndex = Math.min(Integer.MAX_VALUE, GameActivity.getLevelId());
                // Same friction rule as the ranking list, with friction 0.03. At scrollPos 4.7
                // with a slow velocity, the result is (1 - 0.7) * 0.03 = 0.009 toward position 5.
                if (dragStart == null) {
                    if (Math.abs(velocity) < friction) {
                        velocity = Math.abs(scrollPos % 1) < 0.5f ? -Math.abs(scrollPos % 1) * friction : (1 - Math.abs(scrollPos % 1)) * friction;
                    } else {
                        velocity = velocity > 0 ? velocity - friction : velocity + friction;
                    }
                    scrollBy(velocity);
                }
                // Items are kept within three positions of scrollPos and at most two past
                // maxIndex. At 4.7 with maxIndex 5, the window is 1 to 7, where 6 and 7 are
                // locked.
                int minId = (int) Math.max(0, scrollPos - 3);
                int maxId = (int) Math.min(maxIndex + 2, scrollPos + 3);
                //delete invisible items
                for (int i = items.size() - 1; i >= 0; i--) {
                    if (items.keyAt(i) < minId || items.keyAt(i) > maxId) {
                        int key = items.keyAt(i);
                        // Only items at or below maxIndex own a number texture. Items past it all
                        // share closedLevelTexture, so releasing one of those would take the
                        // closed-level picture away from every other locked item.
                        if (key <= maxIndex) items.get(key).contentSprite.texture.release();
                        items.remove(key);
                    }
                }
                //init visible items
                for (int i = minId; i <= maxId; i++) {
                    // Missing items in the window are created. Every kept item is then laid out,
                    // since its position, fade and colour depend on scrollPos.
                    LevelItem levelButton = items.get(i);
                    if (levelButton == null) {
                        levelButton = new LevelItem(host.host, i);
                        items.put(i, levelButton);
                    }
                }
                for (int i = 0; i < items.size(); i++) {
                    items.valueAt(i).updateLayout();
                }
                Log.i("TMP", "MyScrollable init end scrollNew=" + targetPos);
                Log.i("TMP", "MyScrollable init end scroll=" + scrollPos);
            }

            void scrollBy(float offset) {
                // The target is clamped to 0..maxIndex. currentLevel follows the rounded current
                // position, not the target: 2.5 rounds to 3 and 2.4 to 2.
                scroller.scrollList.targetPos += offset;
                scroller.scrollList.targetPos = Math.min(Math.max(0, scroller.scrollList.targetPos), scroller.scrollList.maxIndex);

                int levelIndex = Math.round(scrollPos);
                if (GameApplication.getMainActivity().currentLevel != levelIndex) {
                    GameApplication.getMainActivity().currentLevel = levelIndex;
                }
            }

            void updateScroll() {
                if (scrollPos != targetPos || velocity != 0 || Math.abs((scrollPos + 0.5f) % 1 - 0.5f) > 0.05f) {
                    // snap to the nearest level once the scroll has almost stopped
                    if (Math.abs(velocity) < 0.01 && Math.abs((scrollPos + 0.5f) % 1 - 0.5f) < 0.05f) {
                        // The target is rounded and both positions are set to it. The next
                        // layoutItems then computes zero velocity, so later frames skip the
                        // relayout until a drag, a tap or scrollBy moves the target.
                        targetPos = Math.round(targetPos);
                        velocity = 0;
                        targetPos = scrollPos = targetPos;
                        Log.d("TMP", "fix");
                    }
                    // Positions outside 0..maxIndex are held back, leaving scrollPos where it was.
                    if (targetPos >= 0 && targetPos <= maxIndex) {
                        scrollPos = targetPos;
                        layoutItems();
                    }
                }

                frame.addToRenderList();

                for (int i = 0; i < items.size(); i++) {
                    items.valueAt(i).addToRenderList();
                }
            }

            class ScrollFrame extends UiElement {
                TextureCache.ResourceTexture texture;


                ScrollFrame(GameRenderer host) {
                    super(host, null);
                    backSprite.color = new float[]{1f, 1, 1, 1};
                    frameSprite = null;
                    contentSprite = null;
                }

                @Override
                void onTap() {

                }

                @Override
                void updateLayout() {
                    if (texture == null) {
                        backSprite.texture = texture = host.host.textureCache.new ResourceTexture(R.drawable.levelFrame);
                        int textureResolution = (int) (Math.min(host.host.getSurfaceWidth(), host.host.getSurfaceHeight()) * 0.9f);
                        Log.d("TMP", "frame1 maxSize=" + textureResolution);
                        texture.maxSize = textureResolution;
                    }
                    if (host.host.aspectX > 1) {
                        width = 0.5f;
                        height = 0.17f;
                        centerX = 0.5f;
                        // The frame moves with shownValue. With aspectX above 1 and height 0.17,
                        // its centre is at -0.085 on page 0 and 0.085 on page 1; otherwise it is
                        // at -0.045 and 0.135.
                        centerY = -height / 2 + shownValue * height;
                    } else {
                        centerX = 0.5f;
                        centerY = -0.045f + shownValue * 0.18f;
                        width = 0.8f;
                        height = 0.09f;
                    }
                    super.updateLayout();
                }
            }

            class LevelItem extends UiElement {
                int index;
                TextureCache.CachedTexture texture;

                LevelItem(GameRenderer owner, int index) {
                    super(owner, null);
                    this.index = index;
                    backSprite.texture = owner.textureCache.new ResourceTexture(R.drawable.levelButton);
                    frameSprite = null;
                    normalColor = new float[]{1f, 1, 1, 1};
                    backSprite.color = normalColor;
                }

                @Override
                void onTap() {
                    // Not clamped; updateScroll moves the strip straight to this index only when
                    // it lies within 0..maxIndex.
                    targetPos = index;
                    Log.d("TMP", "Click " + (index + 1));
                }

                @Override
                void updateLayout() {
                    if (texture == null) {
                        float[] scaleBuffer = new float[]{1};
                        // Locked items share closedLevelTexture, created once with maxSize set to
                        // 15% of the smaller surface dimension. Unlocked items show their 1-based
                        // number, so index 0 reads 1.
                        if (index > maxIndex) {
                            if (index <= Integer.MAX_VALUE) {
                                if (closedLevelTexture == null) {
                                    closedLevelTexture = host.host.textureCache.new ResourceTexture(R.drawable.closedLevel);
                                    int textureResolution = (int) (Math.min(host.host.getSurfaceWidth(), host.host.getSurfaceHeight()) * 0.15f);
                                    Log.d("TMP", "closedLevel maxSize=" + textureResolution);
                                    closedLevelTexture.maxSize = textureResolution;
                                }
                                texture = closedLevelTexture;
                            }
                        } else {
                            texture = host.host.textureCache.new StringTexture((index + 1) + "", host.host.fontSize, Color.WHITE, scaleBuffer, host.host.fontSize);
                        }
                        textureSize = scaleBuffer[0];
                        contentSprite.texture = texture;
                    }
                    // fade out items away from the current position
                    normalColor[3] = contentSprite.color[3] = 1 - Math.abs(index - scrollPos) / 2.2f;
                    // Fade example: distance 0 gives alpha 1, distance 1 about 0.55, distance 2
                    // about 0.09, and distance 3 a negative value. Per-level records are read from
                    // SettingsStore on every layout, under "bonusesCount_" and "level_" followed
                    // by the index.
                    int bonusesCount = SettingsStore.readInt("bonusesCount_" + this.index, GameApplication.getContext());
                    int bestMoves = SettingsStore.readInt("level_" + this.index, GameApplication.getContext());

                    // The current item and locked items stay white. Items below maxIndex with a
                    // nonzero bonusesCount are tinted from r = bestMoves / bonusesCount: red 1 -
                    // 3(r - 0.5), green 3(r - 0.5), blue 0. So r = 0.5 gives red, r = 0.6 gives
                    // 0.7 red and 0.3 green, and r near 0.83 gives green. With bonusesCount 0, the
                    // colour is left as it was.
                    if (index >= maxIndex) {
                        contentSprite.color[0] = 1f;
                        contentSprite.color[1] = 1f;
                        contentSprite.color[2] = 1f;
                    } else {
                        if (bonusesCount != 0) {
                            contentSprite.color[0] = 1f - (3 * (1.0f * bestMoves / bonusesCount - 0.5f));
                            contentSprite.color[1] = 3 * (1.0f * bestMoves / bonusesCount - 0.5f);
                            contentSprite.color[2] = 0;
                        }
                    }

                    // Items are spaced one width apart from x = 0.5, so index 5 at scrollPos 4.7
                    // with width 0.15 sits at 0.545. With aspectX above 1 the width is a fifth of
                    // the frame, so about five items span it.
                    if (host.host.aspectX > 1) {
                        width = LevelScroll.this.frame.width / 5;
                        height = LevelScroll.this.frame.height;
                        centerX = 0.5f + (index - scrollPos) * width;
                        centerY = -height / 2 + shownValue * height;
                    } else {
                        width = 0.15f;
                        height = 0.09f;
                        centerX = 0.5f + (index - scrollPos) * width;
                        centerY = -0.045f + shownValue * 0.18f;
                    }
                    super.updateLayout();
                }
            }
        }
    }
}
