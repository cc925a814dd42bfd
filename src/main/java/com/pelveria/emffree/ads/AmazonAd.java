/*
 * Loads Amazon banner ads into an AdLayout sized from the screen orientation and window width, and
 * reports each result to the shared AdRotation, which decides which network to try next and when
 * to show a view. LoadAmazonAd builds a pending view (loadingAd) only when none is held, then
 * always requests an ad on it; the listener callbacks below then run for that view. onAdLoaded
 * moves the first loaded view into currentAdView and asks the rotation to swap, and ShowNextAd
 * exchanges the pending and current views before publishing the current one as the loaded ad.
 */
package com.pelveria.emffree.ads;

import android.widget.LinearLayout;

import com.amazon.device.ads.Ad;
import com.amazon.device.ads.AdError;
import com.amazon.device.ads.AdLayout;
import com.amazon.device.ads.AdListener;
import com.amazon.device.ads.AdProperties;
import com.amazon.device.ads.AdRegistration;
import com.amazon.device.ads.AdSize;
import com.amazon.device.ads.AdTargetingOptions;
import com.pelveria.emffree.EMFMain;
import com.pelveria.emffree.util.AppContext;
import com.pelveria.emffree.util.ScreenHelper;

public class AmazonAd implements AdListener {

	/**
	 * Size codes chosen by checkScreenSize; -1 means the AdLayout is built without an explicit
	 * size, which is what portrait gets.
	 */
	private final static byte ThreeTwenty = 0;
	private final static byte SixHundred = 1;
	private final static byte SevenTwentyEight = 2;
	private final static byte TenTwentyFour = 3;

	private EMFMain main;
	private AdLayout loadedAd = null;
	private AdLayout adDisplayed = null;
	private AdLayout currentAdView = null;
	private AdLayout loadingAd = null;
	private AdRotation adRotation = null;

	private String appKey = null;
	private boolean adTestMode = false;
	static final String TAG = AmazonAd.class.getSimpleName();
	private byte adSize = ThreeTwenty;
	private boolean landscape;

	public AmazonAd(AdRotation adRotation, String appKey, boolean adTestMode) {
		this.adRotation = adRotation;
		this.appKey = appKey;
		this.adTestMode = adTestMode;
		main = AppContext.getMain();
	}// end Constructor

	public void LoadAmazonAd() {
		// A pending view kept from an earlier call is reused, so registration and sizing run only
		// when a new view is built.
		if (loadingAd == null) {
			AdRegistration.enableLogging(false);
			if (adTestMode) {
				AdRegistration.enableTesting(true);
			} else {
				AdRegistration.enableTesting(false);
			}
			try {
				// Any exception while setting the key is swallowed, so registration and loading
				// still go ahead.
				AdRegistration.setAppKey(appKey);
			} catch (Exception e) {
			}
			AdRegistration.registerApp(AppContext.getContext());
			// Must run before getAdWidth and the switch, which both read landscape and adSize.
			checkScreenSize();
			// noinspection UnusedAssignment
			int adHeight = 0;
			int adWidth = getAdWidth();
			// Each sized case scales adWidth by its banner's height over width, e.g. 50/320 =
			// 0.15625, so a 640-pixel width gives 100.
			switch (adSize) {
			case ThreeTwenty:

				// noinspection UnusedAssignment
				adHeight = (int) Math.round(adWidth * .15625);

				loadingAd = new AdLayout(main, AdSize.SIZE_320x50);

				break;

			case SixHundred:

				// noinspection UnusedAssignment
				adHeight = (int) Math.round(adWidth * .150);

				loadingAd = new AdLayout(main, AdSize.SIZE_600x90);

				break;

			case SevenTwentyEight:

				// noinspection UnusedAssignment
				adHeight = (int) Math.round(adWidth * .12362637362637363);

				loadingAd = new AdLayout(main, AdSize.SIZE_728x90);

				break;

			case TenTwentyFour:

				// noinspection UnusedAssignment
				adHeight = (int) Math.round(adWidth * .048828125);

				loadingAd = new AdLayout(main, AdSize.SIZE_1024x50);

				break;

			case -1:

				loadingAd = new AdLayout(main);

				break;
			}// end switch

			LinearLayout.LayoutParams adLayout = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			loadingAd.setLayoutParams(adLayout);
			loadingAd.setListener(this);

		}// end if

		loadingAd.loadAd(new AdTargetingOptions());

	}// end LoadAmazonAd

