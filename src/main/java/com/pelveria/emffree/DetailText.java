/*
 * Lays out three Text lines stacked down the middle of a box centred on (x, y) with size w by h.
 * Font sizes come from measuring a reference string at a fixed size and scaling it to a share of
 * w. Line positions use each Text's h plus spacing proportional to h. Both visibility flags start
 * false, so draw shows nothing until the setters turn them on.
 */
package com.pelveria.emffree;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Rect;

import com.pelveria.emffree.graphics.Text;

// Displays the xyz, max and min text lines, with font sizes scaled to the frame width.

public class DetailText {
	public Text xyz;
	public Text max;
	public Text min;
	private Rect back;
	private Paint backPaint;
	public float x;
	public float y;
	public float w;
	public float h;
	private boolean showMaxMin;
	private boolean showXYZ;
	
	/**
	 * (x, y) is the centre of the box, not its corner, as the half-width offsets below show.
	 */
	public DetailText(float x,float y,float w,float h){
		this.x = x;
		this.y = y;
		this.w = w;
		this.h = h;

		backPaint = new Paint();
		backPaint.setColor(Color.BLUE);
		back = new Rect();
		back.set((int)(x - w / 2.0f), (int)(y - h / 2.0f), (int)(w / 2.0f +x), (int)(h / 2.0f +y));
	
		//paints for text objects
		Paint tXyz = new Paint();
		Paint tMax = new Paint();
		Paint tMin = new Paint();
		// Share of w the reference string should span once scaled: 70% for the xyz line and 60%
		// for max and min.
		float loadRatioXyz = 0.7f;
		float loadRatioMaxMin = 0.6f;
		
		float referenceTextSize = 20.0f;
		tXyz.setTextSize(referenceTextSize);

		String toMeasureXyz = "00000000000000000000";
		float referenceLength = tXyz.measureText(toMeasureXyz);
		
		// Example: if the twenty digits measure 200 px at size 20 and w is 400, the factor is
		// 0.7*400/200 = 1.4, giving size 28.
		float fontScaleFactorXyz = loadRatioXyz * w / referenceLength;
		tXyz.setTextSize(referenceTextSize * fontScaleFactorXyz);
		tXyz.setTextAlign(Align.CENTER);
		
		float fontScaleFactorMaxMin = loadRatioMaxMin * w / referenceLength;
		tMax.setTextSize(referenceTextSize * fontScaleFactorMaxMin);
		tMin.setTextSize(referenceTextSize * fontScaleFactorMaxMin);

		
		float spaceRatio = 0.08f;
		// The gap between lines is 8% of the box height, with half a gap above the first line.
		float verticalSpacing = h * spaceRatio;
		tMin.setTextAlign(Align.CENTER);
		tMax.setTextAlign(Align.CENTER);
		
		xyz = new Text(tXyz);
		min = new Text(tMin);
		max = new Text(tMax);
		
		// Centre of the first line: the top edge plus half a gap plus half its own height.
		float yPosition = y - h / 2.0f + verticalSpacing/2.0f + xyz.h/2.0f;
		this.xyz.setXY(x, yPosition);
		
		// Each next centre is the previous centre plus both half-heights and one full gap.
		yPosition = xyz.y + xyz.h/2.0f + verticalSpacing + max.h/2.0f;
		max.setXY(x, yPosition);

		yPosition = yPosition + max.h/2.0f + verticalSpacing + min.h/2.0f;
		min.setXY(x, yPosition);
		
	}
	public void draw(Canvas canvas) {
		if (showXYZ) xyz.draw(canvas);
		// Max and min are shown or hidden together by one flag.
		if (showMaxMin){
			min.draw(canvas);
			max.draw(canvas);
		}
	}
	public void setXYZText(String text){
		xyz.setText(text);
	}
	public void setMinText(String text){
		min.setText(text);
	}
	public void setMaxText(String text){
		max.setText(text);
	}
	public void setColors(int xColor, int mMinColor, int mMaxColor){
		xyz.setColor(xColor);	
		min.setColor(mMinColor);
		max.setColor(mMaxColor);
	}
	public void setXYZVisibility(boolean showXYZ){
		this.showXYZ = showXYZ;
	}
	public void setMaxMinVisibility(boolean showMaxMin){
		this.showMaxMin = showMaxMin;
	}
}
