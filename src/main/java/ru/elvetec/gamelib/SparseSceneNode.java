/*
 * Scene node with sparse int and float slots, built with a null model, texture and matrix and
 * frame 0.
 */
package ru.elvetec.gamelib;

import android.util.SparseArray;

public class SparseSceneNode extends SceneNode  {
    public SparseArray<Integer> intValues;
    public SparseArray<Float> floatValues;

    protected SparseSceneNode() {
        super(null,0,null,null);
    }
}
