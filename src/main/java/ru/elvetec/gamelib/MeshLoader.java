/*
 * Loads 3D models in two stages. A single background thread prepares vertex data, and update,
 * called repeatedly on the GL thread, uploads the prepared data to GPU buffers. enqueue adds a
 * model to pending. Each update starts at most one loader thread, which takes the first pending
 * model, fills its meshes from a bundled SQLite database or from the model itself, and moves it to
 * ready. Later updates generate three GL buffers per mesh, mark the model isLoaded and drop it
 * from ready. isIdle reports true only when both queues are empty.
 */
package ru.elvetec.gamelib;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.opengl.GLES20;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MeshLoader {

    final String logTag="MeshLoader";
    // The loader thread and the GL thread both change these two lists.
    public final List<Model3D> pending=Collections.synchronizedList(new ArrayList<>());
    /**
     * Databases already copied out of the assets by this loader; each is copied at most once per
     * instance.
     */
    final ArrayList<String> loadedDatabases=new ArrayList<>();
    public final List<Model3D> ready=Collections.synchronizedList(new ArrayList<>());
    /**
     * Non-null while a load runs; the thread clears it at the end so the next update can start
     * another.
     */
    Thread loaderThread;
    float progress=0;
    /**
     * Counts every enqueued model and is never lowered, so it is the denominator for progress.
     */
    int totalCount;

    static int getVersion(){
        return 1600_420_593;
    }

    void update(){
        if (!pending.isEmpty() && loaderThread==null){
            loaderThread= new Thread(new Runnable() {
                @Override
                public void run() {
                    // The model stays in pending until after it is added to ready, so isIdle never
                    // sees both queues empty mid-handoff.
                    Model3D model=pending.get(0);
                    // Group names containing ".db" are read from a bundled SQLite database. Any
                    // other group loads through the model itself; a failure there is reported and
                    // the model still moves on, as a database failure does.
                    if (model.groupName.contains(".db")) {
                        loadFromDatabase(model);
                    }
                    else try {
                        model.loadMeshClasses(MeshLoader.this);
                        prepareMeshes(model.meshes,model.preScale,null,false,model.textureScale);
                    } catch (Throwable ex) {
                        GameApplication.getMainActivity().getMyAnalitics().sendError(ex,"loadMeshClasses");
                    }
                    ready.add(model);
                    pending.remove(model);
                    loaderThread=null;
                    // Progress runs up to 0.95 as pending empties, e.g. total 10 with 4 left gives
                    // 0.95 - 3.8/10 = 0.57. With 2 or fewer models it is not recomputed and keeps
                    // its old value, starting at 0.
                    if (totalCount>2) {
                        progress=0.95f-pending.size()*0.95f/totalCount;
                    }
                    GameApplication.getMainActivity().getGlesView().renderer.screenManager.loadingScreen.progressLabel.setProgress(progress);
                }
            });
            loaderThread.start();
        }
        if (!ready.isEmpty()) {
            // Walks ready backwards so removing index i does not shift the entries still to be
            // visited; an exception leaves the model in ready for the next update.
            for (int i=ready.size()-1;i>=0;i--) try{
                if (ready.get(i).meshes!=null) {
                    for (Mesh mesh : ready.get(i).meshes) {
                        // A non-null bufferIds marks a mesh whose three buffer names were
                        // generated. It is assigned before the GL calls, so a mesh whose upload
                        // throws is not tried again.
                        if (mesh.bufferIds==null) try {
                            mesh.bufferIds = new int[3];
                            GLES20.glGenBuffers(3, mesh.bufferIds, 0);
                            mesh.uploadBuffers(mesh.bufferIds[0], mesh.bufferIds[1], mesh.bufferIds[2]);
                        } catch (Throwable ex) {
                            GameApplication.getMainActivity().getMyAnalitics().sendError(ex, mesh.toString());
                        }
                    }
                    // A model is marked loaded and removed only once every one of its meshes has
                    // buffer names.
                    boolean ok=true;
                    for (Mesh mesh : ready.get(i).meshes) {
                        if (mesh.bufferIds==null) {
                            ok = false;
                            break;
                        }
                    }
                    if (ok){
                        ready.get(i).isLoaded = true;
                        ready.remove(i);
                    }
                    continue;
                } GameApplication.getMainActivity().getMyAnalitics().sendError(new Throwable("models3DReadyToPassGPU.get(i).meshs==null"+ready.get(i).getKey()));
                ready.get(i).isLoaded = true;
                ready.remove(i);
            } catch (Throwable ex) {
                GameApplication.getMainActivity().getMyAnalitics().sendError(ex);
            }
        }
    }


    void prepareMeshes(List<Mesh> meshes,float preScale, Integer enableOptions, boolean invertNormals, float textureScale){
        for (Mesh m:meshes){
            prepareMesh(m,preScale,enableOptions,invertNormals,textureScale);
        }
    }
    /**
     * Applies the same scale on all three axes.
     */
    void prepareMesh(Mesh m, float preScale, Integer enableOptions, boolean invertNormals, float textureScale){
        prepareMeshWithTransform(m,new float[]{preScale,preScale,preScale},enableOptions, invertNormals, textureScale);
    }
    /**
     * Returns at once for a mesh whose modelBuffer exists, so a mesh is prepared at most once. An
     * existing transformationMatrix is kept; otherwise an identity matrix scaled by preScale is
     * built. invertNormals negates every normal component, and textureScale multiplies every
     * texture coordinate, e.g. 0.5 maps 1.0 to 0.5. Float buffers are built last from the adjusted
     * arrays.
     */
    void prepareMeshWithTransform(Mesh m, float[] preScale, Integer enableOptions, boolean invertNormals, float textureScale){
        if (m.modelBuffer!=null){
            return;
        }
        m.createArrays();
        if (preScale!=null && m.transformationMatrix==null) {
            m.transformationMatrix =new float[16];
            Renderer.setIdentity(m.transformationMatrix);
            Renderer.scale(preScale[0],preScale[1],preScale[2], m.transformationMatrix);
        }
        if (invertNormals)for (int k=0;k<m.normalVertices.length;k++){
            m.normalVertices[k]*=-1;
        }
        if (textureScale!=1)for (int k=0;k<m.textureVertices.length;k++){
            m.textureVertices[k]*=textureScale;
        }
        m.createFloatBuffers();
    }

    void enqueue(Model3D model){
        pending.add(model);
        totalCount++;
    }
    /**
     * Copies the named asset into the app's databases directory the first time this loader opens
     * it, replacing any existing file. The copy goes in 1024-byte chunks until read returns no
     * more bytes. An I/O failure is only reported, and a helper for the name is still returned.
     */
    SQLiteOpenHelper openDatabase(String database){
        String destPath = GameApplication.getContext().getApplicationInfo().dataDir+"/databases/";
        File f = new File(destPath);
        if (!f.exists()) f.mkdir();
        try {
            File dbfile=new File(destPath+database);
            if (!loadedDatabases.contains(database)) {
                if (dbfile.exists()) dbfile.delete();
                dbfile.createNewFile();
                try (InputStream in = GameApplication.getContext().getAssets().open(database);
                     OutputStream out = new FileOutputStream(dbfile)) {
                    byte[] buf = new byte[1024];
                    int length;
                    while ((length = in.read(buf)) > 0) out.write(buf, 0, length);
                }
                loadedDatabases.add(database);
                Log.e(logTag,"copy  "+destPath+"  "+database);
            }
        } catch (FileNotFoundException ex) {
            GameApplication.getMainActivity().getMyAnalitics().sendError(ex,"openDB");
        } catch (IOException ex) {
            GameApplication.getMainActivity().getMyAnalitics().sendError(ex,"openDB");
        }
        return new DbHelper(GameApplication.getContext(), database);
    }
    /**
     * A non-negative startIndex reads numbered frames, e.g. name run with startIndex 1 reads run1,
     * run2 and so on until the first one readMesh cannot build. A negative startIndex reads a
     * single mesh under the plain name. The database and helper are closed in every case.
     */
    void loadFromDatabase(Model3D model){
        SQLiteOpenHelper dbHelper=null;
        SQLiteDatabase db = null;
        try {
            dbHelper = openDatabase(model.groupName);
            db = dbHelper.getReadableDatabase();
            int frameNum=model.startIndex;
            if (frameNum>=0) {
                while (true) {
                    Mesh frame = readMesh(db, model.modelName + frameNum);
                    if (frame==null){
                        break;
                    }
                    model.meshes.add(frame);
                    frameNum++;
                }
            } else {
                Mesh frame = readMesh(db, model.modelName);
                if (frame != null) {
                    Log.e("TMP","mesh.containersScale="+frame.containersScale+"  name="+model.modelName+"  "+db.getPath());
                    model.meshes.add(frame);
                }
            }
            prepareMeshes(model.meshes,model.preScale,null,false,model.textureScale);
        } catch (Throwable ex) {
            GameApplication.getMainActivity().getMyAnalitics().sendError(ex,"loadframes");
        } finally {
            if (db != null) db.close();
            if (dbHelper!=null)dbHelper.close();
        }
    }
    /**
     * Builds a mesh from tables named after it with suffixes _f, _v, _n and _t. Each face row
     * gives 9 shorts, each vertex and normal row 3, and each texture row 2. A missing or empty _f
     * table returns null, which ends frame loops. The _v, _n and _t queries are not guarded, so a
     * missing table throws to the caller.
     */
    Mesh readMesh(SQLiteDatabase db,String meshName) {
        Mesh m=new Mesh();
        Cursor fr = null;
        try { fr = db.query(meshName+"_f", null, null, null, null, null, null); } catch (SQLiteException ex){ return null;  }
        if (fr.moveToFirst()) {
            do {
                Mesh.TriangleGroup tr=m.new TriangleGroup();
                tr.val=new short[9];
                for (int i = 0; i < 9; i++) tr.val[i] = fr.getShort(i);
                m.trianglesContainers.add(tr);
            } while (fr.moveToNext());
        }
        if (m.trianglesContainers.isEmpty()) { fr.close(); return null; }
        Cursor v = db.query(meshName+"_v", null, null, null, null, null, null);
        if (v.moveToFirst()) {
            do {
                Mesh.VertexGroup vTmp=m.new VertexGroup();
                vTmp.val=new short[3];
                vTmp.type=Mesh.VERTEXES;
                for (int i = 0; i < 3; i++) vTmp.val[i] = v.getShort(i);
                m.containers.add(vTmp);
            } while (v.moveToNext());
        }
        Cursor n = db.query(meshName+"_n", null, null, null, null, null, null);
        if (n.moveToFirst()) {
            do {
                Mesh.VertexGroup vTmp=m.new VertexGroup();
                vTmp.val=new short[3];
                vTmp.type=Mesh.NORMALS;
                for (int i = 0; i < 3; i++) vTmp.val[i] = n.getShort(i);
                m.containers.add(vTmp);
            } while (n.moveToNext());
        }
        Cursor t = db.query(meshName+"_t", null, null, null, null, null, null);
        if (t.moveToFirst()) {
            do {
                Mesh.VertexGroup vTmp=m.new VertexGroup();
                vTmp.val=new short[2];
                vTmp.type=Mesh.TEXTURES;
                for (int i = 0; i < 2; i++) vTmp.val[i] = t.getShort(i);
                m.containers.add(vTmp);
            } while (t.moveToNext());
        }
        // The table with the bare name is optional; without it containersScale and textureScale
        // keep their defaults.
        Cursor s=null;
        try {
            s = db.query(meshName, null, null, null, null, null, null);
            if (s.moveToFirst()) {
                m.containersScale = s.getFloat(0);
                m.textureScale = s.getFloat(1);
            }
        } catch (SQLiteException ex) { ex.printStackTrace(); }

        fr.close(); v.close(); n.close(); t.close();
        if (s!=null)s.close();
        return m;
    }
    /**
     * Used to tell when every enqueued model has finished both the loading and upload stages.
     */
    public boolean isIdle(){
        return pending.isEmpty() && ready.isEmpty();
    }
}
