/*
 * Manages a set of ad providers stored by integer id, plus a promo image for another app. The
 * activity's lifecycle events are forwarded to every stored ad, and an error thrown by one ad is
 * reported without stopping the others. showAd enforces a minimum delay since the last shown ad
 * and skips debug mode. It then shows, on the UI thread, the first ad in adOrder that is present
 * and ready. PromoAd loads a square bitmap named after appName, sized to a power of two that
 * depends on the render surface.
 */
package ru.elvetec.gamelib;

import android.graphics.Bitmap;
import android.util.Log;
import android.util.SparseArray;

import java.util.ArrayList;
import java.util.List;

public class AdControl {
    private final String adTag="AD Control";
    /**
     * Priority list of ad ids; showAd and canShowAd walk it front to back, and ids with no entry
     * in ads are skipped.
     */
    List<Integer> adOrder=new ArrayList<>();
    SparseArray<Ad> ads=new SparseArray<>();
    PromoAd promo = new PromoAd();

    /**
     * Holds the promo image; its loader swaps a new bitmap into image under lock, so readers
     * should take the same lock before using image.
     */
    class PromoAd{
        String appName=null;
        /**
         * Set only after a load that produced a bitmap, so it names the app whose image is
         * currently held.
         */
        String loadedAppName=null;
        Bitmap image=null;
        int screenSize;
        int imageSize;
        final Object lock=new Object();
        /**
         * Reads the surface size from the GL renderer, so it can only run once the main activity
         * and its GL view exist.
         */
        Runnable loader=new Runnable() {
            @Override
            public void run() {
                if (appName==null){
                    Log.e(adTag,"no app to promoute :(");
                    return;
                }
                screenSize=Math.min(GameApplication.getMainActivity().getGlesView().renderer.getSurfaceWidth(),GameApplication.getMainActivity().getGlesView().renderer.getSurfaceHeight());
                // Two thirds of the shorter surface side, capped at 512, e.g. a 720x1280 surface
                // gives 480.
                imageSize=Math.min((screenSize *2)/3,512);
                // round the image size down to a power of two
                int n=1;
                // Keeps the largest power of two from 8 to 512 that does not exceed imageSize: 480
                // stops at 512 and leaves 256, 512 itself gives 512, and a size below 8 leaves 1.
                for(int i=3;i<10;i++) {
                    if (imageSize < (int) Math.round(Math.pow(2, i))) break;
                    n = (int) Math.round(Math.pow(2, i));
                }
                imageSize=n;

                Log.e(adTag,"start read appToPromouteFile "+appName+"  adImageSize="+imageSize);
                // The old bitmap is recycled only after its replacement is loaded. If the new load
                // returns null, image becomes null and loadedAppName keeps the previous name.
                if (image != null) {
                    synchronized (lock) {
                        Bitmap a = image;
                        image = GameApplication.getMainActivity().utilMetods.loadScaledBitmap(GameApplication.getContext(), appName + ".jpg", imageSize, imageSize);
                        a.recycle();
                    }
                } else image = GameApplication.getMainActivity().utilMetods.loadScaledBitmap(GameApplication.getContext(), appName + ".jpg", imageSize, imageSize);
                if (image!=null) loadedAppName=appName;
            }
        };

        PromoAd(){
            promo=this;
        }

        /**
         * True only when both an app name and a loaded image are present; otherwise the missing
         * values are logged.
         */
        boolean isValid(){
            boolean valid=!(appName==null || image==null);
            if (!valid){
                Log.e(adTag,"appToPromoute="+appName+"   image="+image);
            }

            return valid;
        }

    }

    /**
     * Starts at 0, so the first delay check passes unless the configured delay exceeds the current
     * epoch time.
     */
    long lastShowTime;

    AdControl(){}



    /**
     * Each lifecycle forwarder visits ads in SparseArray order, which is ascending id and not
     * adOrder. Each call is wrapped so that a Throwable from one ad is reported and the rest still
     * get the event.
     */
    void onCreateAds(){
        for (int i=0;i<ads.size();i++){
            Ad a=ads.valueAt(i);
            try {
                Log.d(adTag,"onCreate "+a.adName);
                a.onCreate();
            } catch (Throwable ex) {
                GameApplication.getMainActivity().getMyAnalitics().sendError(ex,adTag);
            }
        }
    }

