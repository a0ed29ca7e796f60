// Stand-in for the mobile ads SDK (not served here): the answer to a rewarded ad load.
package rewarded;

import ads.AdLoadCallback;

public abstract class RewardedAdLoadCallback extends AdLoadCallback<RewardedAd> {
}
