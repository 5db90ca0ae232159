// Stand-in for Google Mobile Ads' com.google.android.gms.ads.AdView (banner view): no ad service
// is served here, so it loads no ad and stays an empty view.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * An empty banner: loadAd requests nothing, so the listener's onAdLoaded is never called.
 */
public class AdView extends FrameLayout {

    private AdListener adListener;

    public AdView(Context context) {
        super(context);
    }

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void loadAd(AdRequest adRequest) {
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public void resume() {
    }

    public void pause() {
    }

    public void destroy() {
    }
}
