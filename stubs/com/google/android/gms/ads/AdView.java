// Stand-in for the Google Mobile Ads SDK (not served): a banner that shows nothing and takes no
// room, and answers each load as loaded.
package com.google.android.gms.ads;

import android.content.Context;
import android.view.View;

public class AdView extends View {
    private AdListener listener = new AdListener() { };

    public AdView(Context context) {
        super(context);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(0, 0);
    }

    public void setAdUnitId(String adUnitId) { }
    public void setAdSize(AdSize adSize) { }
    public void setAdListener(AdListener listener) { this.listener = listener; }
    /**
     * Answers inside loadAd; the SDK answers later.
     */
    public void loadAd(AdRequest request) { listener.onAdLoaded(); }
    public void pause() { }
    public void resume() { }
    public void destroy() { }
}
