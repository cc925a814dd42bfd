/*
 * Hosts the meter fragment and an ad fragment, and handles their dialog callbacks. onCreate only
 * adds an EmptyFragment; when it attaches, OnFragmentAttached calls setup, whose first run sets
 * the layout, creates both fragments and may show the EULA. Later setup calls only rebuild the EMF
 * fragment through reloadEMF. onPause removes the EMF fragment, and when finishing it also stops
 * ad rotation and removes the ad fragment. Dialogs are built through createDialog, and their
 * button presses return here through positiveAlert, negativeAlert and alertListAction, which act
 * on the request ID and then dismiss.
 */
package com.pelveria.emffree;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.ViewConfiguration;

import com.pelveria.emffree.ads.AdFragment;
import com.pelveria.emffree.dialogs.DiagFrag;
import com.pelveria.emffree.dialogs.EULA;
import com.pelveria.emffree.util.AppContext;
import com.pelveria.emffree.util.EmptyFragment;

public class EMFMain extends FragmentActivity implements EmptyFragment.OnFragmentAttachedListener, DiagFrag.DialogHandler, AdFragment.AdHandler{
	private static final String GoogleAppKey = "YOUR_GOOGLE_AD_UNIT_ID";
	private static final String AmazonAppKey = "YOUR_AMAZON_APP_KEY";

	private static final String logTag = "emf";	

	/**
	 * Stay -1 until setup sets them; the ad fragment reads them through getLayoutID and
	 * getAdViewID.
	 */
	private int layoutID = -1;
	private int adviewID = -1;
	private boolean tryHouseAd = true;
	private boolean adTestMode = false;
	private boolean adBottom = true;

