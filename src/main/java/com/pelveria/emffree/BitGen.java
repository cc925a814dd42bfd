/*
 * Draws 16-bit samples as a green line graph on a black bitmap, using two passes over the same
 * data. First, each chunk goes through rangeCheck to widen rangeMin/rangeMax, and
 * rangeCheckComplete then makes that range symmetric about zero and fixes graphDiff and range.
 * Next, setPointCount spaces samples across the width, and addData draws the chunks in order,
 * carrying lastY and currentX from one call to the next. Finally, dataComplete adds a dark gray
 * border and getBitmap hands back the drawing.
 */
package com.pelveria.emffree;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.pelveria.emffree.util.ByteFactory;

public class BitGen {
	/**
	 * True until the first addData call, which seeds the line from the first two samples instead
	 * of from lastY.
	 */
	private boolean firstData = true;

	private float width;
	private float height;
	private Bitmap bitmap;
	private Canvas canvas;
	private Paint paint;
	
	/**
	 * Pixel x where the next segment starts; it advances by xDist for each segment drawn.
	 */
	private double currentX;
	private double xDist;
	private double lastY;

	private final static int MAX_VALUE = Short.MAX_VALUE;
	private final static int MIN_VALUE = Short.MIN_VALUE;

	/**
	 * Start outside any short value, so the first sample in rangeCheck replaces both bounds.
	 */
	private float rangeMin = 50000;
	private float rangeMax = -50000;
	private float graphDiff;

	/**
	 * Half-span as a fraction of full short scale; set only by rangeCheckComplete.
	 */
	public double range;

	
	/**
	 * Dimensions are read back from the bitmap, and the background is filled black before the
	 * paint turns green for the graph.
	 */
	public BitGen(int width, int height) {
		bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

		this.width = bitmap.getWidth();
		this.height = bitmap.getHeight();
		canvas = new Canvas(bitmap);
		paint = new Paint();
		paint.setColor(Color.BLACK);
		canvas.drawRect(0,0, width, height, paint);
		paint.setColor(Color.GREEN);

	}
	public void setPointCount(long pointCount) {
		// Example: width 400 and 800 points give 0.5 px per sample, so addData needs this set
		// first.
		xDist = width / ((double)pointCount);
	}

	/**
	 * Each sample is two bytes, swapped before ByteFactory.getShort; an odd trailing byte is
	 * ignored, and the first call needs at least four bytes.
	 */
	public void addData(byte[] data) {
		float nextY;
		double nextX = currentX + xDist;
		int dataLength = data.length / 2;
		byte buff[] = new byte[2];

		double currentXPlusXdist = currentX + xDist;
		double nextXplusXdist = nextX + xDist;

		if (firstData) {
			firstData = false;
			// Sample 0 sets the start y and sample 1 the end y of the first segment, so the loop
			// below begins at sample 2.
			buff[0] = data[1];
			buff[1] = data[0];
			short firstXValue = ByteFactory.getShort(buff, 0);
			float initialX = normalizeValue(firstXValue + 0.5f);
			buff[0] = data[3];
			buff[1] = data[2];
			short firstYvalue = ByteFactory.getShort(buff, 0);
			lastY = normalizeValue(firstYvalue + 0.5f);
			canvas.drawLine((float)currentX, initialX, (float)nextX, (float)lastY, paint);
			currentX += xDist;

			int dataOffset = 4;
			for (int i=2; i < dataLength; i++) {
				buff[0] = data[dataOffset + 1];
				buff[1] = data[dataOffset];
				short nextRawValue = ByteFactory.getShort(buff, 0);
				nextY = normalizeValue(nextRawValue + 0.5f);
				double temp = lastY;
				lastY = nextY;	
				// Draws from the x coordinate reached after the first segment, which is kept in
				// step with currentX.
				canvas.drawLine((float)currentXPlusXdist, (float)temp, (float)nextXplusXdist, (float)lastY, paint);
				currentX += xDist;
				currentXPlusXdist += xDist;
				nextXplusXdist += xDist;
				dataOffset += 2;
			}
		} else {

			int dataOffset = 0;
			for (int i=0; i < dataLength; i++){
				buff[0] = data[dataOffset + 1];
				buff[1] = data[dataOffset];
				short nextRawValue = ByteFactory.getShort(buff, 0);
				nextY = normalizeValue(nextRawValue + 0.5f);
				double temp = lastY;
				lastY = nextY;	
				// Continues from the lastY left by the previous call, so chunks join without a
				// gap.
				canvas.drawLine((float)currentX, (float)temp, (float)nextX, (float)lastY, paint);
				currentX += xDist;
				nextX += xDist;

				dataOffset += 2;			
			}			
		}

	}
	
	/**
	 * Maps a value to a screen y with larger values higher up. Example: rangeMin -100, graphDiff
	 * 200, height 100, val 50 gives 150/200 = 0.75, then 75 - 100 = -25, which flips to 25. Values
	 * below rangeMin clamp to the bottom, and ratios above 1 return -1.
	 */
	private float normalizeValue(float val){
		val -= rangeMin;
		if (val < 0) val = 0;
		val /= graphDiff;
		if (val > 1.0f) {
			val = -1f; // outside range, so set to impossible.
		} else {
			val *= height;
			val -= height;   // flip bitmap to screen vertical direction
			if (val < 0) {
				val = -val;
			}
		}

		return val;
	}
	
	public void dataComplete() {
		Paint gridPaint = new Paint();
		gridPaint.setColor(Color.DKGRAY);
		// The -1 offsets keep the bottom and right border lines inside the bitmap.
		canvas.drawLine(0f, 0f, width, 0f, gridPaint);
		canvas.drawLine(0f, height - 1, width, height - 1, gridPaint);

		canvas.drawLine(0f, 0f, 0f, height, gridPaint);
		canvas.drawLine(width-1, 0f, width-1, height, gridPaint);

	}

	public Bitmap getBitmap() {
		return bitmap;
	}

	public void rangeCheck(byte[] data) {
		float nextY;
		int dataLength = data.length / 2;
		byte buff[] = new byte[2];

		int dataOffset = 0;
		for (int i=0; i < dataLength; i++){
			buff[0] = data[dataOffset + 1];
			buff[1] = data[dataOffset];
			short nextRawValue = ByteFactory.getShort(buff, 0);
			// The 0.5 offset matches the one addData passes to normalizeValue, so sample values
			// and bounds share one scale.
			nextY = nextRawValue + 0.5f;

			if (nextY > rangeMax) rangeMax = nextY;
			if (nextY < rangeMin) rangeMin = nextY;

			dataOffset += 2;	
		}
	}

	public void rangeCheckComplete(){
		// This "centers" the data   i.e. zero axis is in the middle.
		float max = rangeMax;
		// Example: max 300.5 and min -120.5 become bounds of ±300.5, so graphDiff is 601 and zero
		// sits mid-height.
		if (Math.abs(rangeMax) > Math.abs(rangeMin)){
			max = rangeMax;
		} else {
			max = -rangeMin;
		}
		rangeMin = -max;
		rangeMax = max;

		graphDiff = rangeMax - rangeMin;
		// Keeps the divisor in normalizeValue at least 1, including when every sample is the same
		// or rangeCheck saw no data.
		if (graphDiff < 1) graphDiff = 1;

		range = rangeMax / (MAX_VALUE + 0.5);
	}

}
