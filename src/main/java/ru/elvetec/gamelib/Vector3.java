/*
 * Mutable three-component float vector backed by an array. add, subtract, scale, normalize and the
 * setters change it in place, while cross returns a new vector. getValues hands out the backing
 * array itself, so writes to it change the vector.
 */
package ru.elvetec.gamelib;

public class Vector3 {
    float[] values;

    public Vector3() {
        values = new float[3];
    }

    public Vector3(float x, float y, float z) {
        values = new float[3];
        values[0] = x;
        values[1] = y;
        values[2] = z;
    }

    public Vector3(Vector3 v) {
        values = new float[3];
        values[0] = v.values[0];
        values[1] = v.values[1];
        values[2] = v.values[2];
    }


    public void add(Vector3 v) {
        values[0] += v.values[0];
        values[1] += v.values[1];
        values[2] += v.values[2];
    }

    public float getX() {
        return values[0];
    }
    public float getY() {
        return values[1];
    }
    public float getZ() {
        return values[2];
    }

    public void scale(float m) {
        values[0] *= m; values[1] *= m; values[2] *= m;
    }

    public boolean equals(Object v1) {
        return this.getX() == ((Vector3) v1).getX() && this.getY() == ((Vector3) v1).getY() && this.getZ() == ((Vector3) v1).getZ();
    }

    public void normalize(){
        double magnitude = Math.sqrt(values[0] * values[0] + values[1] * values[1] + values[2] * values[2]);
        // A zero vector is left unchanged instead of being divided by zero; for example, (3, 0, 4)
        // becomes (0.6, 0, 0.8).
        if (magnitude == 0) {
            return;
        } else {
            values[0] /=magnitude;
            values[1] /=magnitude;
            values[2] /=magnitude;
        }
    }

    public void setX(float xx) {
        values[0] = xx;
    }

    public void set(float xx, float yy, float zz) {
        values[0] = xx;
        values[1] = yy;
        values[2] = zz;
    }

    public void setY(float yy) {
        values[1] = yy;
    }

    public void setZ(float zz) {
        values[2] = zz;
    }

    public void subtract(Vector3 v) {
        values[0] -= v.values[0];
        values[1] -= v.values[1];
        values[2] -= v.values[2];
    }

    public float[] getValues() {
        return values;
    }

    public Vector3 cross(Vector3 v) {
        // Computes v × this, the negation of this × v: with this = (1, 0, 0) and v = (0, 1, 0) the
        // result is (0, 0, −1).
        return new Vector3(
                v.getY() * this.getZ() - v.getZ() * this.getY(),
                v.getZ() * this.getX() - v.getX() * this.getZ(),
                v.getX() * this.getY() - v.getY() * this.getX());
    }

    @Override
    public String toString() {
        return "X:" + values[0] + " Y:" + values[1] + " Z:" + values[2];
    }
}
