/*
 * A solid rectangle kept as a centre plus width and height, with an integer Rect derived from them
 * for drawing. set replaces all four values, setXY moves the rectangle and keeps its size, and
 * reassign rebuilds the Rect after the public fields are edited directly.
 */
package com.pelveria.emffree.graphics;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

public class Rectangle {
	
	
	private Rect rect;
	private Paint paint;
	public float x;
	public float y;
	public float w;
	public float h;
	
	public boolean visible = true;	
	
	
	public Rectangle()
	{
		rect = new Rect();
		paint = new Paint();
	}
	
		
	public void set(float cx, float cy, float width, float height)
	{
		x = cx;
		y = cy;
		w = width;
		h = height;
			
		float top = y - h/2;
		float bottom = y + h/2;
		
		float left = x - w/2;
		float right = x + w/2;
		
		// The casts truncate. For example, x 10 with w 3 gives left 8 and right 11.
		rect.set((int) left, (int) top, (int) right, (int) bottom);
		
	}
	
	public void setXY(float cx, float cy)
	{
		x = cx;
		y = cy;
			
		float top = y - h/2;
		float bottom = y + h/2;
		
		float left = x - w/2;
		float right = x + w/2;
		
		rect.set((int) left, (int) top, (int) right, (int) bottom);
		
	}
	
	public void reassign()
	{
		float top = y - h/2;
		float bottom = y + h/2;
		
		float left = x - w/2;
		float right = x + w/2;
		
		rect.set((int) left, (int) top, (int) right, (int) bottom);
	}
	
	
	public void setColor(int color)
	{
		paint.setColor(color);
		
	}
	
	
	public void draw(Canvas canvas)
	{		
		if(visible)
		canvas.drawRect(rect, paint);
	}

}
