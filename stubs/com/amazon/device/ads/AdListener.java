/*
 * Stand-in for the Amazon Mobile Ads SDK, which no registry here serves: only the members that
 * AmazonAd calls. No ad network is reachable, so every load answers that there is no ad.
 */
package com.amazon.device.ads;

public interface AdListener {
	void onAdLoaded(Ad ad, AdProperties properties);

	void onAdFailedToLoad(Ad ad, AdError error);

	void onAdExpanded(Ad ad);

	void onAdCollapsed(Ad ad);

	void onAdDismissed(Ad ad);
}
