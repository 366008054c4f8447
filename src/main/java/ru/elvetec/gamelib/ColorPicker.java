/*
 * Supplies RGBA colours as float arrays: one shared opaque white, and a fresh random opaque colour
 * on each call, drawn from a single Random.
 */
package ru.elvetec.gamelib;

import java.util.Random;

/**
 * RGBA colours for scene nodes.
 */
public class ColorPicker {
    public static final float[] WHITE_COLOR = {1f, 1f, 1f, 1f};
    private static final Random random = new Random();

    public static float[] randomColor() {
        return new float[]{random.nextFloat(), random.nextFloat(), random.nextFloat(), 1f};
    }
}
