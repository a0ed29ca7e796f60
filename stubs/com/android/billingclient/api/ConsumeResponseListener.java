// Stand-in for Google Play Billing (served only as an .aar that needs the Play Store).
package billing;

import com.android.billingclient.api.BillingResult;

public interface ConsumeResponseListener {
    void onConsumeResponse(BillingResult billingResult, String purchaseToken);
}
