/*
 * A box centred on x and y, drawn as a filled rectangle whose paint follows inverted, with either
 * a BitDrawer image or a Text label on top. Changes to the public position or size take effect
 * only after reassign, which moves the content and rebuilds the integer background rectangle.
 */
package com.pelveria.emffree.graphics;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

public class Button {
	
	

	public boolean partialVisible;
	public float x;
	public float y;
	public boolean visible = true;
	
	public float w;
	public float h;
	public boolean inverted;
	public boolean useRect = true;
	private BitDrawer bit;
	private Text text;
	private Paint normal;
	private Paint invert;
	private Rect back = new Rect();
	private boolean image;
	
	
	/**
	 * Takes its position from the drawer's current centre, so the drawer should be placed before
	 * this constructor runs.
	 */
	public Button(BitDrawer bit, float w, float h)
	{
		this.image = true;
		this.bit = bit;
		this.x = this.bit.x;
		this.y = this.bit.y;
		this.w = w;
		this.h = h;
		setRect();
		normal = new Paint();
		
		invert = new Paint();
		setColors(0xa0888888, 0xa0cccccc);
	}
	
	public Button(String t, float cx, float cy, float w, float h)
	{
		
		x = cx;
		y = cy;
		this.w = w;
		this.h = h;	
		setRect();
		Paint tp = new Paint();
		tp.setTextSize(20);
		// Gives the text width per unit of size, measured at size 20. Dividing 80% of the button
		// width by it makes the label fit that width. For example, 100 px at size 20 gives 5, so a
		// 200 px button gets size 32.
		float size = tp.measureText(t)/20f;
		tp.setTextSize((this.w*.8f)/size);
		
		tp.setTextAlign(Paint.Align.CENTER);
		tp.setColor(0xf0000000);
		text = new Text(tp);
		text.setText(t);
		text.setXY(x, y);
		normal = new Paint();
		
		invert = new Paint();
		setColors(0xa0888888, 0xa0cccccc);
	}
	
	public void reassign()
	{
		if(text != null)
		{
			text.setXY(x, y);
		}
		
		if(bit != null)
		{
			bit.x = x;
			bit.y = y;
			bit.reassign();
		}
		setRect();
	}
	
	
	private void setRect() {
		float top = y - this.h/2;
		float bottom = y + this.h/2;
		
		float left = x - this.w/2;
		float right = x + this.w/2;
		
		// The casts truncate the float bounds, so edges can shift by less than a pixel.
		back.set((int) left, (int) top, (int) right, (int) bottom);
		
	}

	public void setColors(int normalColor, int invertedColor)
	{
		normal.setColor(normalColor);
		invert.setColor(invertedColor);
	}
	
	public float getTextSize()
	{
		return text.getTextSize();
	}
	
	public void setTextSize(float size)
	{
		text.setTextSize(size);
		// reassign calls setXY on the label, which recomputes its baseline for the new text
		// height.
		reassign();
	}
	
	public void draw(Canvas canvas)
	{
		if(visible)
		{
			// The rectangle is drawn first, so the image or text sits over it.
			if(useRect)
			{
				Paint p;
				if(!inverted)
				p = normal;
				else
				p = invert;		
				canvas.drawRect(back, p);
			}
			
			if(image)
			{
				bit.draw(canvas);
			}
			else
			{
			text.draw(canvas);
			}
		}
	}
}
