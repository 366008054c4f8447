/*
 * Wraps a Google Mobile Ads interstitial behind the game library's Ad interface. The constructor
 * starts SDK initialization, and once that completes, the child-directed request configuration is
 * applied and the first load begins. A loaded ad is kept in mInterstitialAd and shown through
 * show(). Dismissing the ad, or failing to show it, clears that field and loads the next one,
 * while a failed load retries after the activity's ads delay. The lifecycle overrides do nothing.
 */
package asd.kids_games.dragon_rider;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.RequestConfiguration;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

import ru.elvetec.gamelib.Ad;
import ru.elvetec.gamelib.GameApplication;

class AdmobNew extends Ad {

	public AdmobNew(String unitId) {
		super(0);
		this.unitId = unitId;
		adName = "ADMOB";
        // Child-directed ads with a "G" content rating
        RequestConfiguration requestConfiguration = new RequestConfiguration.Builder()
                .setTagForChildDirectedTreatment(1)
                .setTagForUnderAgeOfConsent(1)
                .setMaxAdContentRating("G")
                .build();
        Log.d("Admob", "start init");

        // The configuration is set inside the init callback, before load() is called there, so the
        // first request already carries the child-directed settings.
        MobileAds.initialize(GameApplication.getMainActivity(), initStatus -> {
            Log.d("Admob", "init complete");
            MobileAds.setRequestConfiguration(requestConfiguration);
            load();
        });
	}

	String unitId;
	String TAG = "AdMobAds";
	private InterstitialAd mInterstitialAd;
	/**
	 * One request object is built once and reused for every load and every retry.
	 */
	AdRequest adRequest = new AdRequest.Builder()
            .build();

    void load()
    {
        Log.d("Admob", "start load");
        // A failed load clears mInterstitialAd, so show() returns false until a later load
        // succeeds; the next load is tried after the delay between ads.
        InterstitialAd.load(GameApplication.getMainActivity(), unitId, adRequest, new InterstitialAdLoadCallback() {
            @Override
            public void onAdFailedToLoad(LoadAdError loadAdError) {
                Log.d("Admob", "load failed");
                Log.d(TAG, loadAdError.toString());
                mInterstitialAd = null;
                // The retry is posted to the main looper, so it runs on the UI thread, and because
                // each failure schedules another attempt, retries go on with no limit.
                new Handler(Looper.getMainLooper()).postDelayed(AdmobNew.this::load, GameApplication.getMainActivity().getAdsDelay_ms());
            }

            @Override
            public void onAdLoaded(InterstitialAd interstitialAd) {
                Log.d("Admob", "loaded");
                mInterstitialAd = interstitialAd;
                mInterstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                    @Override
                    public void onAdDismissedFullScreenContent() {
                        Log.d(TAG, "Ad dismissed fullscreen content.");
                        // Clearing the ad before load() makes show() return false until the
                        // replacement arrives.
                        mInterstitialAd = null;
                        isReady = false;
                        load();
                    }

                    @Override
                    public void onAdFailedToShowFullScreenContent(com.google.android.gms.ads.AdError adError) {
                        Log.e(TAG, "Ad failed to show fullscreen content.");
                        mInterstitialAd = null;
                        isReady = false;
                        load();
                    }

                    @Override
                    public void onAdImpression() {
                        Log.d(TAG, "Ad recorded an impression.");
                    }

                    @Override
                    public void onAdClicked() {
                        // Called when a click is recorded for an ad.
                        Log.d(TAG, "Ad was clicked.");
                    }

                    @Override
                    public void onAdShowedFullScreenContent() {
                        Log.d(TAG, "Ad showed fullscreen content.");
                    }
                });
                // isReady is set only after the content callback is attached, so an ad is never
                // flagged ready without the handlers that reload it.
                isReady = true;
                Log.i(TAG, "onAdLoaded");

            }
        });
    }

	@Override
	public void onResume() {
		
	}

    
	@Override
	public void onStart() {
    }

    @Override
	public void onStop() {
		
	}

    @Override
	public void onPause() {
		
	}

    @Override
	public void onDestroy() {
		
	}

    @Override
	public void onCreate() {
		
	}

    @Override
	public boolean show() {
        // Returns true as soon as the SDK show call is made, not when the ad has appeared; a
        // display failure arrives later through onAdFailedToShowFullScreenContent.
        if (mInterstitialAd != null) {
            mInterstitialAd.show(GameApplication.getMainActivity());
            return true;
        }
        return false;
    }

	@Override
	public boolean onBackPressed() {
		return true;
	}
}
