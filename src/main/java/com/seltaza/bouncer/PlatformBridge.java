/*
 * Calls the game makes into platform code for messages, power counts, products, back presses and
 * ad readiness.
 */
package com.seltaza.bouncer;

public interface PlatformBridge {
    void postMessage(String message, int first, int second);
    
    String getBallPowersCount();
    
    String getInAppProducts();

    boolean isBackPressed();
    
    boolean isRewardAdReady();
}
