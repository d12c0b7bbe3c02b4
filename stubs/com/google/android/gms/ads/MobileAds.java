// Stand-in for play-services-ads' MobileAds: no ad network here; ads are plain placeholders.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.Log;

public class MobileAds {
    private MobileAds() {
    }

    public static void initialize(Context context) {
        Log.i("Ads", "Placeholder ads for " + context.getPackageName() + "; no ad network");
    }
}
