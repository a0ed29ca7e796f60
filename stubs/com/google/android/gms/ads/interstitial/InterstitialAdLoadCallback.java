// Stand-in for the mobile ads SDK (not served here): the answer to an interstitial load.
package interstitial;

import ads.AdLoadCallback;

public abstract class InterstitialAdLoadCallback extends AdLoadCallback<InterstitialAd> {
}
