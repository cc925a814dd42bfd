package com.pelveria.emffree.ads;

import android.app.Activity;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.pelveria.emffree.util.AppContext;
import com.pelveria.emffree.util.ScreenHelper;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

/**
 * Google banner source for AdRotation, reporting as ad type 0, with the same pending/current view
 * swap as AmazonAd.
 */
public class GoogleAd {

	static final String TAG = GoogleAd.class.getSimpleName();

	private AdView loadedAd = null;
	private AdView loadingAd = null;
	private AdView currentAdView = null;
	private AdView adDisplayed = null;

	private boolean adTestMode = false;
	private String appKey;
	private AdRotation adRotation = null;
	private int sWidth;

	public GoogleAd(AdRotation adRotation, String appKey, boolean adTestMode) {
		this.adRotation = adRotation;
		this.appKey = appKey;
		this.adTestMode = adTestMode;

		// Screen width is read once, here; each load compares the current window width against it.
		sWidth = ScreenHelper.getScreenWidth(AppContext.getContext());

	}// end Constructor

	@SuppressWarnings("MagicNumber")
	public void LoadGoogleAd() {

		int width = ScreenHelper.getWindowWidth((Activity) AppContext.getContext());

		if (loadingAd == null) {
			// A fixed banner when the window is narrower than the screen,
			// otherwise a smart banner

			if (width < sWidth) {
				loadingAd = new AdView(AppContext.getContext());
				loadingAd.setAdSize(AdSize.BANNER);
				loadingAd.setAdUnitId(appKey);
			} else {

				loadingAd = new AdView(AppContext.getContext());
				loadingAd.setAdSize(AdSize.SMART_BANNER);
				loadingAd.setAdUnitId(appKey);

			} // end if

			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
			loadingAd.setLayoutParams(params);
		}// end if

		// In test mode the emulator and the three listed device IDs are registered as test
		// devices.
		if (adTestMode) {

			String testId1 = "4F17B0D7F677ED7C8AB3227E2FDF0B78";
			String testId2 = "F6ACCC2E7F25AD239D8EC87D14AB0CC2";
			String testId3 = "53148D98AE6C7B9A06D053DE50B6A861";

			AdRequest adRequest = new AdRequest.Builder().addTestDevice(AdRequest.DEVICE_ID_EMULATOR)
					.addTestDevice(testId1).addTestDevice(testId2).addTestDevice(testId3).build();

			loadingAd.loadAd(adRequest);
		} else {

			AdRequest adRequest = new AdRequest.Builder().build();
			loadingAd.loadAd(adRequest);

		}// end if

		// The callbacks read loadingAd and currentAdView when they fire, not the view this
		// listener was attached to.
		loadingAd.setAdListener(new AdListener() {

			@Override
			public void onAdLeftApplication() {

				// Leaving the app stops the rotation timer and reports a click on a Google ad.
				adRotation.removeCallBacks();
				adRotation.adClick(AdRotation.googleAdType);

			}// end onAdLeftApplication

			@Override
			public void onAdLoaded() {

				// On success the failure count is cleared and both networks are allowed again. On
				// the first load the pending view becomes current.
				adRotation.tryGoogle = true;
				adRotation.tryAmazon = true;
				adRotation.googleFails = 0;
				adRotation.setAdType(AdRotation.googleAdType);
				if (currentAdView == null) {

					currentAdView = loadingAd;
					loadingAd = null;

				}// end if
 
				SwapCurrentAd();

			}// end onAdLoaded

			@Override
			public void onAdFailedToLoad(int errorCode) {

			
				adRotation.tryGoogle = false;
				adRotation.tryAmazon = true;
				adRotation.googleFails++;

				// If getLoadedType returns -1, a house ad is loaded and message 5 is sent;
				// otherwise message 1 is sent.
				if (adRotation.getLoadedType() == -1) {

					adRotation.loadHouseAd();
					adRotation.sendHandlerMessage(5);

				} else {
					adRotation.sendHandlerMessage(1);
				}// end if

			}// end onAdFailedToLoad

			@Override
			public void onAdOpened() {

				adRotation.removeCallBacks();

			}// end onAdOpened

			@Override
			public void onAdClosed() {

			}

		});

	}// end LoadGoogleAd

	@SuppressWarnings("UnusedDeclaration")
	private void log(String message) {

	}// end log

	public void ShowCurrentAd() {

		adRotation.ShowCurrentAd(AdRotation.googleAdType);

	}// end ShowCurrentAd


	/**
	 * Swaps the pending view into current, then destroys the previous current view and drops it,
	 * so the next load builds a fresh view.
	 */
	public void ShowNextAd() {

		if (loadingAd != null) {
			AdView oldAd = currentAdView;
			currentAdView = loadingAd;
			loadingAd = oldAd;
			loadingAd.destroy();
			loadingAd = null;
		}// end if

		loadedAd = currentAdView;
		ShowCurrentAd();

	}// end ShowNextAd

	private void SwapCurrentAd() {

		adRotation.SwapCurrentAd(AdRotation.googleAdType);

	} // end SwapCurrentAd

	public AdView getGoogleAdLoaded() {

		return loadedAd;

	}// end getGoogleAdLoaded

	public AdView getGoogleAdDisplayed() {

		return adDisplayed;

	}// end getGoogleAdDisplayed

	public void setGoogleAdDisplayed(AdView value) {

		adDisplayed = value;

	}// end setGoogleAdDisplayed

	/**
	 * loadedAd is set only by ShowNextAd, so resume and pause require ShowNextAd to have run at
	 * least once.
	 */
	public void resume() {
		loadedAd.resume();
	}// end resume

	public void pause() {
		loadedAd.pause();
	}// end pause

	public void destroyAdViews() {
		if (loadingAd != null) {
			loadingAd.destroy();
		}// end if

		if (currentAdView != null) {
			currentAdView.destroy();
		}// end if

		if (loadedAd != null) {
			loadedAd.destroy();
		}// end if

		if (adDisplayed != null) {
			adDisplayed.destroy();
		}// end if
	}

	/**
	 * Unlike destroyAdViews, this destroys only the current view.
	 */
	public void destroy() {

		if (currentAdView != null) {
			currentAdView.destroy();
		}// end if

	}// end destroy

}// end class
