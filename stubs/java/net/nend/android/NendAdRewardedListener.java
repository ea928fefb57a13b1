/* Stand-in for the nend SDK (not the real SDK): only the members that the adapter calls. */
package net.nend.android;

public interface NendAdRewardedListener {
    void onLoaded(NendAdVideo ad);

    void onFailedToLoad(NendAdVideo ad, int errorCode);

    void onFailedToPlay(NendAdVideo ad);

    void onShown(NendAdVideo ad);

    void onStarted(NendAdVideo ad);

    void onStopped(NendAdVideo ad);

    void onCompleted(NendAdVideo ad);

    void onAdClicked(NendAdVideo ad);

    void onInformationClicked(NendAdVideo ad);

    void onClosed(NendAdVideo ad);

    void onRewarded(NendAdVideo ad, NendAdRewardItem rewardItem);
}
