/*
 * Hit-tests a touch point against the drawing types, treating each one as a box centred on its x
 * and y with its width and height. Every comparison is inclusive, so a point exactly on an edge
 * counts as a hit.
 */
package com.pelveria.emffree.util;

import com.pelveria.emffree.EVPLiveGraph;
import com.pelveria.emffree.graphics.BitDrawer;
import com.pelveria.emffree.graphics.Button;
import com.pelveria.emffree.graphics.Rectangle;
import com.pelveria.emffree.graphics.Text;

public class HitBoxer {

	public static final int X = 0;
	public static final int Y = 1;
	public static final int W = 2;
	public static final int H = 3;
		
	
	/**
	 * For example, a 100 by 40 button at (50, 20) is hit for x from 0 to 100 and y from 0 to 40.
	 */
	public static boolean isTouched(Button edit, float x, float y)
	{
		
		if(x >= edit.x - edit.w/2)
		{
			if(x <= edit.x + edit.w/2)
			{
		if(y >= edit.y - edit.h/2)
		{
			if(y <= edit.y + edit.h/2)
			{
			return true;
			}
		}
					
			}
		}
		
		return false;
	}
	
	public static boolean isTouched(EVPLiveGraph edit, float x, float y)
	{
		
		if(x >= edit.mx)
		{
			if(x <= edit.mx + edit.width/2)
			{
		if(y >= edit.my - edit.height/2)
		{
			if(y <= edit.my + edit.height/2)
			{
			return true;
			}
		}
					
			}
		}
		
		return false;
	}
	
	
	
	public static boolean isTouched(Rectangle edit, float x, float y)
	{
		
		if(x >= edit.x - edit.w/2)
		{
			if(x <= edit.x+ edit.w/2)
			{
		if(y >= edit.y - edit.h/2)
		{
			if(y <= edit.y + edit.h/2)
			{
			return true;
			}
		}
					
			}
		}
		
		return false;
	}
	
	
	/**
	 * Uses the drawer's w and h as last stored, not the bitmap's own pixel size.
	 */
	public static boolean isTouched(BitDrawer edit, float x, float y)
	{
		
		if(x >= edit.x - edit.w/2)
		{
			if(x <= edit.x+ edit.w/2)
			{
		if(y >= edit.y - edit.h/2)
		{
			if(y <= edit.y + edit.h/2)
			{
			return true;
			}
		}
					
			}
		}
		
		return false;
	}
	
	
	/**
	 * The width is measured from the current string on each call, and the vertical range is
	 * centred on y with h as the ascent height.
	 */
	public static boolean isTouched(Text edit, float x, float y)
	{
		
		if(x >= edit.x - edit.getWidth()/2)
		{
			if(x <= edit.x + edit.getWidth()/2)
			{
		if(y >= edit.y - edit.h/2)
		{
			if(y <= edit.y + edit.h/2)
			{
			return true;
			}
		}
					
			}
		}
		
		return false;
	}
}
