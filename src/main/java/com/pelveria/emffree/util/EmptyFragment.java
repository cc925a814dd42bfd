package com.pelveria.emffree.util;

import android.app.Activity;
import android.support.v4.app.Fragment;

/**
 * A fragment with no view. Each time it resumes it tells the activity, which builds or brings
 * back its fragments.
 */
public class EmptyFragment extends Fragment {
	public static final String TAG = EmptyFragment.class.getSimpleName();

	private OnFragmentAttachedListener listener;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			listener = (OnFragmentAttachedListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement OnFragmentAttachedListener");
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		listener.OnFragmentAttached();
	}

	public interface OnFragmentAttachedListener {
		public void OnFragmentAttached();
	}
}
