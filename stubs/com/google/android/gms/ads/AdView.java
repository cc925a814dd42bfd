/*
 * Stand-in for the Google Mobile Ads SDK, which no registry here serves: only the members that
 * GoogleAd calls. No ad network is reachable, so every load answers that there is no ad.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

public class AdView extends View {
	public static final int ERROR_CODE_NO_FILL = 3;

	private AdListener listener;

	public AdView(Context context) {
		super(context);
	}

	public void setAdSize(AdSize size) {
	}

	public void setAdUnitId(String id) {
	}

	public void setAdListener(AdListener listener) {
		this.listener = listener;
	}

	/** Answers on the main looper, so a listener set right after this call still hears it. */
	public void loadAd(AdRequest request) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (listener != null) listener.onAdFailedToLoad(ERROR_CODE_NO_FILL);
			}
		});
	}

	public void pause() {
	}

	public void resume() {
	}

	public void destroy() {
	}
}
