/* Stand-in for Google Mobile Ads (AdMob), which no registry here serves: the members the app calls; no ad ever fills. */
package com.google.android.gms.ads;

import com.google.android.gms.ads.rewarded.RewardItem;

public interface OnUserEarnedRewardListener {
    void onUserEarnedReward(RewardItem rewardItem);
}
