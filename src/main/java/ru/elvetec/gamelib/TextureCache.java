/*
 * Maps texture descriptions to OpenGL texture ids in three caches, loading each texture on first
 * use and deleting it on release. ResourceTexture, BitmapTexture and StringTexture key their
 * caches differently: by resource id plus filters, by Bitmap object, or by text, size, colour and
 * width. Separate objects with equal keys therefore share one GL texture, and releasing one
 * removes it for all of them. getTextureId loads on a miss and returns null when loading stored
 * nothing; release deletes the GL texture only when the cache holds an id.
 */
package ru.elvetec.gamelib;

import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.util.Log;
import android.util.SparseArray;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.HashMap;

/**
 * This class builds our textures which are then attached when drawing each object
 */
public class TextureCache {

    /**
     * Keyed by ResourceTexture.hashCode, so the resource id and both filters together pick the
     * slot.
     */
    private SparseArray<Integer> textureIds = new SparseArray<>();
    /**
     * Keyed by the Bitmap object itself.
     */
    private HashMap<Bitmap, Integer> bitmapTextureIds = new HashMap<>();
    /**
     * Keyed by StringTexture.key.
     */
    private HashMap<String, Integer> stringTextureIds = new HashMap<>();

    public abstract class CachedTexture {

        /**
         * Of the subclasses, only StringTexture passes this on to rendering.
         */
        Bitmap.Config config = Bitmap.Config.ARGB_8888; // ALPHA_8, ARGB_4444, RGB_565, ARGB_8888
        int minFilter;
        int magFilter;
        /**
         * Call stack text captured at construction, recording where the texture object was made.
         */
        String trace;

        CachedTexture(int minFilter, int magFilter) {
            this.minFilter = minFilter;
            this.magFilter = magFilter;
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            new Throwable().printStackTrace(pw);
            trace = sw.toString();
        }

        public abstract Integer getTextureId();

        /**
         * Unboxes getTextureId, so an id must be present; the subclasses call this only when their
         * cache holds one. Ids of 0 or less are skipped. Logs if the id is not a texture before
         * deletion, if GL reports an error, or if it is still a texture afterwards.
         */
        void release() {
            int gltextureId = getTextureId();
            if (gltextureId > 0) {
                if (!GLES20.glIsTexture(gltextureId )) {
                    Log.d("TMP", "texture remove.  Trouble. NotLoaded!!!");
                }

                final int[] names = new int[1];
                names[0] = gltextureId;
                GLES20.glDeleteTextures(1, names, 0);

                Log.d("TMP", "texture remove.  id=" + names[0]);
                final int glError = GLES20.glGetError();
                if (glError > 0) {
                    Log.d("TMP", "texture remove ERROR.  id=" + names[0] + "  error=" + glError);
                }
                if (GLES20.glIsTexture(gltextureId)) {
                    Log.d("TMP", "texture remove ERROR.  id=" + names[0] + "  stelLoaded!!!");
                }

            }

        }
    }


     public class ResourceTexture extends CachedTexture {

        /**
         * Passed to TextureLoader.loadTexture as the size limit.
         */
        public int maxSize = 2048;

        Integer resourceId;

        public ResourceTexture(int resourceId) {
            // Default filters: GL_LINEAR_MIPMAP_NEAREST for minification and GL_LINEAR for
            // magnification.
            this(resourceId, GLES20.GL_LINEAR_MIPMAP_NEAREST, GLES20.GL_LINEAR);
        }

        public ResourceTexture(Integer resourceId, int minFilter, int magFilter) {
            super(minFilter, magFilter);
            this.resourceId = resourceId;
        }

        @Override
        void release() {
            // Only a loaded texture is deleted; getTextureId would load one just to delete it.
            if (textureIds.get(hashCode()) != null) super.release();
            textureIds.remove(hashCode());
        }

        @Override
        public Integer getTextureId() {
            // A miss loads and then re-reads; if loading returned -1, nothing was stored, null
            // comes back, and the next call tries again.
            Integer textureId = textureIds.get(hashCode());

            if (textureId == null ) {
                load();
                textureId = textureIds.get(hashCode());
            }

            return textureId;
        }

        @Override
        public int hashCode() {
            // Key mixes the resource id with minFilter * 1000000 and magFilter * 1000, e.g. resource 5,
            // minFilter 2, magFilter 3 gives 2003005.
            return resourceId.intValue() + magFilter * 1000 + minFilter * 1000000;
        }

