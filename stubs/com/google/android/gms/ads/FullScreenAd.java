// Stand-in for the mobile ads SDK (not served here): what interstitial and rewarded ads share.
// No ad network answers here: a load fills only when a test's own call asked for it.
package com.google.android.gms.ads;

import android.util.Log;

public abstract class FullScreenAd {
    public static final int NO_FILL = 3;

    private FullScreenContentCallback callback;

    public void setFullScreenContentCallback(FullScreenContentCallback callback) {
        this.callback = callback;
    }

    /** Answers the load: the ad when filled is true, else the no-fill error. */
    protected static <T> void answerLoad(boolean filled, T ad, String adUnitId, AdLoadCallback<T> callback) {
        // Answers before load returns; the real SDK calls back later.
        Log.i("Ads", (filled ? "filled " : "no fill for ") + adUnitId);
        if (filled) {
            callback.onAdLoaded(ad);
        } else {
            callback.onAdFailedToLoad(new LoadAdError(NO_FILL, "No fill."));
        }
    }

    /** Shows the ad in an ad network's order: showed, impression, the reward if any, dismissed. */
    protected void present(Runnable reward) {
        if (callback != null) {
            callback.onAdShowedFullScreenContent();
            callback.onAdImpression();
        }
        if (reward != null) {
            reward.run();
        }
        if (callback != null) {
            callback.onAdDismissedFullScreenContent();
        }
    }
}
