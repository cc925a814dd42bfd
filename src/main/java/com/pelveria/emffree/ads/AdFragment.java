package com.pelveria.emffree.ads;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

public class AdFragment extends Fragment {
	static final String TAG = AdFragment.class.getSimpleName();

	AdHandler act = null;
	private boolean tryHouseAd = false;
	private boolean adTestMode = false;
	private boolean adBottom = true;
	private int layoutID = -1;
	private int adviewID = -1;
	private String amazonAppKey = "no key";
	private String googleAppKey = "no key";

	
	AdRotation ar;
	LinearLayout adLayout;

	FragmentActivity fa = null;

	private View view;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {

		if (act != null) {
			layoutID = act.getLayoutID();
			adviewID = act.getAdViewID();

			amazonAppKey = act.getAmazonAppKey();
			googleAppKey = act.getGoogleAppKey();

			tryHouseAd = act.getTryHouseAd();
			adTestMode = act.getAdTestMode();

			adBottom = act.getAdBottom();

		}

		// With no host values, layoutID stays -1 and the fragment returns a null view.
		if (layoutID != -1)
			view = inflater.inflate(layoutID, container, false);

		return view;
	}

	public void onResume() {
		super.onResume();

		// AdRotation needs the inflated view, so it is built on the first resume after the view
		// is made. Later resumes only reschedule it from the saved display time.
		if(ar == null)
			ar = new AdRotation(view, this,adviewID,amazonAppKey,googleAppKey,adTestMode,tryHouseAd,adBottom);
		else
			ar.resume();
		
		ar.setPauseState(false);
		

	}

	public void onPause() {
		super.onPause();
		
		// Saves elapsed display time and cancels pending rotation, so nothing fires while paused.
		ar.setPauseState(true);
		ar.pause();
		ar.removeCallBacks();
	}

	public void onDestroy() {
		super.onDestroy();
		

	}

	/**
	 * The rotation goes with the view it was built on, so a new view gets a new one on its
	 * resume. A view that never reached resume has none.
	 */
	public void onDestroyView() {
		if (ar != null) {
			ar.removeViews();
			ar.destroyAdViews();
			ar = null;
		}
		super.onDestroyView();
	}

	public void onDetach() {
		super.onDetach();
		
	}

	public AdRotation getAdRotation() {
		return ar;
	}

	
	private void log(String s) {
	}

	/*
	 * Container Activity must implement this interface
	 */
	public interface AdHandler {
		public int getLayoutID();

		public int getAdViewID();

		public String getAmazonAppKey();

		public String getGoogleAppKey();

		public boolean getTryHouseAd();
		
		public boolean getAdTestMode();
		
		public boolean getAdBottom();
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// This makes sure that the container activity has implemented
		// the callback interface. If not, it throws an exception
		try {
			// act is set here, before onCreateView reads the layout, keys and flags from it.
			act = (AdHandler) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement AdHandler");
		}
	}
}
