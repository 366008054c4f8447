/*
 * Decodes and caches Android bitmaps for the game. decodeResource downsamples a resource by powers
 * of two until it fits a side limit, and it rejects results whose sides are not powers of two.
 * createBlankBitmap allocates empty bitmaps. loadScaledBitmap reads an image from the app's files
 * directory, scales it to an exact size and keeps both the source and the scaled copy behind soft
 * references. The lookup table of valid sides is built lazily on the first decodeResource call,
 * and most failure paths end in null with the error sent to the main activity's analytics.
 */
package ru.elvetec.gamelib;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.util.SparseIntArray;

import java.io.File;
import java.io.FileInputStream;
import java.lang.ref.SoftReference;
import java.util.HashMap;

class BitmapCache {
   /**
    * Keys are "name|" for a decoded source file and "name|width|height" for a scaled result; the
    * garbage collector may clear either under memory pressure, after which loadScaledBitmap
    * decodes the file again.
    */
   private HashMap<String,SoftReference<Bitmap>>softCache;
   /**
    * Maps each power of two from 1 to 2^20 to itself; a side that is not a key here is one
    * decodeResource refuses.
    */
   SparseIntArray sampleSizes;
   /**
    * Returns null when decoding runs out of memory or when the decoded width or height is not a
    * power of two.
    */
   Bitmap decodeResource(int resId,int maxSideSize){
      int sampleSize=1;
      BitmapFactory.Options options = new BitmapFactory.Options();
      // This first pass reads only the dimensions, so no pixel memory is allocated before the
      // sample size is known.
      options.inJustDecodeBounds = true;
      BitmapFactory.decodeResource(GameApplication.getContext().getResources(), resId, options);
      int bmpWidth = options.outWidth;
      int bmpHeight = options.outHeight;
      if(sampleSizes==null){
         sampleSizes=createSampleSizes();
      }
      // Doubles the sample size until both sides fit: for a 2048x1024 image and maxSideSize 512 it
      // goes 1, 2, 4 and stops at 4, since 2048/4 and 1024/4 are both at most 512.
      while ((bmpWidth/sampleSize)>maxSideSize||(bmpHeight/sampleSize)>maxSideSize){
         sampleSize=sampleSize*2;
         Log.d("TMP","inSampleSize="+sampleSize);
      }
      Bitmap out=null;
      try {
         BitmapFactory.Options options2 = new BitmapFactory.Options();
         options2.inSampleSize=sampleSize;
         // Keeps the decoder from rescaling by screen density, so the sides come out as the source
         // sides divided by the sample size.
         options2.inScaled=false;
         out=BitmapFactory.decodeResource(GameApplication.getContext().getResources(),resId,options2);
      } catch (OutOfMemoryError e) {
         e.printStackTrace();
      }
      // get returns -1 for a side absent from sampleSizes, so a 300-pixel side is rejected while a
      // 256-pixel side passes.
      if(out!=null){
         // стороны должны быть степенью двойки
         if(sampleSizes.get(out.getWidth(),-1)<=0 ||sampleSizes.get(out.getHeight(),-1)<=0){
            // The error reports the undecoded bounds rather than the decoded ones, and the bitmap
            // is dropped so the caller gets null.
            GameApplication.getMainActivity().getMyAnalitics().sendError(new Throwable("Wrong image size:("+bmpWidth+","+bmpHeight+")!"));
            out=null;
         }
      }
      return out;
   }

