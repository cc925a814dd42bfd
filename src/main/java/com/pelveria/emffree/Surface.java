/*
 * Lays out and draws the meter screen: a black background, an LED gauge at the top, a detail text
 * box, a graph and a hidden baseline label centred on the graph. The constructor measures the
 * screen and takes room off the bottom for the banner. It then places each element from the ones
 * built before it, so createGauges, createDetailText, setupEMFGraph and createBaselineText must
 * run in that order. The fragment pushes strings, readings, colours and visibility through the
 * setters. A press and release on the Min or Max text becomes a reset call on the fragment.
 */
package com.pelveria.emffree;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

import com.pelveria.emffree.gauges.Gauge;
import com.pelveria.emffree.gauges.LED;
import com.pelveria.emffree.graphics.Rectangle;
import com.pelveria.emffree.graphics.Text;
import com.pelveria.emffree.util.AppContext;
import com.pelveria.emffree.util.HitBoxer;

/**
 * Drawing surface for the EMF meter: LED gauge, detail text and graph.
 */
public class Surface extends View {
	private EMFFragment frag = null;
	private float width, height;
	private Rectangle back;
	private EMFGraph emfG;

	private LED ledG = null;
	private Gauge gauge = null;
	private DetailText detailText = null;
	private Text baseline = null;
	/**
	 * Holds MaxMin while a press that began on the Min or Max text stays on it, 0 otherwise;
	 * lastMM records which, 0 for Min and 1 for Max.
	 */
	private int touchMode = 0;
	private float downY;
	private static final int EVPGraph = 0;
	private static final int EVPRange = EVPGraph + 1;
	private static final int EVPButton = EVPRange + 1;
	private static final int MaxMin = EVPButton + 1;
	
	private int lastMM = 0;
	private int lastButton;

	public Surface(Context context, EMFFragment fragment,EMFGraph graph) {
		super(context);
		
		frag = fragment;
		emfG = graph;
		
		width = AppContext.getScreenWidth();
		height = AppContext.getScreenHeight();

		back = new Rectangle();
		back.setColor(Color.BLACK);
		// Sized before height shrinks, so the background still covers the banner strip.
		back.set(width/2,height/2, width, height);

		/**
		 * Leave room at the bottom of the display for the ad banner.
		 */
		float density = AppContext.getContext().getResources().getDisplayMetrics().density;
		// Banner allowance is 50 dp plus 10%: at density 2, 110 px come off height for all later
		// layout.
		height -= density * 50.0f * 1.1f;
		
		createGauges();

		createDetailText();
		
		setupEMFGraph();
		
		createBaselineText();
	}
	
	private void createGauges() {

		float x, y, sw, sh, radius;

		sw = width;
		sh = height;

		float xspace = sw * 0.01f;
		float ygap = sh * 0.01f;
		
		if (frag.portrait) {
			
			// create LED for portrait.
			sw = sw - xspace * 2;
			// Portrait LED spans the width less a 1% margin per side, 22% as tall as wide: with
			// width 1080 it is 1058.4 by about 232.8.
			sh = sw * 0.22f;

			x = width / 2;
			y = (sh / 2) + ygap;

			ledG = new LED(frag, x, y, sw, sh);

			// Create small graph.
			radius = width * 0.15f;

			x = (radius / 2) + xspace * 3;
			y = height - ygap - (radius * 0.5f) / 2;

		} else {

			// create landscape LED
			sw = (sw * 0.5f) - xspace;
			sh = sw * 0.22f;

			

			// The landscape LED is centred when neither details nor max/min are shown, or when
			// there is no sensor; otherwise it sits left with the detail box to its right.
			if(frag.show_details == false && !frag.show_maxmin)
				x = width / 2;
			else
				x = xspace * 3 + (sw / 2);

			if(!frag.emfSensorAvailable)
				x = width/2;
			
			y = (sh / 2) + ygap;

			ledG = new LED(frag, x, y, sw, sh);

			// Create small graph.
			radius = width * 0.08f;

			x = (radius / 2) + xspace * 3;
			y = height - ygap - (radius * 0.5f) / 2;
		}
		
		ledG.setSensorState(frag.emfSensorAvailable);
		
		gauge = ledG;
	}

	private void createDetailText()
	{
		float x, y, width, height;

		float xspace = this.width * 0.01f;
		float ygap = this.height * 0.01f;
		
		width = gauge.getWidth();
		x = y = 0;

		height = gauge.getHeight();

		if (frag.portrait) {

			// Text box under the gauge.
			x = gauge.getX();
			// The box copies the gauge's size, so a centre one gauge height lower puts it directly
			// under the gauge.
			y = gauge.getY() + gauge.getHeight() / 2
					+ height / 2;

		} else {

			// Text box right of the landscape LED.
			x = this.width - xspace - width / 2;
			y = gauge.getY();

		}
		
		// Without a sensor the box gets zero size at (-1,-1).
		if(!frag.emfSensorAvailable)
		{
			width = 0;
			height = 0;
			
			x = -1;
			y = -1;
		}

		detailText = new DetailText(x, y, width, height);
		
	}
	
