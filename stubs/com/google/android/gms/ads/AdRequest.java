// Stand-in for play-services-ads' AdRequest: a request for an ad (no targeting options are used).
package com.google.android.gms.ads;

public class AdRequest {
    private AdRequest() {
    }

    public static final class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
