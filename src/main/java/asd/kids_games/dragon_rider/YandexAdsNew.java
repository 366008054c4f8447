/*
 * Wraps the Yandex Mobile Ads interstitial SDK as a game-library ad that keeps one ad loaded and
 * ready to show. The constructor sets the consent flags, then starts SDK initialization. When
 * initialization completes, a loader is created with a load listener and the first load starts. A
 * loaded ad is stored and marks the ad ready. A failed load retries after the activity's ad delay.
 * After a shown ad is dismissed, the stored ad is cleared and the next one is loaded.
 */
package asd.kids_games.dragon_rider;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.yandex.mobile.ads.common.AdError;
import com.yandex.mobile.ads.common.AdRequest;
import com.yandex.mobile.ads.common.AdRequestConfiguration;
import com.yandex.mobile.ads.common.AdRequestError;
import com.yandex.mobile.ads.common.ImpressionData;
import com.yandex.mobile.ads.common.InitializationListener;
import com.yandex.mobile.ads.common.MobileAds;
import com.yandex.mobile.ads.interstitial.InterstitialAd;
import com.yandex.mobile.ads.interstitial.InterstitialAdEventListener;
import com.yandex.mobile.ads.interstitial.InterstitialAdLoadListener;
import com.yandex.mobile.ads.interstitial.InterstitialAdLoader;

import ru.elvetec.gamelib.GameApplication;

class YandexAdsNew extends ru.elvetec.gamelib.Ad {

    String TAG = "YandexAds";
    /**
     * Holds the latest loaded interstitial. It is set by the load callback and cleared on
     * dismissal, so non-null means one is waiting to be shown.
     */
    private InterstitialAd mInterstitialAd;
    AdRequest adRequest = new AdRequest.Builder().build();
    /**
     * Stays null until the SDK initialization callback builds it. load() is called only from that
     * callback and from later retries or dismissals.
     */
    InterstitialAdLoader interstitialAdLoader = null;
    String unitId;

    public YandexAdsNew(String unitId) {
        super(0);
        this.unitId = unitId;

        adName = "ADMOB";

        // User consent
        MobileAds.setUserConsent(false); // false — don’t have consent; true — have consent
        // User location agreement
        MobileAds.setLocationConsent(false); // false — don’t agree; true — agree
        // User age restrictions
        MobileAds.setAgeRestrictedUser(false); // false — no; true — yes

        // Once the SDK is initialized, create the loader and start loading the first ad
        InitializationListener listener = () -> {
            Log.d("Admob", "init complete");
            interstitialAdLoader = new InterstitialAdLoader(GameApplication.getContext());
            interstitialAdLoader.setAdLoadListener(new InterstitialAdLoadListener() {
                @Override
                public void onAdLoaded(InterstitialAd interstitialAd) {
                    mInterstitialAd = interstitialAd;
                    isReady = true;
                }

                @Override
                public void onAdFailedToLoad(AdRequestError adRequestError) {
                    // The next load is tried after the delay between ads.
                    Log.d(TAG, adRequestError.toString());
                    // Retries are posted to the main thread through a Handler. The delay is read
                    // from the main activity each time, so repeated failures keep retrying at that
                    // interval.
                    new Handler(Looper.getMainLooper()).postDelayed(YandexAdsNew.this::load, GameApplication.getMainActivity().getAdsDelay_ms());
                }
            });
            load();
        };
        MobileAds.initialize(GameApplication.getMainActivity(), listener);
    }

    /**
     * Each call builds a fresh request configuration for the stored unit id. The result arrives
     * through the load listener set in the constructor.
     */
    void load() {
        Log.d("Admob", "start load");
        final AdRequestConfiguration adRequestConfiguration =
                new AdRequestConfiguration.Builder(unitId).build();
        interstitialAdLoader.loadAd(adRequestConfiguration);
    }

    @Override
    public void onCreate() {
    }

    @Override
    public void onStart() {
    }

    @Override
    public void onStop() {
    }

    @Override
    public void onResume() {

    }

    /**
     * Always reports true and does nothing else.
     */
    public boolean onBackPressed(){
        return true;
    }

    @Override
    public void onPause() {

    }

    @Override
    public boolean show() {
        // Returns false without showing when no ad is stored, for example while the first load or
        // a retry is still pending.
        if (mInterstitialAd != null) {
            mInterstitialAd.setAdEventListener(new InterstitialAdEventListener() {
                @Override
                public void onAdShown() {
                }

                @Override
                public void onAdFailedToShow(AdError adError) {
                }

                @Override
                public void onAdDismissed() {
                    // The ready flag and stored ad are cleared before load() is called, so show()
                    // returns false until the next onAdLoaded.
                    isReady = false;
                    mInterstitialAd = null;
                    load();
                }

                @Override
                public void onAdClicked() {
                }

                @Override
                public void onAdImpression(ImpressionData impressionData) {
                }
            });
            mInterstitialAd.show(GameApplication.getMainActivity());
            return true;
        }

        return false;
    }

    @Override
    public void onDestroy() {

    }
}
