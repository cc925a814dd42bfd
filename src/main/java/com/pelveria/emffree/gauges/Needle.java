/*
 * Lays out a needle-style EMF gauge: the constructor fixes the background rectangle, sizes the
 * reading and range text, and places three marker labels along a circular arc across the top. draw
 * paints the background, markers, min/max labels and reading text, then the needle segment held in
 * line and the knob circle, in that order, so the needle and knob end up on top of everything
 * else.
 */
package com.pelveria.emffree.gauges;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;

import com.pelveria.emffree.EMFFragment;
import com.pelveria.emffree.graphics.Text;

public class Needle implements Gauge {
    private EMFFragment frag;
    private float x;
    private float y;
    private float w;
    private float h;

    private float top;
    private float bottom;
    private float left;
    private float right;

    private Text emf;
    private Text min;
    private Text max;
    private Text[] marker;

    private Paint backPaint;
    private Rect back;

    private Paint needlePaint;
    /**
     * Endpoints for drawLines, read as x0, y0, x1, y1: four floats make exactly one segment.
     */
    private float[] line = new float[4];

    private Paint knobPaint;
    private float knobX;
    private float knobY;
    private float knobR;

    public Needle(EMFFragment frag, float x, float y, float w, float h) {
        this.frag = frag;
        this.x = x;
        this.y = y;
        this.w = w;
        this.h = h;

        top = y - this.h / 2f;
        bottom = y + this.h / 2f;
        left = x - this.w / 2f;
        right = x + this.w / 2f;

        backPaint = new Paint();
        backPaint.setColor(Color.BLUE);
        back = new Rect();
        back.set((int) (left), (int) (top), (int) (right), (int) (bottom));

        Paint emfPaint = new Paint();
        Paint minMaxPaint = new Paint();

        emfPaint.setTextSize(30);
        // Width of "00000" per unit of text size, measured at size 30; the reading then targets
        // 0.2w and the labels 0.1w for five digits.
        float textAdjust = emfPaint.measureText("00000") / 30f;
        emfPaint.setTextSize((this.w * .2f) / textAdjust);
        emfPaint.setTextAlign(Paint.Align.CENTER);

        minMaxPaint.setTextSize((this.w * .1f) / textAdjust);
        minMaxPaint.setTextAlign(Paint.Align.CENTER);

        emf = new Text(emfPaint);
        min = new Text(minMaxPaint);
        max = new Text(minMaxPaint);

        // The three markers share the min/max paint, so they get the same size and centre
        // alignment as the range labels.
        marker = new Text[3];

        for(int i = 0; i < marker.length; i ++){
            marker[i] = new Text(minMaxPaint);
        }

        float dist = this.w * 0.04f;
        // Three markers and two gaps fill the width exactly: 3*spacer + 2*dist = w.
        float spacer = (this.w - (dist * 2)) / 3f;

        float markerH = marker[0].h;
        float arcRadius = (this.w * 1.7f) / 2f;
        // Centre of a circle of radius 0.85w, placed so the arc's highest point sits at top +
        // markerH/2.
        float baseY = top + arcRadius + (markerH / 2f);


        float markerX = left + (spacer/2f);
        float markerY;

        for(int i = 0; i < marker.length; i ++) {
            // markerY = baseY - sqrt(r² - dx²); the middle marker lands exactly at x, the top of
            // the arc, and for w = 900 (dist 36, spacer 276, r 765) the outer markers, dx = 312,
            // sit about 66 px lower.
            markerY = (float) (baseY  - Math.sqrt(Math.pow(arcRadius, 2) * (1 - (Math.pow(markerX-x, 2) / Math.pow(arcRadius, 2)))));
            marker[i].setXY(markerX, markerY);
            markerX += spacer + dist;
        }

        needlePaint = new Paint();
        needlePaint.setStyle(Paint.Style.STROKE);
        needlePaint.setAntiAlias(true);
        needlePaint.setStrokeWidth(5);

        knobPaint = new Paint();
        knobPaint.setAntiAlias(true);
    }

    private void alignRange(){
        min.x = left + min.getWidth() / 2f;
        max.x = right - max.getWidth() / 2f;
    }

    @Override
    public void draw(Canvas canvas) {
        canvas.drawRect(back,backPaint);
        for (int i = 0; i < marker.length; i ++){
            marker[i].draw(canvas);
        }
        min.draw(canvas);
        max.draw(canvas);
        emf.draw(canvas);
        canvas.drawLines(line, needlePaint);
        canvas.drawCircle(knobX, knobY, knobR, knobPaint);
    }

    @Override
    public void setColors(int emfColor, int minColor, int maxColor) {
        emf.setColor(emfColor);
        min.setColor(minColor);
        max.setColor(maxColor);
    }

    @Override
    public void setEMFText(String text) {
        emf.setText(text);
    }

    @Override
    public void setRangeMinText(String text) {
        min.setText(text);
    }

    @Override
    public void setRangeMaxText(String text) {
        max.setText(text);
    }

    @Override
    public void setRangeVisibility(boolean visible) {

    }

    @Override
    public void setEMFReading(double emf, double xAxis, double yAxis, double zAxis, int min, int max) {

    }

    @Override
    public float getX() {
        return x;
    }

    @Override
    public float getY() {
        return y;
    }

    @Override
    public float getWidth() {
        return w;
    }

    @Override
    public float getHeight() {
        return h;
    }
}
