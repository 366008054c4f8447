/*
 * Base for screen quads placed in fractions of the surface, with y growing downward.
 * updateModelMatrix turns x, y, width and height into the scene node's model matrix, optionally
 * fitting the size to aspect, and containsPoint hit-tests against the size it last computed.
 * register adds the node to the renderer's batch under a key equal to the batch's current size;
 * subclasses supply update.
 */
package ru.elvetec.gamelib;

import android.util.SparseArray;

public abstract class Sprite{

    SceneNode model;
    public float x;
    public float y;
    public float width;
    public float height;
    public float angle;
    public boolean keepAspect;
    boolean visible;
    GameRenderer renderer;
    float drawHeight;
    float drawWidth;
    float aspect;

    public abstract void update();

    void updateModelMatrix() {
        if (keepAspect) {
            float[] sizes = fitSize(width, height, 1, aspect);
            drawWidth = sizes[0];
            drawHeight = sizes[1];
        }else {
            drawWidth = width;
            drawHeight = height;
        }
        // Maps 0..1 to -1..1 with y flipped and doubles sizes since that range spans 2: x 0.25
        // gives -0.5.
        model.setModelMatrix(x * 2 - 1, -y * 2 + 1, 0, drawWidth * 2, drawHeight * 2, 1f, 0, 0, angle);

    }

    /**
     * Treats x, y as the center and uses the sizes from the last updateModelMatrix.
     */
    boolean containsPoint(float x, float y){
        if ((Math.abs(x-this.x)<drawWidth/2)&&(Math.abs(y-this.y)<drawHeight/2))
            return true;
        else return false;
    }

    float[] fitSize(float width, float height, int textureWidth, float textureHeight) {
        float w = renderer.getSurfaceWidth()*width;
        float h = renderer.getSurfaceHeight()*height;
        float targetAspect = w/h;
        float contentAspect = textureWidth/textureHeight;
        float newWidth = textureHeight/targetAspect*width;
        float newHeight = height;
        if (newWidth > width) {
            float val = width / newWidth;
            newHeight *= val;
            newWidth *= val;
        }
        if (newHeight > height) {
            float val = height / newHeight;
            newHeight *= val;
            newWidth *= val;
        }
        newWidth = newWidth*contentAspect;
        return new float[]{newWidth, newHeight};
    }

    void register (){
        if (model!=null) {
            SparseArray<SceneNode> nodes = renderer.glLayer.batch.nodes;
            nodes.put(nodes.size(), model);
        }
    }
}
