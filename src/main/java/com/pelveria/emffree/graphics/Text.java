/*
 * A single line of text drawn at x, centred vertically near y. The baseline is cached in my only
 * when setXY or setY runs, using the ascent height h. After setTextSize, the position must be set
 * again before the baseline follows the new size.
 */
package com.pelveria.emffree.graphics;

import android.graphics.Canvas;
import android.graphics.Paint;

public class Text {

	public float x;
	public float y;
	private String text = " ";

	public boolean visible = true;

	private float my;

	private Paint paint;
	public float w;
	public float h;

	/**
	 * Copies only size, alignment and colour from p, so later changes to p do not affect this
	 * text.
	 */
	public Text(Paint p) {
		paint = new Paint();
		paint.setTextSize(p.getTextSize());
		paint.setTextAlign(p.getTextAlign());
		paint.setColor(p.getColor());

		
		
		// ascent is negative above the baseline, so negating it gives the height above the
		// baseline.
		h = -paint.ascent();

	}

	public void setTextSize(float size) {
		paint.setTextSize(size);

		h = -paint.ascent();

	}

	public float getTextSize() {
		return paint.getTextSize();
	}

	public void setText(String text) {
		this.text = text;

	}

	public void setXY(float cx, float cy) {
		x = cx;
		y = cy;


		// Puts the baseline half the ascent height below y, less half the descent, so the glyphs
		// sit roughly centred on y.
		my = y + h / 2 - paint.descent() / 2;

	}

	public void setY(float cy) {
		y = cy;


		my = y + h / 2 - paint.descent() / 2;

	}

	public void draw(Canvas canvas) {
		if (visible) {
			canvas.drawText(text, x, my, paint);
		}
	}

	public void setColor(int color) {
		paint.setColor(color);

	}

	public float getWidth() {
		return paint.measureText(text);
	}

}