	/**
	 * In landscape, every size below 1024 gets half the window width: an 800-pixel window picks
	 * 728 and returns 400, while a 1280-pixel window picks 1024 and returns 1280.
	 */
	private int getAdWidth() {

		int sWidth = ScreenHelper.getWindowWidth(main);

		if (landscape) {
			if (adSize < TenTwentyFour) {

				return sWidth / 2;
			}// end if
			return sWidth;
		}

		return sWidth;

	}

	/**
	 * A square display counts as landscape; the size tier comes from the window width, so a
	 * 650-pixel landscape window gives SixHundred.
	 */
	@SuppressWarnings("MagicNumber")
	private void checkScreenSize() {

		int width = AppContext.getContext().getResources().getDisplayMetrics().widthPixels;
		int height = AppContext.getContext().getResources().getDisplayMetrics().heightPixels;
		int sWidth = ScreenHelper.getWindowWidth(main);

		if (width >= height) {
			landscape = true;
		} else {
			landscape = false;
		}// end if

		// Portrait uses the default ad layout size
		if (!landscape) {
			adSize = -1;
		} else {
			if ((sWidth >= 1024) && (landscape)) {
				adSize = TenTwentyFour;
			} else if (sWidth >= 728) {
				adSize = SevenTwentyEight;
			} else if (sWidth >= 600) {
				adSize = SixHundred;
			} else {
				adSize = ThreeTwenty;
			}// end if
		}// end if

	}// end CheckScreenSize

	@SuppressWarnings("UnusedDeclaration")
	private void log(String message) {

	}// end logPrint
	
	private void ShowCurrentAd() {

		adRotation.ShowCurrentAd(AdRotation.amazonAdType);

	}// end ShowCurrentAd
	
	/**
	 * Exchanges the pending and current views, so the view just loaded becomes current and the old
	 * current becomes the pending view that the next LoadAmazonAd reuses; with no pending view,
	 * the current view is published unchanged.
	 */
	public void ShowNextAd() {

		if (loadingAd != null) {
			AdLayout oldAd = currentAdView;
			currentAdView = loadingAd;
			loadingAd = oldAd;
		}// end if

		loadedAd = currentAdView;
		ShowCurrentAd();

	}// end ShowNextAd

	
	@SuppressWarnings("UnusedDeclaration")
	private void SwapCurrentAd() {

		adRotation.SwapCurrentAd(AdRotation.amazonAdType);

	}// end SwapCurrentAd
	
	public AdLayout getAmazonAdLoaded() {

		return loadedAd;

	}// end getAmazonAdLoaded
	
	public AdLayout getAmazonAdDisplayed() {
		return adDisplayed;

	}// end getAmazonAdDisplayed

	public void setAmazonAdDisplayed(AdLayout value) {

		adDisplayed = value;

	}// end setAmazonAdDisplayed

	
	/**
	 * After ShowNextAd, loadedAd and currentAdView hold the same view, so one view can get destroy
	 * called twice.
	 */
	public void destroyAdViews() {
		
		if (loadingAd != null) {
			loadingAd.destroy();
		}//end if			

		if (currentAdView != null) {
			currentAdView.destroy();
		}//end if			

		if (loadedAd != null) {
			loadedAd.destroy();
		}//end if			
		
		if (adDisplayed != null) {
			adDisplayed.destroy();
		}//end if
		
		
		
	}// end destroyAdViews
	
	
	@Override
	public void onAdCollapsed(Ad ad) {
		// Reschedules rotation after the refresh rate, pairing with onAdExpanded, which removes
		// the callbacks.
		adRotation.sendHandlerMessage(adRotation.getRefreshRate());
	}

	@Override
	public void onAdDismissed(Ad ad) {

	}

	@Override
	public void onAdExpanded(Ad ad) {
		adRotation.removeCallBacks();
	}

	@Override
	public void onAdFailedToLoad(Ad ad, AdError error) {

		// Hands the next attempt to Google and counts this failure before sending handler message
		// 1.
		adRotation.tryAmazon = false;
		adRotation.tryGoogle = true;
		adRotation.amazonFails++;		
		adRotation.sendHandlerMessage(1);

	}

	@Override
	public void onAdLoaded(Ad ad, AdProperties properties) {

		adRotation.amazonFails = 0;
		adRotation.tryGoogle = true;
		adRotation.setAdType(AdRotation.amazonAdType);
		// Only the first load moves the pending view into current; clearing loadingAd makes the
		// next LoadAmazonAd build a new view.
		if (currentAdView == null) {
			currentAdView = loadingAd;
			loadingAd = null;
		}//end if
		
		SwapCurrentAd();

	}

}// end AmazonAd
