// Stand-in for the mobile ads SDK (not served here): the answer to an ad load.
package com.google.android.gms.ads;

public abstract class AdLoadCallback<T> {
    public void onAdLoaded(T ad) {}

    public void onAdFailedToLoad(LoadAdError loadAdError) {}
}