    void onStartAds(){
        for (int i=0;i<ads.size();i++){
            Ad a=ads.valueAt(i);
            try {
                Log.d(adTag,"onStart "+a.adName);
                a.onStart();
            } catch (Throwable ex) {
                GameApplication.getMainActivity().getMyAnalitics().sendError(ex,adTag);
            }
        }
    }

    void onResumeAds(){
        for (int i=0;i<ads.size();i++){
            Ad a=ads.valueAt(i);
            try {
                Log.d(adTag,"onResume "+a.adName);
                a.onResume();
            } catch (Throwable ex) {
                GameApplication.getMainActivity().getMyAnalitics().sendError(ex,adTag);
            }
        }
    }

    void onPauseAds(){
        for (int i=0;i<ads.size();i++){
            Ad a=ads.valueAt(i);
            try {
                Log.d(adTag,"onPause "+a.adName);
                a.onPause();
            } catch (Throwable ex) {
                GameApplication.getMainActivity().getMyAnalitics().sendError(ex,adTag);
            }
        }
    }

    void onStopAds(){
        for (int i=0;i<ads.size();i++){
            Ad a=ads.valueAt(i);
            try {
                Log.d(adTag,"onStop "+a.adName);
                a.onStop();
            } catch (Throwable ex) {
                GameApplication.getMainActivity().getMyAnalitics().sendError(ex,adTag);
            }
        }
    }

    void onDestroyAds(){
        for (int i=0;i<ads.size();i++){
            Ad a=ads.valueAt(i);
            try {
                Log.d(adTag,"onDestroy "+a.adName);
                a.onDestroy();
            } catch (Throwable ex) {
                GameApplication.getMainActivity().getMyAnalitics().sendError(ex,adTag);
            }
        }
    }





    /**
     * Returns false while inside the delay window; otherwise true if any ad listed in adOrder
     * exists and has isReady set.
     */
    boolean canShowAd(){
        if (System.currentTimeMillis() -lastShowTime< GameApplication.getMainActivity().getAdsDelay_ms()){
            Log.d(adTag, "AD delay time.");
            return false;
        }
        Ad a;
        boolean can=false;
        for (int i=0;i<adOrder.size();i++){
            a=ads.get(adOrder.get(i));
            if (a!=null && a.isReady) can=true;
        }
        return can;
    }
    void showAd(){
        Log.d(adTag, "showAD");
        // In debug mode ads are never shown.
        if (GameApplication.debugMode){
            Log.d(adTag, "Cant show ads in VR mode!");
            return;
        }
        if (System.currentTimeMillis() -lastShowTime< GameApplication.getMainActivity().getAdsDelay_ms()){
            Log.d(adTag, "AD delay time.");
            return;
        }
        // canShowAd checks the delay again, then readiness; both are cheap checks made before
        // posting work to the UI thread.
        if (!canShowAd()){
            Log.d(adTag, "canShowInterstitialAd==false");
            return;
        }
        // Readiness is checked again on the UI thread because it may change between the check
        // above and this run.
        GameApplication.getMainActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    Ad a;
                    for (int i = 0; i < adOrder.size(); i++) {
                        a = ads.get(adOrder.get(i));
                        if (a != null && a.isReady) {
                            Log.d(adTag, "show ads:" + a.adName);
                            // lastShowTime is updated and the event logged even when show returns
                            // false, so a failed show still starts a new delay window.
                            boolean b=a.show();
                            GameApplication.getMainActivity().getMyAnalitics().logEvent(adTag,a.adName);
                            lastShowTime=System.currentTimeMillis();
                            if (!b) Log.d(adTag,"ad return false");
                            return;
                        }
                        Log.d(adTag, "ad:" + (a == null ? i + "==null" : a.adName + (" not ready")));
                    }
                } catch (Exception | Error ex) {
                    GameApplication.getMainActivity().getMyAnalitics().sendError(ex);
                }
            }
        });
    }
}
