/*
 * Stand-in for the Amazon Mobile Ads SDK, which no registry here serves: only the members that
 * AmazonAd calls. No ad network is reachable, so every load answers that there is no ad.
 */
package com.amazon.device.ads;

import android.content.Context;

public final class AdRegistration {
	public static void enableLogging(boolean enable) {
	}

	public static void enableTesting(boolean enable) {
	}

	public static void setAppKey(String appKey) {
	}

	public static void registerApp(Context context) {
	}
}
