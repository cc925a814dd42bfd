/*
 * Decides whether to show the EULA, keyed by app versionCode in the default SharedPreferences.
 * showEULA sets eulaKey, title and message, so it must run before storeEulaKey and the getters,
 * which return null until a call returns true.
 */
package com.pelveria.emffree.dialogs;

import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;

import com.pelveria.emffree.R;

public class EULA {

	private String EULA_PREFIX = "eula_";
	private FragmentActivity mActivity;
	private String eulaKey;
	private String message;
	private String title;
	SharedPreferences prefs;
	
	public EULA(FragmentActivity mActivity) {
		this.mActivity = mActivity;
	}

	/**
	 * Returns null if the package is not found, and showEULA then throws when it reads
	 * versionCode.
	 */
	private PackageInfo getPackageInfo() {
		PackageInfo pi = null;
		try {
			pi = mActivity.getPackageManager().getPackageInfo(mActivity.getPackageName(),
					PackageManager.GET_ACTIVITIES);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return pi;
	}

	public boolean showEULA(String appName, String eulaText) {

		PackageInfo versionInfo = getPackageInfo();

		// The eulaKey changes every time you increment the version number in
		// the AndroidManifest.xml
		eulaKey = EULA_PREFIX + versionInfo.versionCode;
		getPrefs();

		// A missing key reads as true, so each new versionCode shows the EULA again.
		boolean mustShow = prefs.getBoolean(eulaKey, true);

		if (mustShow) {

			title = appName + " v" + versionInfo.versionName;
			message = eulaText + "\n\n" + mActivity.getString(R.string.eula);
		}
		return mustShow;
	}

	private void getPrefs() {
		prefs = PreferenceManager.getDefaultSharedPreferences(mActivity);

	}

	public String getTitleString() {
		return title;
	}

	public String getMessageString() {
		return message;
	}

	/**
	 * Writes false under the current key, e.g. "eula_12", so later calls for that versionCode
	 * return false; commit writes synchronously.
	 */
	public void storeEulaKey() {
		getPrefs();
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean(eulaKey, false);
		editor.commit();

	}

}
