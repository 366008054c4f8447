/*
 * Renders a level as a sliding window of integer Y lines around the eye, and lays out the order of
 * work in each frame. drawFrame resets state when the level object changes, places the light and
 * the eye, then works out the new line range. It removes lines that left the range and creates
 * lines that entered it, through both the subclass hooks and every registered SameModelsBatch.
 * Batches register themselves in allModelsByOne when they are constructed and keep nodes per line;
 * transparent nodes are also gathered per line in the shared allTransparent map. drawSameModels
 * draws the opaque batches first and the transparent lines after them, and a non-null times list
 * collects labelled timestamps.
 */
package ru.elvetec.gamelib;

import android.opengl.GLES20;
import android.util.SparseArray;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Random;

import static android.opengl.GLES20.GL_CULL_FACE;
import static android.opengl.GLES20.glEnable;

public abstract class LevelRenderer {
    protected GameRenderer myRenderer;
    /**
     * The start of 0 and end of -1 form an empty range, so the first frame creates every line of
     * the new range.
     */
    public int startDraw = 0;
    public int endDraw = -1;
    public GameLevel levelToDraw;
    public float zaSpinoyDist = 6f;//  Расстрояние по Y, за спиной Героини, с которого рисуем
    public long frameTimeMs;
    public int frame;
    public ViewCorners viewCorners = new ViewCorners();
    /**
     * Keyed by line, filled by SameModelsBatch.addLineTransparent, and drained per line as lines
     * leave the range or all at once on a level change.
     */
    public SparseArray<ArrayList<SceneNode>> allTransparent = new SparseArray<ArrayList<SceneNode>>();
    /**
     * Each SameModelsBatch adds itself in its constructor, so a batch is drawn and updated as soon
     * as it has been constructed.
     */
    public ArrayList<SameModelsBatch> allModelsByOne = new ArrayList<SameModelsBatch>();


    public LevelRenderer(GameRenderer renderer){
        myRenderer = renderer;
    }

    /**
     * Called for each line entering the range, after every batch has created that line.
     */
    public abstract void createLine(int i);

    public abstract void newLevelCreated();

    /**
     * Called for each line leaving the range, before allTransparent and the batches drop that
     * line.
     */
    public abstract void removeLine(int i);

    /**
     * Called at the start of every frame, before the level-change check.
     */
    public abstract void createAll();

    /**
     * Called last in a frame, after startDraw and endDraw already hold the new range.
     */
    public abstract void draw();

    public float girlX, girlY, girlZ;
    public Random random = new Random();
    public Renderer.ShaderProgram programForTransparent;

