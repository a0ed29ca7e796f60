// Stand-in for the mobile ads SDK's interstitial (not served here). A load answers no fill unless
// a test's own call to fillNextLoad() came first.
package com.google.android.gms.ads.interstitial;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenAd;

public class InterstitialAd extends FullScreenAd {
    private static boolean fillNext = false;

    public static void fillNextLoad() {
        fillNext = true;
    }

    public static void load(Context context, String adUnitId, AdRequest request, InterstitialAdLoadCallback callback) {
        boolean filled = fillNext;
        fillNext = false;
        answerLoad(filled, new InterstitialAd(), adUnitId, callback);
    }

    public void show(Activity activity) {
        present(null);
    }
}
