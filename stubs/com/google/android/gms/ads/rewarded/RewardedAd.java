// Stand-in for the mobile ads SDK's rewarded ad (not served here). A load answers no fill unless
// a test's own call to fillNextLoad() came first; a shown ad grants its reward before dismissal.
package com.google.android.gms.ads.rewarded;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenAd;
import com.google.android.gms.ads.OnUserEarnedRewardListener;

public class RewardedAd extends FullScreenAd {
    private static boolean fillNext = false;

    public static void fillNextLoad() {
        fillNext = true;
    }

    public static void load(Context context, String adUnitId, AdRequest request, RewardedAdLoadCallback callback) {
        boolean filled = fillNext;
        fillNext = false;
        answerLoad(filled, new RewardedAd(), adUnitId, callback);
    }

    public void show(Activity activity, OnUserEarnedRewardListener listener) {
        // A fixed reward; real ones come from ad settings.
        present(() -> listener.onUserEarnedReward(new RewardItem("reward", 1)));
    }
}
