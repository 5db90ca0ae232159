// Stand-in for Google Mobile Ads' com.google.android.gms.ads.AdListener.
package com.google.android.gms.ads;

/**
 * Ad events; the stand-in AdView and InterstitialAd load no ad, so none is ever delivered.
 */
public abstract class AdListener {

    public void onAdLoaded() {
    }
}
