/*
 * Base for on-screen controls built from a back, a frame and a content sprite. Elements are placed
 * by a center and size in 0..1 screen units with y pointing down. updateLayout turns these into
 * clip-space model matrices and fits the content texture inside. contains hit-tests in the same
 * units. Both colors are read from the main activity's renderer when the fields initialize, so
 * that renderer must exist before any element is built.
 */
package ru.elvetec.gamelib;

abstract class UiElement {
    float[] normalColor = GameApplication.getMainActivity().getGlesView().renderer.buttonColor;
    private float[] pressedColor = GameApplication.getMainActivity().getGlesView().renderer.buttonPressedColor;
    float textureSize = 1;
    volatile float centerY;
    volatile float centerX;
    volatile float width;
    volatile float height;
    GameRenderer renderer;
    SceneNode backSprite;
    public float[] sizeFactors = new float[]{0.8f, 0.6f};
    SceneNode frameSprite;
    SceneNode contentSprite;
    float lastHeight;

    void setPressed(boolean isPressed) {
        if (backSprite != null)
            if (isPressed) {
                backSprite.color = pressedColor;
            } else {
                backSprite.color = normalColor;
            }
    }

    UiElement(GameRenderer renderer, TextureCache.CachedTexture t) {
        this.renderer = renderer;
        float[] modelMatrix = new float[16];
        backSprite = new SceneNode(renderer.plane, 0, renderer.primaryLayer, modelMatrix);
        backSprite.color = normalColor;
        frameSprite = new SceneNode(renderer.plane, 0, renderer.secondaryLayer, modelMatrix);
        contentSprite = new SceneNode(renderer.plane, 0, t, new float[16]);
    }

    abstract void onTap();
    void addToRenderList() {
        // Each node is keyed by the batch's current size, so back, frame and content are appended
        // in that order.
        if (backSprite != null) renderer.glLayer.batch.nodes.put(renderer.glLayer.batch.nodes.size(), backSprite);
        if (frameSprite != null) renderer.glLayer.batch.nodes.put(renderer.glLayer.batch.nodes.size(), frameSprite);
        if (contentSprite != null) renderer.glLayer.batch.nodes.put(renderer.glLayer.batch.nodes.size(), contentSprite);
    }

    // Fits the texture into the w x h area keeping its aspect ratio
    float[] fitTexture(float w, float h, int maxSize, float textureSize) {
        float surfW = renderer.getSurfaceWidth() * w;
        float surfH = renderer.getSurfaceHeight() * h;
        float areaAspect = surfW / surfH;
        float textureRatio = maxSize / textureSize;
        // Example on a 1000 by 2000 surface with w 0.4, h 0.08, textureSize 4 and maxSize 4.
        // areaAspect is 400 / 160 = 2.5, and 4 / 2.5 × 0.4 = 0.64, which exceeds w. That gives
        // fitH 0.05 and a width of 0.4, i.e. 400 by 100 px, keeping the 4:1 ratio.
        textureSize /= areaAspect;
        textureSize *= w;
        float fitH = h;
        if (textureSize > w) {
            fitH = h * (w / textureSize);
            textureSize *= (w / textureSize);
        }
        if (fitH > h) {
            textureSize *= (h / fitH);
            fitH *= (h / fitH);
        }
        return new float[]{textureSize * textureRatio, fitH};
    }

    void updateLayout() {
        if (backSprite != null)
            backSprite.setModelMatrix(centerX * 2f - 1f, -centerY * 2f + 1f, 0f, width * 2f, height * 2, 1f, 0f, 0f, 0f);
        if (contentSprite == null) {
            return;
        }
        float maxW = width * sizeFactors[0];
        float maxH = height * sizeFactors[1];
        int maxSize = 1;
        if (contentSprite.texture instanceof TextureCache.StringTexture) {
            maxSize = ((TextureCache.StringTexture) contentSprite.texture).textureSize;
        } else {
            // Smallest power of two up to 32 that is not below textureSize, otherwise 1
            if (textureSize > 1) {
                // Example: a textureSize of 3 gives 4, and 40 exceeds 32 so falls back to 1.
                for (int i = 0; i < 6; i++) {
                    maxSize = (int) Math.round(Math.pow(2, i));
                    if (textureSize > maxSize) {
                        continue;
                    }
                    break;
                }
                if (textureSize > maxSize) {
                    maxSize = 1;
                }
            }
        }
        float[] fits = fitTexture(maxW, maxH, maxSize, textureSize);
        contentSprite.setModelMatrix(centerX * 2f - 1f, -centerY * 2f + 1f, 0f, fits[0] * 2f, fits[1] * 2f, 1f, 0f, 0f, 0f);
        lastHeight = maxH;
    }

    boolean contains(float lx, float ly) {
        // Strict comparisons leave points exactly on an edge outside the element.
        return Math.abs(lx - centerX) < this.width / 2 && Math.abs(ly - centerY) < this.height / 2;
    }
}