	private void setupEMFGraph()
	{
		float x, y, width, height;
		
		float xspace = this.width * 0.01f;
		float ygap = this.height * 0.01f;
		float ygap2 = this.height * 0.01f;
		
		if (frag.portrait) {

			// Create Big graph.
			width = this.width - xspace * 2;
			// Takes what is left after the gauge, detail box and two gaps, centred so its top
			// meets the detail box's bottom.
			height = this.height - gauge.getHeight() - detailText.h - ygap - ygap;

			x = this.width / 2;
			y = detailText.y + detailText.h/2 + height / 2;

			emfG.setCoordinates(x, y, width, height);
			
		} else {

			// Create Big graph.
			width = this.width - xspace * 2;
			// The detail box sits beside the gauge here, so only the gauge and two gaps are
			// subtracted.
			height = this.height - gauge.getHeight() - ygap - ygap;

			x = this.width / 2;
			y = gauge.getY() + gauge.getHeight()/2 + height / 2;

			emfG.setCoordinates(x, y, width, height);

		}
	}

	/**
	 * The baseline text stands in the middle of the graph's area, sized like the Max text, and is
	 * drawn only while setBaselineVisibility says so.
	 */
	private void createBaselineText() {
		Paint paint = new Paint();
		paint.setTextSize(detailText.max.getTextSize());
		paint.setTextAlign(Paint.Align.CENTER);
		baseline = new Text(paint);
		// Reads the graph centre that setupEMFGraph set, so it must run after it.
		baseline.setXY(emfG.mX, emfG.mY);
		baseline.visible = false;
	}

	protected void onDraw(Canvas canvas) {

		// Background first to clear the frame; baseline last so it lies over the graph.
		back.draw(canvas);
		gauge.draw(canvas);
		
		detailText.draw(canvas);
		
		if(frag.emfSensorAvailable)
			emfG.draw(canvas);

		baseline.draw(canvas);
	}

	public void emfText(String t) {
		gauge.setEMFText(t);
	}

	public void rangeMaxText(String t) {
		gauge.setRangeMaxText(t);

	}

	public void rangeMinText(String t) {
		gauge.setRangeMinText(t);
	}

	public void xyzText(String t) {
		detailText.setXYZText(t);

	}

	public void minText(String t) {
		detailText.setMinText(t);
	}

	public void maxText(String t) {
		detailText.setMaxText(t);
	}

	public void baselineText(String t) {
		baseline.setText(t);
	}

	public void setBaselineVisibility(boolean isChecked) {
		baseline.visible = isChecked;
	}

	public void setColors(int emfTextColor, int xyzTextColor, int rangeMinColor, int rangeMaxColor, int minTextColor, int maxTextColor,
			int baselineTextColor) {
		// The gauge takes the EMF and range colours, the detail box the XYZ, min and max colours.
		gauge.setColors(emfTextColor,rangeMinColor,rangeMaxColor);
		detailText.setColors(xyzTextColor,minTextColor,maxTextColor);
		baseline.setColor(baselineTextColor);
	}

	public void setRangeVisibility(boolean isChecked) {
		gauge.setRangeVisibility(isChecked);
	}

	public void setXYZVisibility(boolean checked) {
		detailText.setXYZVisibility(checked);

	}

	public void setMaxMinVisibility(boolean checked) {
		detailText.setMaxMinVisibility(checked);
		
	}

	public void emfReading(double emf, double xAxis, double yAxis, double zAxis,
			int min, int max) {

		gauge.setEMFReading(emf, xAxis, yAxis, zAxis, min, max);
	}
	
	private void log(String s) {
		Log.d("emf", s);
	}

	public void pause() {

	}
	
	public boolean buttonDown(MotionEvent e)
	{
		
		
		boolean tapped;
		float x,y;
		
		tapped = false;
		x = e.getX();
		y = e.getY();
		
		// Returns true only when the touch lands on Min or Max, leaving other touches to the
		// caller.
		if(HitBoxer.isTouched(detailText.min, x, y))
		{
			tapped = true;
			touchMode = MaxMin;
			lastMM = 0;
		}
		else if(HitBoxer.isTouched(detailText.max, x, y))
		{
			tapped = true;
			touchMode = MaxMin;
			lastMM = 1;
		}
		
		if(tapped)
			return true;
		else
			return false;
	}
	
	public void buttonMove(MotionEvent e)
	{

		float x,y;
		
		x = e.getX();
		y = e.getY();
		
		if(touchMode == MaxMin)
		{
			if(lastMM == 0)
			{
				// Leaving the text cancels the press; coming back does not re-arm it.
				if(!HitBoxer.isTouched(detailText.min, x, y))
				{
					touchMode = 0;
				}
			}
			else
				if(!HitBoxer.isTouched(detailText.max, x, y))
				{
					touchMode = 0;
				}
		}
	
	}
	
	public void buttonUp(MotionEvent e)
	{
		
		float x,y;
		
		x = e.getX();
		y = e.getY();
		
		if(touchMode == MaxMin)
		{
			if(lastMM == 0)
			{

				// The reset fires only if the press was never cancelled and ends over the text it
				// began on.
				if(HitBoxer.isTouched(detailText.min, x, y))
				{	
					frag.resetMinimum();
				}
			}
			else
				if(HitBoxer.isTouched(detailText.max, x, y))
				{
					frag.resetMaximum();
				}	
		}
	}

	private void toast(String text) {
		Toast.makeText(AppContext.getContext(), text, Toast.LENGTH_SHORT).show();

	}

	public void onBackPressed() {
		frag.getActivity().finish();
		
	}

	
}
