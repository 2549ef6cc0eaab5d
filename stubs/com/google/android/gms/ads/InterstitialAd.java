// Stand-in for the ad service's interstitial ad (the real SDK is not served here and ads are not
// rebuilt): it never loads, so nothing is ever shown.
package com.google.android.gms.ads;

import android.content.Context;

public final class InterstitialAd {

    public InterstitialAd(Context context) {
    }

    public boolean isLoaded() {
        return false;
    }

    public void show() {
    }
}
