/*
 * Stand-in for the Amazon Mobile Ads SDK, which no registry here serves: only the members that
 * AmazonAd calls. No ad network is reachable, so every load answers that there is no ad.
 */
package com.amazon.device.ads;

public class AdProperties {
}
