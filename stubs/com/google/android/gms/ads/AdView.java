// Stand-in for the mobile ads SDK's banner (not served here): a real View that shows no ad.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.Log;
import android.view.View;

public class AdView extends View {
    private AdSize adSize;
    private String adUnitId;

    public AdView(Context context) {
        super(context);
    }

    public void setAdSize(AdSize adSize) {
        this.adSize = adSize;
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    /** There is no ad network here, so the banner stays empty. */
    public void loadAd(AdRequest request) {
        Log.i("AdView", "no ad for " + adUnitId + " (" + adSize.width + "x" + adSize.height + ")");
    }
}
