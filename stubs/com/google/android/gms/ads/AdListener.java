// Stand-in for the Google Mobile Ads SDK (not served): the callbacks engine overrides, doing
// nothing by default.
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdClosed() { }
    public void onAdFailedToLoad(int errorCode) { }
    public void onAdLeftApplication() { }
    public void onAdLoaded() { }
    public void onAdOpened() { }
}
