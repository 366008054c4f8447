/*
 * Base for scene objects: volatile position and rotation, a scale, and a step hook that does
 * nothing unless overridden.
 */
package ru.elvetec.gamelib;

public abstract class SceneObject {

    public volatile float x = 0, y = 0, z = 0;
    public volatile float turnX = 0, turnY = 0, turnZ = 0;
    public float size = 1;

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }

    public float getZ() {
        return z;
    }

    public void step() {

    }
}
