/*
 * Reads sizes in pixels. Screen sizes come from the display metrics of the resources, and window
 * sizes come from the activity's content view.
 */
package com.pelveria.emffree.util;

import android.app.Activity;
import android.content.Context;
import android.util.DisplayMetrics;
import android.view.View;

public class ScreenHelper {

	

	
	public static int getScreenWidth(Context cont)
	{
		DisplayMetrics dm = cont.getResources().getDisplayMetrics();
		return dm.widthPixels;
	}
	public static int getScreenHeight(Context cont)
	{
		DisplayMetrics dm = cont.getResources().getDisplayMetrics();
		return dm.heightPixels;
	}
	
	public static int getWindowWidth(Activity act)
	{	
		View parent = act.getWindow().findViewById(android.R.id.content);
		// View.getWidth returns zero until the view has been laid out.
		return parent.getWidth();
	}
	
	public static int getWindowHeight(Activity act)
	{
		
		// Returns 0 for a null activity or when no content view is found.
		if(act != null){
			View parent = act.getWindow().findViewById(android.R.id.content);
			if(parent == null)
				return 0;
			return parent.getHeight();
			}
			else return 0;
	}
	
	
	public static boolean isPortrait(Context cont)
	{
		
		// A square display counts as not portrait.
		return getScreenWidth(cont) < getScreenHeight(cont);
	}
	
}
