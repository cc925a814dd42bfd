/*
 * Stand-in for the Amazon Mobile Ads SDK, which no registry here serves: only the members that
 * AmazonAd calls. No ad network is reachable, so every load answers that there is no ad.
 */
package com.amazon.device.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

public class AdLayout extends View implements Ad {
	private AdListener listener;

	public AdLayout(Context context) {
		super(context);
	}

	public AdLayout(Context context, AdSize size) {
		super(context);
	}

	public void setListener(AdListener listener) {
		this.listener = listener;
	}

	/** Answers on the main looper that there is no ad. */
	public boolean loadAd(AdTargetingOptions options) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (listener != null) listener.onAdFailedToLoad(AdLayout.this, new AdError());
			}
		});
		return true;
	}

	public void destroy() {
	}
}
