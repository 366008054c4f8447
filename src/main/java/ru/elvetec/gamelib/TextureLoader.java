/*
 * Creates OpenGL ES 2.0 textures from bitmaps. loadTexture decodes a resource through the main
 * activity's decodeResource with a side limit and passes the result, possibly null, to
 * createTexture, which uploads it and recycles the bitmap. uploadTexture generates and binds a
 * texture name, sets filtering and repeat wrapping, and uploads the pixels when the bitmap is
 * usable. It builds mipmaps for the two linear mipmap filters and logs each GL error without
 * stopping. All calls must run on a thread with a current GL context.
 */
package ru.elvetec.gamelib;

import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.util.Log;

class TextureLoader {

    static int loadTexture(int resId,int minMode,int magMode, int maxSize) {
        Bitmap bitmap= null;
        try {
            // Any error or exception from decoding is reported and turned into a null bitmap, so a
            // texture name is still created, just without image data.
            bitmap = GameApplication.getMainActivity().utilMetods.decodeResource(resId,maxSize);
        } catch (Error | Exception ex) {
            GameApplication.getMainActivity().getMyAnalitics().sendError(ex, "loadTexture");
            bitmap=null;
        }
        return createTexture(bitmap,minMode, magMode);
    }
    static int  createTexture(Bitmap bitmap,int minMode,int magMode) {
        // Passes true, so the bitmap is recycled once its pixels are uploaded, and the caller must
        // not use it afterwards.
        return  TextureLoader.uploadTexture(bitmap, minMode,magMode,true);
    }
    static int  uploadTexture(Bitmap bitmap, int minMode, int magMode,boolean clearSrcBitmap) {
        int[] textures = new int[1];
        // -2 stays if glGenTextures does not write the array, and that value ends in the
        // not-loaded log branch below.
        textures[0]=-2;
        // glGetError returns and clears a pending error flag, so this read keeps errors from
        // earlier GL calls from being blamed on glGenTextures.
        int error=GLES20.glGetError();
        if(error!=0){
            Log.d("GLES","loadTexture start error:"+error);
        }

        GLES20.glGenTextures(1, textures, 0);
        error=GLES20.glGetError();
        if(error!=0){
            Log.d("GLES","glGenTextures.error:"+error);
        }
        int[]preActualSize=new int[]{0,0};
        // Zero is never a valid texture name, so nothing is bound or configured when generation
        // gave 0.
        if(textures[0]!=0) {
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textures[0]);
            error=GLES20.glGetError();
            if(error!=0){
                Log.d("GLES","glBindTexture.error:"+error);
            }

            // Set filtering
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, minMode);
            error=GLES20.glGetError();
            if(error!=0){
                Log.d("GLES","glBindTexture.GL_TEXTURE_MIN_FILTERerror:"+error);
            }
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, magMode);
            error=GLES20.glGetError();
            if(error!=0){
                Log.d("GLES","glBindTexture.GL_TEXTURE_MAG_FILTER error:"+error);
            }
            // Set texture wrapping to GL_REPEAT
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_REPEAT);
            error=GLES20.glGetError();
            if(error!=0){
                Log.d("GLES","glBindTexture.GL_TEXTURE_WRAP_S error:"+error);
            }
            // OpenGL ES 2.0 treats a non-power-of-two texture with GL_REPEAT wrapping or mipmap
            // filtering as incomplete.
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_REPEAT);
            error=GLES20.glGetError();
            if(error!=0){
                Log.d("GLES","glBindTexture.GL_TEXTURE_WRAP_T error:"+error);
            }
            // A null or recycled bitmap leaves the texture without any image, and its name is
            // still returned.
            if(bitmap!=null&&!bitmap.isRecycled()) {
                // Format and type are taken from the bitmap, at level 0 with no border.
                GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
                error=GLES20.glGetError();
                if(error!=0){
                    Log.d("GLES","texImage2D.error:"+error);
                }
                // The sizes are read before recycling, for the log line below.
                preActualSize[0]=bitmap.getWidth();
                preActualSize[1]=bitmap.getHeight();
                if(clearSrcBitmap){
                    // texImage2D has already copied the pixels into GL, so recycling here does not
                    // affect the texture or the mipmaps built next.
                    bitmap.recycle();
                }


                // Generate mipmap
                if (minMode == GLES20.GL_LINEAR_MIPMAP_LINEAR || minMode == GLES20.GL_LINEAR_MIPMAP_NEAREST) {
                    GLES20.glGenerateMipmap(GLES20.GL_TEXTURE_2D);
                    error=GLES20.glGetError();
                    if(error!=0){
                        Log.d("GLES","glGenerateMipmap error:"+error);
                    }
                }
            }
        }
        if(textures[0]>=0){
            Log.d("TMP","texture loaded  id="+textures[0]+"bitmapSize="+preActualSize[0]+","+preActualSize[1]);
        }else {
            Log.d("TMP","texture not loaded  id="+textures[0]);
        }
        // The texture stays bound to GL_TEXTURE_2D after this return.
        return textures[0];
    }



}
