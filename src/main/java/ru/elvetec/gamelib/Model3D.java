/*
 * Holds the meshes of one model and fills them in one of two ways. loadMeshClasses builds Mesh
 * objects by reflection from names made of the app package, group, model name and an optional
 * frame number. loadText renders a string into a bitmap, turns its lit pixels into a point cloud
 * and uploads that through addMesh and uploadBuffer into a GL vertex buffer. The constructors that
 * take a MeshLoader enqueue the model only after its fields are set, so the loader sees group,
 * name and start index.
 */
package ru.elvetec.gamelib;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.opengl.GLES20;
import android.util.Log;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.ArrayList;

public class Model3D {
    String groupName="";
    String modelName="";
    /**
     * Filled by the first toString call and never reset, so later changes to meshes or flags do
     * not show in the returned text.
     */
    private String cachedString; //for debug

    /**
     * Set true only by addMesh, once a GL buffer id exists; loadMeshClasses does not change it.
     */
    public boolean isLoaded;
    public ArrayList<Mesh> meshes = new ArrayList();
    public boolean showBackFaces;

    /**
     * Negative loads one class by its base name; zero or more loads numbered frame classes
     * starting at this number.
     */
    int startIndex;

    float preScale=1;
    float textureScale=1;


    public Model3D(){

    }

    public Model3D(MeshLoader meshLoader, String groupName, String modelName,float preScale,int startIndex){
        this.preScale=preScale;
        this.groupName=groupName;
        this.modelName=modelName;
        this.startIndex=startIndex;
        meshLoader.enqueue(this);
    }

    public Model3D(MeshLoader meshLoader,float preScale, String groupName, String modelName,int startIndex){
        this.preScale=preScale;
        this.groupName=groupName;
        this.modelName=modelName;
        this.startIndex=startIndex;
        meshLoader.enqueue(this);
    }

public Model3D(MeshLoader meshLoader,String groupName, String modelName,int startIndex){
    this.startIndex=startIndex;
        this.groupName=groupName;
        this.modelName=modelName;
        meshLoader.enqueue(this);
    }

    /**
     * Returns a white-on-black bitmap of the given size with the lines centered, or null when
     * createBlankBitmap returns null.
     */
    private Bitmap renderText(String str, int width, int height){
        Bitmap bmp = GameApplication.getMainActivity().utilMetods.createBlankBitmap(width, height, Bitmap.Config.ARGB_8888);
        if (bmp==null) return null;
        Canvas canvas = new Canvas(bmp);
        bmp.eraseColor(Color.BLACK);
        Paint paint = new Paint();
        String[] lines = str.split("\n");
        int linesHeight=0;
        int[] linesHeights = new int[lines.length];
        int textSize=0;
        float linesWidth=0;
        // Grows the size one step at a time, measuring at textSize+1, until the widest line
        // reaches width or the summed line heights reach 60% of height. Text with no characters
        // measures 0 at every size, so the first step ends the loop.
        while (linesWidth<width&&linesHeight<height*0.6f){
            textSize++;
            paint.setTextSize(textSize+1);
            linesHeight=0;
            for (int i = 0; i < lines.length; i++) {
                float w = paint.measureText(lines[i]);
                linesWidth = Math.max(w, linesWidth);
                Rect bounds = new Rect();
                paint.getTextBounds(lines[i],0,lines[i].length(),bounds);
                linesHeights[i] = bounds.height();
                linesHeight+=linesHeights[i];
            }
            if (linesWidth==0) break;
        }
        // Draws one size below the last one measured, since the loop measured at textSize+1.
        paint.setTextSize(textSize);
        paint.setAntiAlias(false);
        paint.setARGB(0xff, 0xff, 0xff, 0xff);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTypeface(Typeface.SANS_SERIF);
        // Centers the block of lines vertically and puts each baseline 70% of its line height
        // below that line's top. Example: height 64 and lines totalling 30 give top 17, so a
        // single 30-pixel line has its baseline at 38.
        int top = (height-linesHeight)/2;
        for (int i = 0; i < lines.length; i++) {
            canvas.drawText(lines[i], width/2,(top+linesHeights[i]*0.7f), paint);
            top+=linesHeights[i];
        }
        return bmp;
    }

