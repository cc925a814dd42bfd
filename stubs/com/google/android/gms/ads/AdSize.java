/*
 * Stand-in for the Google Mobile Ads SDK, which no registry here serves: only the members that
 * GoogleAd calls. No ad network is reachable, so every load answers that there is no ad.
 */
package com.google.android.gms.ads;

public final class AdSize {
	public static final AdSize BANNER = new AdSize();
	public static final AdSize SMART_BANNER = new AdSize();
}
