/*
 * Stand-in for the Google Mobile Ads SDK, which no registry here serves: only the members that
 * GoogleAd calls. No ad network is reachable, so every load answers that there is no ad.
 */
package com.google.android.gms.ads;

public final class AdRequest {
	public static final String DEVICE_ID_EMULATOR = "emulator";

	public static final class Builder {
		public Builder addTestDevice(String deviceId) {
			return this;
		}

		public AdRequest build() {
			return new AdRequest();
		}
	}
}