    /**
     * Creates a GL buffer, stores its id in bufferIds[0], and uploads the floats. The client
     * copy is then dropped, so a second call returns at the null check. This must run where a GL
     * context is current.
     */
    private void uploadBuffer(Mesh mesh) {
     // Если буфера(модель в оперативной памяти) нет
        if (mesh.modelBuffer == null) return;

        Log.e("Iskri","loadFloatBufferToGL");
//OpenGL выделяет нам ID буфера
        mesh.bufferIds = new int[1];
        GLES20.glGenBuffers(1, mesh.bufferIds, 0);

//Привязываем наш буфер.
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, mesh.bufferIds[0]);

//Загрузка данных в GPU
        GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER,
                mesh.modelBuffer.capacity() * 4,  //Размер в байтах
                mesh.modelBuffer, //Буфер с данными
                GLES20.GL_STATIC_DRAW);

        // A GL error is only logged; the id stays in bufferIds and the client copy below is still
        // dropped.
        int error = GLES20.glGetError();
        if (error != GLES20.GL_NO_ERROR)
            Log.e("GLES", "loadFloatBufferToGL glBufferData.error:" + error);

        //Отвязываем буфер
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);

        mesh.modelBuffer.clear();  //освобождаем буфер, он выгрузился в гл
       mesh.modelBuffer=null;
    }

    /**
     * Each point is three floats, so 300 floats make 100 vertices. If toFloatBuffer returned null,
     * uploadBuffer returns early, the mesh stays in the list without a buffer id and isLoaded is
     * not set.
     */
    private void addMesh(float[] modelBuffer){
        Mesh mesh = new Mesh();
        FloatBuffer mModelBuffer = toFloatBuffer(modelBuffer);
        mesh.vertexCount = modelBuffer.length / 3;
        mesh.modelBuffer=mModelBuffer;
        meshes.add(mesh);
        uploadBuffer(mesh);
        if (mesh.bufferIds!=null) isLoaded=true;


    }

    /**
     * Turns every pixel whose RGB is non-zero, alpha ignored, into a point on the y=0 plane, x
     * running from -aspectRatio to +aspectRatio left to right and z from +1 at the top to -1 at
     * the bottom. A null or recycled bitmap gives two floats, which addMesh counts as 0 vertices.
     */
    private float[] bitmapToPoints(Bitmap bitmap,int maxPoints,int aspectRatio){
        if (bitmap==null||bitmap.isRecycled()) return new float[]{0,0};
        int bmpHeight = bitmap.getHeight();
        int bmpWidth = bitmap.getWidth();
        int bmpPixels[] = getPixels(bitmap);
        int count=0;
        ArrayList<float[]> points = new ArrayList<>();
        for (int i = 0; i < bmpHeight; i++)
            for (int j = 0; j < bmpWidth; j++){
                if ((bmpPixels[count++] &0xffffff)!=0){
                    float[] point = new float[3];
                    point[0]=j*1.0f*aspectRatio/bmpWidth*2-aspectRatio;
                    point[1]=0;
                    point[2]=-i*1.0f/bmpHeight*2+1f;
                    points.add(point);
                }
            }
        int pointCount = points.size();
        int realCount = Math.min(maxPoints,pointCount);
        float[] buffer = new float[realCount*3];
        for (int i = 0; i < realCount; i++) {
            // Picks evenly spaced points in scan order: 10 points with maxPoints 4 take indices 0,
            // 2, 5 and 7. With no lit pixels realCount is 0, the loop never runs and no division
            // happens.
            float[] point = points.get(i*pointCount/realCount);
            buffer[i*3]=point[0];
            buffer[i*3+1]=point[1];
            buffer[i*3+2]=point[2];
        }
        return buffer;
    }

    /**
     * Recycles the bitmap after copying its pixels, so the caller must not draw or read it
     * afterwards.
     */
    private int[] getPixels(Bitmap bmp){
        int[] result = new int[bmp.getWidth()*bmp.getHeight()];
        bmp.getPixels(result,0,bmp.getWidth(),0,0,bmp.getWidth(),bmp.getHeight());
        bmp.recycle();
        return result;
    }

    /**
     * Allocates a direct buffer of 4 bytes per float in native order, copies the array and rewinds
     * to position 0 so GL reads from the start; on failure it reports the error and returns null.
     */
    private FloatBuffer toFloatBuffer(float[] buffer) {
        FloatBuffer result=null;
        try{
            result = ByteBuffer.allocateDirect(buffer.length * 4)
                    .order(ByteOrder.nativeOrder())
                    .asFloatBuffer();
            result.put(buffer);
            ((Buffer) result).position(0);
        } catch (Exception e){
            GameApplication.getMainActivity().getMyAnalitics().sendError(e, "createBuffer(float[] buffer)");
        }
        return result;
    }

    /**
     * Returns at once when meshes already hold entries, so repeated calls add nothing. Example:
     * group g, model m and startIndex 0 ask for classes <package>.Models.g.m0, m1 and so on, each
     * built with its no-argument constructor.
     */
    public void loadMeshClasses(MeshLoader meshLoader)  {
        if (!this.meshes.isEmpty()) return;
        try {
            int i=startIndex;
            if (i>=0){   /// загрузка с добавлением номера фрейма в конце названия класса
                // The first missing or failing frame class throws and ends loading with the frames
                // found so far; the unnumbered class is reached only after all 1000 numbered
                // frames load.
                while (i<startIndex+1000){
                    Mesh mesh = (Mesh) Class.forName(GameApplication.getContext().getPackageName() + ".Models." + groupName + "." + modelName+String.valueOf(i)).getDeclaredConstructor().newInstance();
                    i++;
                    meshes.add(mesh);
                }
                Mesh mesh = (Mesh) Class.forName(GameApplication.getContext().getPackageName() + ".Models." + groupName + "." + modelName).getDeclaredConstructor().newInstance();
                meshes.add(mesh);
             } else {  /// единичная загрузка
                Mesh mesh = (Mesh) Class.forName(GameApplication.getContext().getPackageName() + ".Models." + groupName + "." + modelName).getDeclaredConstructor().newInstance();
                meshes.add(mesh);
            }
        } catch (Exception ignored){
            // Logs only when nothing loaded, so the message then always reports 0 frames.
            if (meshes.isEmpty()) GameApplication.getMainActivity().getMyAnalitics().logEvent("Model3D",groupName+" "+modelName+" "+startIndex+"  was loaded "+meshes.size()+" frames");
        }
    }

    /**
     * Picks the smallest power of two from 1 to 4096 that is strictly above the measured aspect,
     * for a bitmap that many 64-pixel units wide: aspect 3.2 gives 4 and a 256x64 bitmap. An
     * aspect of 4096 or more leaves bmpAspect at 1.
     */
    public void loadText(String text,int maxPoints){
        float aspectRatio = GameRenderer.measureTextAspect(text, 64);
        int bmpAspect=1;
        for (int i = 0; i < 13; i++) {
            if (aspectRatio<(int)Math.round(Math.pow(2d,i))) {
                bmpAspect = (int) Math.round(Math.pow(2d, i));
                break;
            }
        }
        addMesh(bitmapToPoints(renderText(text,bmpAspect*64,64),maxPoints,bmpAspect));
    }

    public String getKey() {
        return new StringBuilder(groupName).append(", ").append(modelName).toString();
    }

    @Override
    public String toString() {
        if (cachedString==null) {
            StringBuilder sb = new StringBuilder("Model3D  ");
            sb.append(groupName).append("  ").append(modelName).append("\n");
            sb.append("isLoaded=").append(isLoaded).append("\n");
            sb.append("showBackFaces=").append(showBackFaces).append("\n");
            sb.append("startIndex=").append(startIndex).append("\n");
            sb.append("preScale=").append(preScale).append("\n");
            sb.append("textureScale=").append(textureScale).append("\n");
            sb.append("Meshs:");
            for (int i = 0; i < meshes.size(); i++) {
                sb.append("\nmesh ").append(i).append("=");
                sb.append(meshes.get(i).toString());
            }
            cachedString = sb.toString();
        }
        return cachedString;
    }
}