   /**
    * Returns null for a zero side; any throwable from Bitmap.createBitmap, such as
    * OutOfMemoryError or the IllegalArgumentException for a negative side, is reported and also
    * yields null.
    */
   Bitmap createBlankBitmap(int bmpWidth, int bmpHeight,Bitmap.Config config){
      Bitmap out=null;
      try {
         if(bmpWidth ==0 ||bmpHeight ==0){
            Log.e("UM", "width:" +bmpWidth+"  height:"+bmpHeight);
            return null;
         }
         Log.d("UM","start create Bitmap" +bmpWidth+"*"+bmpHeight);
         out =   Bitmap.createBitmap(bmpWidth, bmpHeight,config);
         Log.d("UM","end create Bitmap" +bmpWidth+"*"+bmpHeight+"  "+out);

      } catch (Throwable ex) {
         GameApplication.getMainActivity().getMyAnalitics().sendError(ex,"createBitmap");
      }
      return out;
   }
   /**
    * Returns a mutable bitmap of exactly width by height made from the named file in
    * ctx.getFilesDir(), or null on a zero side, a missing or undecodable file, or any throwable;
    * repeated calls with the same arguments return the same cached instance while its soft
    * reference survives.
    */
   Bitmap loadScaledBitmap(Context ctx,String name,int width, int height){
      Bitmap result=null;
      try {
          if(width ==0 || height ==0){
            Log.e("UM", "width:" +width+"  height:"+height);
            return null;
          }
         if (softCache == null) {
            softCache = new HashMap<>();
         }
         SoftReference<Bitmap> softBmp = softCache.get(name + "|" + width + "|" + height);


         // The assignment inside the condition both reads the soft reference and leaves result
         // holding the cached bitmap when that bitmap is still alive.
         if(!(softBmp==null||(result=softBmp.get())==null)){
            return result;
         }

         //загрузка исходника
         try {
            softBmp = softCache.get(name + "|");
            Bitmap preResult=null;
            // The body is empty; the condition's assignment sets preResult to the cached source if
            // it is still alive, and in that case the decode loop below does not run.
            if(!(softBmp==null||(preResult=softBmp.get())==null)) {
            }
            //стандартно добываем полный путь к файлу
            PackageManager m = ctx.getPackageManager();
            String s = ctx.getPackageName();
            try {
               PackageInfo p = m.getPackageInfo(s, 0);
               s = p.applicationInfo.dataDir;
            } catch (PackageManager.NameNotFoundException e) {
               Log.w("UM", "Error Package name not found ", e);
            }
            File f = new File(ctx.getFilesDir() + "/" + name);
            int bitmapLoadTryCout=1;

            // Each OutOfMemoryError retries with an inSampleSize one larger (1, 2, 3, ...), and
            // after 99 failed tries the method gives up with null.
            while (preResult==null){
               if(bitmapLoadTryCout==100){
                  Log.e("UM", "preResult==null");
                  return null;
               }
               try {
                  BitmapFactory.Options options;
                  options = new BitmapFactory.Options();
                  options.inSampleSize = bitmapLoadTryCout;
                  options.inPreferredConfig = Bitmap.Config.ARGB_8888;
                  // A missing file makes FileInputStream throw an exception that is not an
                  // OutOfMemoryError, so it leaves the loop and reaches the outer catch that
                  // reports it.
                  try (FileInputStream in = new FileInputStream(f)) {
                     preResult = BitmapFactory.decodeStream(in, null, options);
                  }
                  if(preResult!=null) {
                     // Only the decoded source is cached here, under the key with nothing after
                     // the bar, so other sizes of the same file reuse it.
                     softCache.put(name + "|", new SoftReference<>(preResult));
                  }
                  // A null decode means the data could not be read as an image, and the method
                  // returns at once without retrying.
                  if(preResult==null){
                     return null;
                  }
               } catch (OutOfMemoryError e) {
                  // повтор с большим inSampleSize
               } finally {
                  bitmapLoadTryCout++;
               }
            }
            result=Bitmap.createScaledBitmap(preResult, width, height, true);
            // The result must be mutable, so an immutable scaled bitmap is copied and the original
            // is recycled, unless it is the cached source itself (the sizes already matched).
            if(!result.isMutable()) {
               Bitmap res=result.copy(result.getConfig(),true);
               Bitmap scaled=result;
               result=res;
               if(scaled!=preResult) scaled.recycle();
               Log.e("TMP","bitmap not mutable!!! start make copy...");
            }
            // The scaled result is cached under the full key, so later calls with the same size
            // hand out this same bitmap instance.
            softCache.put(name + "|" + width + "|" + height, new SoftReference<>(result));


         } catch (Throwable ex) {
            GameApplication.getMainActivity().getMyAnalitics().sendError(ex,"loadScaledBitmap");
         }
         return result;
      } catch (Throwable ex) {
      }
      // Reached only when the outer catch swallowed a throwable, with result as it stood at that
      // point.
      return result;
   }
   /**
    * Fills keys 1, 2, 4 and so on up to 2^20 = 1048576 (21 entries), each mapped to itself, so
    * get(side, -1) is positive only for those powers of two.
    */
   SparseIntArray createSampleSizes(){
      SparseIntArray out=new SparseIntArray();
      int inc=1;
      out.put(inc,inc);
      for(int i=0;i<20;i++){
         inc=inc*2;
         out.put(inc,inc);
      }
      return out;
   }


}
