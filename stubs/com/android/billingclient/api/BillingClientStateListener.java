// Stand-in for Google Play Billing (served only as an .aar that needs the Play Store).
package com.android.billingclient.api;

public interface BillingClientStateListener {
    void onBillingSetupFinished(BillingResult billingResult);

    void onBillingServiceDisconnected();
}