    /**
     * A null times list turns off every timing entry; otherwise each stage appends a label and a
     * millisecond timestamp.
     */
    void drawFrame(ArrayList<Object[]> times, int frame, long now){
        this.frame = frame;
        this.frameTimeMs = now;
        glEnable(GL_CULL_FACE);

        createAll();

        // Compares by reference, so a new level object resets all per-line state even if its
        // content matches the old level.
        if (levelToDraw!=GameApplication.getMainActivity().getLevel()) {
            levelToDraw = GameApplication.getMainActivity().getLevel();
            allTransparent.clear();
            for (SameModelsBatch same:allModelsByOne)
            same.clear();
            // With the range emptied, the creation loop below finds no line inside the old range
            // and creates every line of the new one.
            startDraw = 0;
            endDraw = -1;
            newLevelCreated();
        }
        // Without a level the hero positions keep their last values, and setLight and setEye still
        // use them.
        if (levelToDraw!=null) rememberPositions();
        setLight();

        setEye();
        myRenderer.updateViewMatrix();
        if (times!=null) times.add(new Object[]{"setEye", System.currentTimeMillis()});

        viewCorners.update();
        if (times!=null) times.add(new Object[]{" viewCorners.update()", System.currentTimeMillis()});

        // The casts truncate toward zero: with eye Y 20, zaSpinoyDist 6 and a zoom distance of 30
        // the range is 14 to 50, and an eye Y of 2.5 gives a start of -3.
        int newStartDraw =(int) (myRenderer.eye.getY() - zaSpinoyDist);
        int newEndDraw = (int) (myRenderer.eye.getY() + myRenderer.getZoomDistance());
        // An exception here is reported and ends the removal of that line only.
        for (int i = startDraw; i <= endDraw; i++) {
            if (i < newStartDraw || i > newEndDraw) try{
                removeLine(i);
                allTransparent.remove(i);
                for (SameModelsBatch same:allModelsByOne)
                    same.removeLine(i);
            } catch (Exception e)
            {
                GameApplication.getMainActivity().getMyAnalitics().sendError(e);
            }
        }
        if (times!=null) times.add(new Object[]{"Prepare", System.currentTimeMillis()});

        for (int i = newStartDraw; i <= newEndDraw; i++) {
            if (i < startDraw || i > endDraw) {
                // A failing batch is reported and skipped, so the other batches and the subclass
                // createLine still run for this line.
                for (SameModelsBatch same:allModelsByOne)
                    try{
                        same.createLine(i);
                    }catch (Throwable e){
                        GameApplication.getMainActivity().getMyAnalitics().sendError(e, "createLine in "+same.toString());
                    }
                createLine(i);
             }

        }
        if (times!=null) times.add(new Object[]{"CreateLine", System.currentTimeMillis()});
        // Runs every frame after line creation, so a batch sees the lines it created in this
        // frame.
        for (SameModelsBatch same:allModelsByOne)
            try{
                same.update();
            }catch (Throwable e){
                GameApplication.getMainActivity().getMyAnalitics().sendError(e, "update in "+same.toString());
            }
        if (times!=null) times.add(new Object[]{"Update", System.currentTimeMillis()});



        drawSameModels(times);
        if (times!=null) times.add(new Object[]{"drawSameModels(times) ends", System.currentTimeMillis()});
        // The range is stored only after creation and batch drawing, so the next frame compares
        // against this frame's range.
        startDraw = newStartDraw;
        endDraw = newEndDraw;
        draw();
        if (times!=null) times.add(new Object[]{"draw() ends", System.currentTimeMillis()});

    }

    public void drawSameModels(ArrayList<Object[]> times) {
        for (SameModelsBatch same:allModelsByOne) {
            same.drawNoTransparent();
            if (times!=null){

                StringBuilder sb = new StringBuilder().append("\n");
                String modelName = same.getClass().getSimpleName();
                int count = 0;
                int nodeCount = 0;
                // Estimates triangles from the first node's mesh at its frame0 times the node
                // count; the size check keeps frame0 a valid mesh index. For example, 10 nodes at
                // 200 triangles give 2000.
                if (same.noTransparent.size()>0&&same.noTransparent.valueAt(0).model3D_0.meshes.size()>same.noTransparent.valueAt(0).frame0)
                {
                    count+=same.noTransparent.size()*same.noTransparent.valueAt(0).model3D_0.meshes.get(same.noTransparent.valueAt(0).frame0).getTrianglesCount();
                    nodeCount+=same.noTransparent.size();
                    modelName = same.noTransparent.valueAt(0).model3D_0.modelName;
                }
                if (same.noTransparentArrays.size()>0&&same.noTransparentArrays.valueAt(0).size()>0&&same.noTransparentArrays.valueAt(0).get(0).model3D_0.meshes.size()>same.noTransparentArrays.valueAt(0).get(0).frame0)
                {
                    // Treats every line list as the same size as the first one: 3 lines with 4
                    // nodes each at 100 triangles give 1200 triangles and 12 nodes.
                    count+=same.noTransparentArrays.valueAt(0).size()*same.noTransparentArrays.valueAt(0).get(0).model3D_0.meshes.get(same.noTransparentArrays.valueAt(0).get(0).frame0).getTrianglesCount() *  same.noTransparentArrays.size();
                    nodeCount+=same.noTransparentArrays.size()*same.noTransparentArrays.valueAt(0).size();
                    modelName = same.noTransparentArrays.valueAt(0).get(0).model3D_0.modelName;
                }
                if (count>0)
                times.add(new Object[]{sb.append(modelName==null?"":modelName).append(":").append(count).append("triangles, in ").append(nodeCount).append(" nodes").append(" time:")  , System.currentTimeMillis()});
            }
        }
        if (allTransparent.size()>0){
            // Walks from the highest index to the lowest, so lines with larger keys are drawn
            // first; each node uses the program that addLineTransparent stored on it.
            for (int i = allTransparent.size()-1; i >=0;  i--) {
                for (SceneNode node: allTransparent.valueAt(i))
                    ((Renderer.ShaderProgram)node.getExtra(SceneNode.NodeProgram.Program)).drawNode(node);
            }
            if (times!=null){
                StringBuilder sb = new StringBuilder("\nAllTransparent:");
                int nodeCount = 0;
                int count = 0;
                for (int i = 0;  i < allTransparent.size();  i++) {
                    for (SceneNode node: allTransparent.valueAt(i)){
                        nodeCount++;
                        // Counts the first mesh's triangles times the mesh count, rather than
                        // summing each mesh.
                        count+=node.model3D_0.meshes.get(0).getTrianglesCount()*node.model3D_0.meshes.size();
                    }
                } if (count>0)
                times.add(new Object[]{sb.append(count).append("triangles in ").append(nodeCount).append("nodes."),System.currentTimeMillis()});
            }
        }


    }