        void load() {
            Log.d("Loading", "loading texture:" + resourceId);
            final int textureId = TextureLoader.loadTexture(resourceId, minFilter, magFilter, maxSize);
            if (textureId != -1) {
                textureIds.put(hashCode(), textureId);
            }
        }

    }


    /**
     * GL texture made from a caller's Bitmap, with linear filtering both ways and premultiplied
     * alpha by default; the cache entry belongs to the Bitmap, so textures built from the same
     * Bitmap share it.
     */
    public class BitmapTexture extends CachedTexture {

        /**
         * Per-object lock: it serialises load for this instance only, and getTextureId reads the
         * map outside it.
         */
        final Object lock = new Object();

        Bitmap bitmap;
        boolean premultiplied;

        public BitmapTexture(Bitmap bitmap) {
            this(bitmap, true);
        }

        public BitmapTexture(Bitmap bitmap, boolean premultiplied) {
            super(GLES20.GL_LINEAR, GLES20.GL_LINEAR);
            this.bitmap = bitmap;
            this.premultiplied = premultiplied;
        }

        @Override
        void release() {
            if (bitmapTextureIds.get(bitmap) != null) super.release();
            bitmapTextureIds.remove(bitmap);
        }

        @Override
        public Integer getTextureId() {
            Integer textureId = bitmapTextureIds.get(bitmap);

            if (textureId == null) {
                load();
                textureId = bitmapTextureIds.get(bitmap);
            }

            return textureId;
        }

        void load() {
            Log.d("Loading", "loading texture from Bitmap");
            synchronized (lock) {
                final int textureId = TextureLoader.uploadTexture(bitmap, minFilter, magFilter, premultiplied);
                // Negative ids mean failure and are not cached, so the next getTextureId retries.
                if (textureId >= 0) {
                    bitmapTextureIds.put(bitmap, textureId);
                }
            }
        }

    }


    /**
     * Text rendered into a bitmap and uploaded with linear filtering. The constructor measures the
     * text and picks textureSize; the bitmap itself is drawn only on the first getTextureId.
     */
    public class StringTexture extends CachedTexture {

        String text;
        String key;
        int fontSize;
        int textColor;
        Integer maxWidth;
        float measuredWidth;
        int textureSize;

        public StringTexture(String text, int fontSize, int textColor, float[] textSize, Integer maxWidth) {
            super(GLES20.GL_LINEAR, GLES20.GL_LINEAR);

            config = Bitmap.Config.ARGB_8888;

            this.maxWidth=maxWidth;
            this.text = text;
            // Example: text "OK", fontSize 40, Color.WHITE (-1 as an int) and maxWidth 40 give
            // "OK|40|-1|40"; a null maxWidth appears as "null".
            this.key = text + "|" + fontSize + "|" + textColor + "|" + maxWidth;
            this.fontSize = fontSize;
            this.textColor = textColor;

            // Hands the measured width back to the caller through textSize[0] as well as keeping
            // it in the field.
            measuredWidth=textSize[0]=   GameRenderer.measureTextAspect(text,fontSize);

            // smallest power of two above the measured width
            for (int i=0;i<13; i++) {
                // Strict less-than: width 100 gives 128, width 256 gives 512 and width 300 gives
                // 512. i stops at 12, so a width of 4096 or more leaves textureSize at 0.
                if (measuredWidth < (int) Math.round(Math.pow(2,i))) {
                    textureSize = (int) Math.round(Math.pow(2,i));
                    break;
                }
            }
        }

        @Override
        void release() {
            if (stringTextureIds.get(key) != null) super.release();
            stringTextureIds.remove(key);
        }

        @Override
        public Integer getTextureId() {
            Integer textureId = stringTextureIds.get(key);

            if (textureId == null) {
                load();
                textureId = stringTextureIds.get(key);
            }

            return textureId;
        }

        /**
         * Draws the text into a bitmap sized by textureSize with the chosen config, uploads it
         * premultiplied, and logs the elapsed milliseconds.
         */
        void load() {
            long time = System.currentTimeMillis();

            Log.d("Loading", "loading texture from String " + text);

            int textureId = TextureLoader.uploadTexture(
                    GameRenderer.renderTextBitmap(text, fontSize, textColor, maxWidth, textureSize, config),
                            minFilter,
                            magFilter,
                            true
                    );

            // A failed upload leaves no entry, so the next getTextureId renders the text again.
            if (textureId >= 0) {
                stringTextureIds.put(key, textureId);
            }

            Log.d("TMP","texture "+text+"  load time ="+(System.currentTimeMillis()-time));
        }
    }

}
