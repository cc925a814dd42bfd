/*
 * Stand-in for the Google Mobile Ads SDK, which no registry here serves: only the members that
 * GoogleAd calls. No ad network is reachable, so every load answers that there is no ad.
 */
package com.google.android.gms.ads;

public abstract class AdListener {
	public void onAdLoaded() {
	}

	public void onAdFailedToLoad(int errorCode) {
	}

	public void onAdOpened() {
	}

	public void onAdClosed() {
	}

	public void onAdLeftApplication() {
	}
}
