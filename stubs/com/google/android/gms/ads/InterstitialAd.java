/*
 * Stand-in for the ad service's InterstitialAd, which no registry serves here. VideoPlayer only
 * declares a field of this type, so it holds no members and shows no ads.
 */
package com.google.android.gms.ads;

/**
 * Unlike the real InterstitialAd, this stub has no Context constructor, loadAd or show.
 */
public class InterstitialAd {
}
