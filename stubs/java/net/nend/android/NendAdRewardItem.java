/* Stand-in for the nend SDK (not the real SDK): only the members that the adapter calls. */
package net.nend.android;

public class NendAdRewardItem {
    public final String currencyName;
    public final int currencyAmount;

    NendAdRewardItem(String currencyName, int currencyAmount) {
        this.currencyName = currencyName;
        this.currencyAmount = currencyAmount;
    }
}
