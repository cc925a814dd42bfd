/*
 * Draws one bitmap placed by its centre and scaled to a given width and height. set and reassign
 * rebuild a matrix from those values and the source image size. draw renders the bitmap through
 * that matrix with a filtered, anti-aliased paint.
 */
package com.pelveria.emffree.graphics;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;

public class BitDrawer {
	
	private Matrix matrix;
	private Paint paint;
	public float x;
	public float y;
	
	/**
	 * Width of the drawer's drawn bitmap. 
	 * 
	 */
	public float w;
	
	/**
	 * height of the drawer's drawn bitmap. 
	 * 
	 */
	public float h;
	public boolean flipped;
	private Bitmap bit;
	/**
	 * These source dimensions are the divisors for the scale. setImageSize replaces them, for
	 * example when a bitmap is supplied later through setBitmap.
	 */
	private float imageW;
	private float imageH;
	public boolean visible = true;
	
	public BitDrawer()
	{
		matrix = new Matrix();
		paint = new Paint();
		paint.setAntiAlias(true);
		paint.setDither(true);
		paint.setFilterBitmap(true);
	}
	
	public BitDrawer(Resources res, int id)
	{
		bit = BitmapFactory.decodeResource(res, id);
		imageW = bit.getWidth();
		imageH = bit.getHeight();
		
		matrix = new Matrix();
		paint = new Paint();
		paint.setAntiAlias(true);
		paint.setDither(true);
		paint.setFilterBitmap(true);
	}
	
	public void setImageSize(float w, float h)
	{
		imageW = w;
		imageH = h;
	}
	

		
	/**
	 * The two pre-calls make the matrix scale first and translate second, so the image is
	 * stretched to w by h with its top-left at the centre minus half the size. For example, a 100
	 * by 50 image with set(200, 100, 50, 50) is scaled by 0.5 and 1 and placed at (175, 75).
	 */
	public void set(float cx, float cy, float w, float h)
	{
		this.x = cx;
		this.y = cy;
		this.w = w;
		this.h = h;
		
		float mx = x - this.w/2;
		float my = y - this.h/2;
		
		matrix.reset();
		
		matrix.preTranslate(mx, my);
		
		float sw = this.w/imageW;
		float sh = this.h/imageH;
		
		matrix.preScale(sw, sh);
		
	}
	
	/**
	 * Rebuilds the same matrix as set, from the current public fields, after a caller has changed
	 * x, y, w or h directly.
	 */
	public void reassign()
	{
		
		float mx = x - w/2;
		float my = y - h/2;
				
				matrix.reset();
				
				matrix.preTranslate(mx, my);
				
				float sw = w/imageW;
				float sh = h/imageH;
				
				matrix.preScale(sw, sh);		
				
	}
	
	public void setColor(int color)
	{
		paint.setColor(color);
		
	}
	
	public void setBitmap(Bitmap bitmap)
	{
		this.bit = bitmap;
	}
	
	
	public void draw(Canvas canvas)
	{		
		// Skipped when no bitmap has been given or visible is false.
		if(bit != null && visible)
		canvas.drawBitmap(bit, matrix, paint);
	}

}