	private EMFFragment emfFragment = null;
	private AdFragment adFragment = null;
	private EmptyFragment emptyFragment;
	private SharedPreferences sharedPreferences;
	private FragmentManager fragMan;
	private FragmentTransaction fragTran;
	/**
	 * Guards setup so the layout and both fragments are built only once per activity instance.
	 */
	private boolean fragsLoaded = false;
	private EULA eula;
	/**
	 * Cleared by checkForMenuKey, so the device check runs at most once.
	 */
	private boolean keyCheck = true;
	private boolean oldApiKindle = false;
	private static final String TAG = EMFMain.class.getSimpleName();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		loadEmptyFrag();
	}

	/**
	 * Starts a new transaction each time, because a committed transaction cannot be reused; call
	 * this before every batch of fragment changes.
	 */
	private void getFragTran() {
		fragMan = getSupportFragmentManager();
		fragTran = fragMan.beginTransaction();
	}
	/**
	 * Skipping super means no fragment or view state is stored for recreation.
	 */
	@Override
	protected void onSaveInstanceState(Bundle savedInstanceState) {
	}

	@Override
	public void onPause(){
		super.onPause();
		boolean changes = false;
		// When finishing, ad rotation callbacks, views and ad views are stopped before both
		// fragments are removed in one transaction.
		if (isFinishing()) {
			adFragment.getAdRotation().removeCallBacks();
			adFragment.getAdRotation().removeViews();
			adFragment.getAdRotation().destroyAdViews();

			getFragTran();
			if (emfFragment != null) {
				fragTran.remove(emfFragment);
				changes=true;
			}
			if (adFragment != null) {
				fragTran.remove(adFragment);
				changes=true;
			}
			if (changes) fragTran.commit();
		}

		// This runs on every pause, not only when finishing, so the EMF fragment never outlives a
		// pause; reloadEMF creates a fresh instance.
		getFragTran();
		changes = false;
		if (emfFragment != null) {
			fragTran.remove(emfFragment);
			changes = true;
		}
		if (changes) fragTran.commit();
	}
	@Override
	public void onResume(){
		super.onResume();
		// Rechecked on each resume so that a changed orientation preference takes effect.
		setOrientation();
	}


	@Override
	public void OnFragmentAttached() {
		// call up encapsulating setup routine.
		setup();
	}

	// Adds an empty fragment; its attach callback triggers setup().
	private void loadEmptyFrag(){
		if (emptyFragment == null) {
			emptyFragment = new EmptyFragment();
			getFragTran();
			fragTran.add(emptyFragment, EmptyFragment.TAG);
			fragTran.commit();
		}
	}
	@Override
	public void onStop(){
		super.onStop();
	}
	@Override
	public void onDestroy(){
		super.onDestroy();
	}

	private void setOrientation() {
		getSharedPrefs();
		// "0" or a missing preference gives portrait; any other value gives landscape.
		if (sharedPreferences.getString("orientation", "0").equals("0")) { 
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		} else {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}
	}

	private void getSharedPrefs(){
		sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
	}

	private void log(String txt) {
		Log.d(logTag, "Main: "+txt);
	}

	/**
	 * The first call builds both fragments and shows the EULA while it is due; later calls only
	 * recreate the EMF fragment.
	 * setContentView must come before the replace calls, because the mainFrag and adFrag
	 * containers come from that layout.
	 */
	public void setup() {
		if (!fragsLoaded){
			fragsLoaded = true;
		log("setup fragments...");
			AppContext.saveContext(this);
			AppContext.saveMain(this);

			// Runs before any fragment is created, so isOldApiKindle is already set when the
			// fragments are built.
			if (keyCheck) checkForMenuKey();
			
			layoutID = R.layout.ad_frag;
			adviewID = R.id.adView;

			emfFragment = new EMFFragment(this);
			adFragment = new AdFragment();


			setContentView(R.layout.frag_layout);

			getFragTran();
			
			fragTran.replace(R.id.mainFrag, emfFragment);
			fragTran.replace(R.id.adFrag, adFragment);	
			
			fragTran.commit();

			eula = new EULA(this);
			if (eula.showEULA(getString(R.string.app_name), "Please read and accept this agreement to use the app.")) {
				// Accepting returns through positiveAlert with DiagFrag.EULA, which stores the
				// acceptance key.
				DiagFrag.alertDialog(this, DiagFrag.EULA, eula.getTitleString(), eula.getMessageString(), "Accept", "Decline");
			}
		} else {
			reloadEMF();
		}
	}

	private void checkForMenuKey() {
		keyCheck = false;
		// Flags old-API Kindle Fire devices and looks for a menu key.

		int sdkVer = Build.VERSION.SDK_INT;
		boolean hasMenuButton = true;
		String brand = Build.MODEL;

		// Only an exact model string match counts, and only below API 14 is the flag set.
		if (brand.equals("Amazon Kindle Fire") || brand.equals("Kindle Fire")){
			if (sdkVer < 14) oldApiKindle = true;
		}

		// hasPermanentMenuKey needs API 14, so older devices are assumed to have a menu button.
		if (sdkVer >= 14) hasMenuButton = ViewConfiguration.get(this).hasPermanentMenuKey();
		if (hasMenuButton) {
		}
	}

	public boolean isOldApiKindle() {
		// allows knowing when running on the old API kindle fires
		return oldApiKindle;
	}
	//interface methods
	@Override
	public int getLayoutID(){
		return layoutID;
	}

	@Override
	public String getAmazonAppKey(){
		return AmazonAppKey;
	}

	@Override
	public String getGoogleAppKey(){
		return GoogleAppKey;
	}

	@Override
	public int getAdViewID(){
		return adviewID;
	}

	@Override
	public boolean getTryHouseAd(){
		return tryHouseAd;
	}
	@Override
	public boolean getAdTestMode(){
		return adTestMode;
	}

	/**
	 * Removes any fragment already tagged "dialog" so only one shows at a time; adding to the back
	 * stack lets Back pop it, and show commits the transaction.
	 */
	@Override
	public void createDialog(int type, int dialogID, String dialogTitle, String dialogMessage, String posbTitle, String negbTitle, int imageID, String[] listItems, int checkedItem) {
		getFragTran();
		Fragment prev = fragMan.findFragmentByTag("dialog");
		if (prev != null) {
			fragTran.remove(prev);
		}
		fragTran.addToBackStack(null);
		DialogFragment df = DiagFrag.getDiagFragment(type, dialogID, dialogTitle, dialogMessage, posbTitle, negbTitle, imageID, listItems, checkedItem);
		df.show(fragTran, "dialog");
	}


	@Override
	public void positiveAlert(int requestID, DialogInterface dialog) {
		// Runs the action for the confirmed request, then dismisses; request IDs that match no
		// case are only dismissed.
		switch(requestID){
		case DiagFrag.PurchaseID:
			openMoreInfoDialog();
			break;
		case DiagFrag.EULA:
			eula.storeEulaKey();
			break;
		case EMFFragment.ResetMin:
			emfFragment.resetMinimum();
			break;
		case EMFFragment.ResetMax:
			emfFragment.resetMaximum();
			break;
		default:

		}
		dialog.dismiss();
	}


	@Override
	public void negativeAlert(int requestID, DialogInterface dialog) {
		// Dismisses before acting, unlike positiveAlert, so the market page opens with the dialog
		// gone.
		dialog.dismiss();
		// The purchase alert opens the market page.
		switch(requestID){
		case DiagFrag.PurchaseID:
			openLinkToMarket();
			break;
		default:

		}
	}

	public void openMoreInfoDialog() {
		// Shows the features added in the paid version
		String title = "Added Features in Paid Version:";
		String moreInfo = getString(R.string.paid_version_info);

		DiagFrag.textDialog(this, title, moreInfo);
	}

	public void openLinkToMarket() {
		// Opens the full version market place link

		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://market.android.com/details?id=com.pelveria.emf"));
		startActivity(intent);		
	}


	@Override
	public boolean getAdBottom() {
		// tells the ad fragment whether to put its ad at the bottom (true) or the top (false)
		return adBottom;
	}
	@Override
	public void alertListAction(int requestID, int selectedItem,
			DialogInterface dialog) {
		// The selected item is ignored; the dialog is only closed.
		dialog.dismiss();
	}
	
	/**
	 * Does nothing until setup has created an EMF fragment; otherwise it removes the old instance
	 * and puts a new one in mainFrag, using two separate transactions.
	 */
	public void reloadEMF() {
		if (null != emfFragment){
			getFragTran();
			fragTran.remove(emfFragment);
			fragTran.commit();
			emfFragment = new EMFFragment(this);
			getFragTran();
			fragTran.replace(R.id.mainFrag, emfFragment);
			fragTran.commit();
		}
	}
}
