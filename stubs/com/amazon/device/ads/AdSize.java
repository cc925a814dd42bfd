/*
 * Stand-in for the Amazon Mobile Ads SDK, which no registry here serves: only the members that
 * AmazonAd calls. No ad network is reachable, so every load answers that there is no ad.
 */
package com.amazon.device.ads;

public final class AdSize {
	public static final AdSize SIZE_320x50 = new AdSize();
	public static final AdSize SIZE_600x90 = new AdSize();
	public static final AdSize SIZE_728x90 = new AdSize();
	public static final AdSize SIZE_1024x50 = new AdSize();
}
