// Stand-in for play-services-ads' AdLoader: hands back placeholder native ads on the main thread, no network.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.formats.UnifiedNativeAd;

public class AdLoader {
    private final String adUnitId;
    private final UnifiedNativeAd.OnUnifiedNativeAdLoadedListener nativeAdListener;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private int pending;

    private AdLoader(String adUnitId, UnifiedNativeAd.OnUnifiedNativeAdLoadedListener nativeAdListener) {
        this.adUnitId = adUnitId;
        this.nativeAdListener = nativeAdListener;
    }

    public void loadAds(AdRequest request, int maxNumberOfAds) {
        pending += maxNumberOfAds;
        for (int i = 0; i < maxNumberOfAds; i++) {
            mainHandler.post(() -> {
                pending--;
                // Each ad arrives as a text-only placeholder on a later main-thread turn without
                // any request, whereas the real loader fetches ads over the network and can fail.
                nativeAdListener.onUnifiedNativeAdLoaded(new UnifiedNativeAd("Advertisement", "Placeholder for ad unit " + adUnitId + ": there is no ad network here.", "Open"));
            });
        }
    }

    public boolean isLoading() {
        return pending > 0;
    }

    public static class Builder {
        private final String adUnitId;
        private UnifiedNativeAd.OnUnifiedNativeAdLoadedListener nativeAdListener;

        public Builder(Context context, String adUnitId) {
            this.adUnitId = adUnitId;
        }

        public Builder forUnifiedNativeAd(UnifiedNativeAd.OnUnifiedNativeAdLoadedListener listener) {
            nativeAdListener = listener;
            return this;
        }

        /** Placeholder ads never fail to load, so the listener is never called. */
        public Builder withAdListener(AdListener listener) {
            return this;
        }

        public AdLoader build() {
            return new AdLoader(adUnitId, nativeAdListener);
        }
    }
}
