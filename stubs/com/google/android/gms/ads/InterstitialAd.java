// Stand-in for play-services-ads' InterstitialAd (<= 19): a placeholder full-screen ad that loads at once and opens when shown.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

public final class InterstitialAd {
    private final Handler mainHandler;
    private String adUnitId;
    private AdListener adListener;
    private boolean loaded;

    public InterstitialAd(Context context) {
        mainHandler = new Handler(context.getMainLooper());
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public AdListener getAdListener() {
        return adListener;
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public void loadAd(AdRequest request) {
        // Loading always succeeds on the next main-thread turn here; the real ad loads over the
        // network and can report onAdFailedToLoad.
        mainHandler.post(() -> {
            loaded = true;
            if (adListener != null) adListener.onAdLoaded();
        });
    }

    public void show() {
        if (!loaded) {
            Log.w("Ads", "The interstitial has not loaded.");
            return;
        }
        loaded = false;
        if (adListener != null) adListener.onAdOpened();
    }
}