    /**
     * Requires levelToDraw to be non-null; drawFrame checks this before calling it.
     */
    public void rememberPositions() {
        girlX = levelToDraw.gameHero.x;
        girlY = levelToDraw.gameHero.y;
        girlZ = levelToDraw.gameHero.z;
    }

    public void setEye() {
        // The eye sits 5 behind the hero in Y at height 3, and the forward vector (0,5,-3) from
        // there reaches the point (0, girlY, 0) before it is normalized.
        myRenderer.eye.set( 0, girlY - 5, 3);
        myRenderer.forward.set(0, 5, -3);
        myRenderer.forward.normalize();
    }



    public void setLight() {
        // Only the direction is kept: with the hero at 0,0 the vector (-3000,1000,1000) normalizes
        // to about (-0.905, 0.302, 0.302).
        myRenderer.matrices.lightPosition.set(girlX - 3000, girlY + 1000, 1000);
        myRenderer.matrices.lightPosition.normalize();
    }



    /*
    Уголки для отрисовки определенно.
     */
    public class ViewCorners
    {
        /**
         * The plane level passed to intersectGroundPlane for every corner ray.
         */
        public float depth = 0;
        /**
         * The bounding box in X and Y of the four corners, recomputed by each update.
         */
        public float minX=0,maxX=0,minY=0,maxY=0;
        public Vector3 corners[] = new Vector3[4];
        Vector3 pickRays[] = new Vector3[4];

        public void update(){
            // Rays 0 and 1 share one screen X and rays 2 and 3 share the opposite X; within each
            // pair only the screen Y differs.
            pickRays[0] = myRenderer.computePickRay(-0.51f, -0.4f);
            pickRays[1] = myRenderer.computePickRay(-0.51f, -0.5f);
            pickRays[2] = myRenderer.computePickRay(0.51f, -0.4f);
            pickRays[3] = myRenderer.computePickRay(0.51f, -0.5f);
            for (int i = 0; i <4 ; i++) {
                corners[i] = myRenderer.intersectGroundPlane(pickRays[i], depth);
            }
            // Moves corner 0 to lie farPlane units from corner 1, along the direction from 1 to 0;
            // corner 2 is moved the same way from corner 3.
            corners[0].subtract(corners[1]);
            corners[0].normalize();
            corners[0].scale(myRenderer.farPlane);
            corners[0].add(corners[1]);
            corners[2].subtract(corners[3]);
            corners[2].normalize();
            corners[2].scale(myRenderer.farPlane);
            corners[2].add(corners[3]);


            // Seeds the box from the first non-null corner so that the loop below only widens it.
            for (int i = 0; i < 4; i++) {
                if (corners[i]!=null){
                    minX = maxX = corners[i].getX();
                    minY = maxY = corners[i].getY();
                    break;
                }
            }
            for (Vector3 vector3:corners){
                if (vector3.getX()>maxX) maxX = vector3.getX();
                if (vector3.getX()<minX) minX = vector3.getX();
                if (vector3.getY()>maxY) maxY = vector3.getY();
                if (vector3.getY()<minY) minY = vector3.getY();
            }
        }

    }
    /**
     * A single shared instance; the caller sets referenceY before sorting.
     */
    public NearFirstComparator nearFirstComparator = new NearFirstComparator();

