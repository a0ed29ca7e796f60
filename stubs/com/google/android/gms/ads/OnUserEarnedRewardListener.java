// Stand-in for the mobile ads SDK (not served here): told when the user earned the reward.
package rewarded;

public interface OnUserEarnedRewardListener {
    void onUserEarnedReward(RewardItem rewardItem);
}
