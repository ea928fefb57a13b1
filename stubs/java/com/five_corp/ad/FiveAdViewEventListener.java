/* Stand-in for the FIVE SDK (not the real SDK): only the members that the adapter calls. */
package com.five_corp.ad;

public interface FiveAdViewEventListener {
    void onFiveAdImpression(FiveAdInterface ad);

    void onFiveAdClick(FiveAdInterface ad);

    void onFiveAdClose(FiveAdInterface ad);

    void onFiveAdReplay(FiveAdInterface ad);

    void onFiveAdStall(FiveAdInterface ad);

    void onFiveAdResume(FiveAdInterface ad);

    void onFiveAdPause(FiveAdInterface ad);

    void onFiveAdViewThrough(FiveAdInterface ad);

    void onFiveAdStart(FiveAdInterface ad);

    void onFiveAdRecover(FiveAdInterface ad);

    void onFiveAdViewError(FiveAdInterface ad, FiveAdErrorCode errorCode);
}