    public class NearFirstComparator implements Comparator<float[]> {
        public int referenceY = 0;
        @Override
        public int compare(float[] lhs, float[] rhs) {
            // Orders arrays by how far element 1 is from referenceY: with referenceY 10, an array
            // holding 12 (distance 2) sorts before one holding 5 (distance 5).
            float x = Math.abs(referenceY-lhs[1]);
            float y = Math.abs(referenceY-rhs[1]);
            if (x==y) return 0;
            if (x>y) return 1;
            return -1;

        }
    }

    /**
     * Holds one model's nodes per line in three maps; the outer drawFrame drives createLine,
     * update, removeLine and clear on every batch.
     */
    public abstract class SameModelsBatch {


        /**
         * Holds one node per line, so a second addLine for the same line replaces the first.
         */
        public SparseArray<SceneNode> noTransparent = new SparseArray<SceneNode>();
        public SparseArray<ArrayList<SceneNode>> noTransparentArrays = new SparseArray<ArrayList<SceneNode>>();
        /**
         * Holds this batch's own copy of its transparent nodes per line; the same nodes are also
         * placed in the shared allTransparent.
         */
        public SparseArray<ArrayList<SceneNode>> transparent = new SparseArray<ArrayList<SceneNode>>();

        public abstract Renderer.ShaderProgram getProgram();

        public SameModelsBatch(){
            allModelsByOne.add(this);
        }

        /**
         * Does nothing by default; drawFrame calls it every frame after line creation and reports
         * any exception it throws.
         */
        public void update(){

        }

        /**
         * Called for each line entering the view, before the outer createLine.
         */
        public abstract void createLine(int line);

        public void addLine(int line, SceneNode node){
            noTransparent.put(line, node);
        }

        /**
         * Clears only this batch's maps; drawFrame removes the line from allTransparent
         * separately.
         */
        public void removeLine(int line){
            transparent.remove(line);
            noTransparent.remove(line);
            noTransparentArrays.remove(line);
        }

        /**
         * Adds the node to both this batch's list and the shared list for the line, and tags it
         * with this batch's program so that drawSameModels can draw it.
         */
        public void addLineTransparent(int line, SceneNode node){
            ArrayList<SceneNode> nodes = transparent.get(line);
            if (nodes==null){
                nodes = new ArrayList<SceneNode>();
                transparent.put(line, nodes);
            }
            nodes.add(node);

            nodes = allTransparent.get(line);
            if (nodes==null){
                nodes = new ArrayList<SceneNode>();
                allTransparent.put(line, nodes);
            }
            nodes.add(node);
            node.putExtra(SceneNode.NodeProgram.Program, getProgram());
        }

        /**
         * Culling is decided from the first node only, then switched off for the whole call and
         * back on after it.
         */
        public void drawNoTransparent(){
            if (noTransparent.size()>0)
            {
                if (noTransparent.valueAt(0).model3D_0.showBackFaces) GLES20.glDisable(GL_CULL_FACE);
                getProgram().drawAll(noTransparent);
                if (noTransparent.valueAt(0).model3D_0.showBackFaces) GLES20.glEnable(GL_CULL_FACE);
            }
            if (noTransparentArrays.size()>0){
                if (!noTransparentArrays.valueAt(0).isEmpty()){
                    if (noTransparentArrays.valueAt(0).get(0).model3D_0.showBackFaces) GLES20.glDisable(GL_CULL_FACE);
                    getProgram().drawAllGroups(noTransparentArrays);
                    if (noTransparentArrays.valueAt(0).get(0).model3D_0.showBackFaces) GLES20.glEnable(GL_CULL_FACE);
                }
            }
        }


        public void addLineArray(int line, ArrayList<SceneNode> nodes){
            noTransparentArrays.put(line, nodes);
        }

        /**
         * Leaves allTransparent alone; drawFrame clears that map itself on a level change.
         */
        public void clear() {
            noTransparent.clear();
            noTransparentArrays.clear();
            transparent.clear();
        }

        @Override
        public String toString()   {
            StringBuilder sb = new StringBuilder().append("SameModelsByOne.");
            if (getProgram()!=null) sb.append("\nprogram=").append(getProgram().name);
            if (transparent.size()>0) sb.append("\nallTransparent=").append(transparent.valueAt(0).toString());
            if (noTransparent.size()>0) sb.append("\nnoTransparent=").append(noTransparent.valueAt(0).toString());
            return sb.toString();
        }
    };



}
