// Stand-in for Google Play Billing (served only as an .aar that needs the Play Store). It stands in
// for the store and pays nothing: the catalogue starts empty, a purchase flow is cancelled, and no
// purchase is owned, unless a test's own call to addProduct, approveNextPurchase or ownPurchase
// said otherwise. A purchase's token can be consumed once.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class BillingClient {
    private static final Map<String, String> catalogue = new LinkedHashMap<>();
    private static final Map<String, String> owned = new LinkedHashMap<>();
    private static boolean approveNext = false;
    private static int tokens = 0;

    private final PurchasesUpdatedListener listener;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    /** The store lists the product at this formatted price. */
    public static void addProduct(String productId, String formattedPrice) {
        catalogue.put(productId, formattedPrice);
    }

    /** The next purchase flow ends in a payment instead of a cancel. */
    public static void approveNextPurchase() {
        approveNext = true;
    }

    /** The user owns an unconsumed purchase of the product; answers its token. */
    public static String ownPurchase(String productId) {
        String token = "token-" + (++tokens);
        owned.put(token, productId);
        return token;
    }

    /** The store as it starts: nothing listed, owned or approved. */
    public static void reset() {
        catalogue.clear();
        owned.clear();
        approveNext = false;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public void startConnection(BillingClientStateListener stateListener) {
        // Answers OK at once on the calling thread, unlike the real client, which connects to the
        // store and calls back later.
        stateListener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK));
    }

    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener responseListener) {
        // The params' product type is ignored: every owned purchase comes back, unlike the real
        // client, which answers only that type.
        responseListener.onQueryPurchasesResponse(new BillingResult(BillingResponseCode.OK), ownedPurchases());
    }

    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener responseListener) {
        List<ProductDetails> found = new ArrayList<>();
        for (QueryProductDetailsParams.Product product : params.productList) {
            if (catalogue.containsKey(product.productId)) {
                found.add(new ProductDetails(product.productId, catalogue.get(product.productId)));
            }
        }
        // Like the real store, the answer comes on a thread of its own; the call waits for it.
        Thread answer = new Thread(() -> responseListener.onProductDetailsResponse(new BillingResult(BillingResponseCode.OK), found));
        answer.start();
        try {
            answer.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        boolean approved = approveNext;
        approveNext = false;
        if (!approved) {
            listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.USER_CANCELED), null);
            return new BillingResult(BillingResponseCode.OK);
        }
        String token = ownPurchase(params.productDetailsParamsList.get(0).productDetails.getProductId());
        List<Purchase> bought = new ArrayList<>();
        bought.add(new Purchase(owned.get(token), token));
        listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.OK), bought);
        return new BillingResult(BillingResponseCode.OK);
    }

    public void consumeAsync(ConsumeParams params, ConsumeResponseListener responseListener) {
        boolean consumed = owned.remove(params.getPurchaseToken()) != null;
        responseListener.onConsumeResponse(new BillingResult(consumed ? BillingResponseCode.OK : BillingResponseCode.ITEM_NOT_OWNED),
                params.getPurchaseToken());
    }

    private static List<Purchase> ownedPurchases() {
        List<Purchase> purchases = new ArrayList<>();
        for (Map.Entry<String, String> entry : owned.entrySet()) {
            purchases.add(new Purchase(entry.getValue(), entry.getKey()));
        }
        return purchases;
    }

    public static final class BillingResponseCode {
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int ITEM_NOT_OWNED = 8;
    }

    public static class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder enablePendingPurchases() {
            return this;
        }

        public BillingClient build() {
            return new BillingClient(listener);
        }
    }
}
