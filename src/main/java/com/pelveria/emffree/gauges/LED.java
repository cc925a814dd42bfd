/*
 * Shows an EMF reading as nine LED bitmaps laid along an elliptical arc, with centred reading text
 * and optional min/max labels. The constructor decodes the six bitmaps, sizes the text and fixes
 * every position once. setEMFReading maps a reading to a light count in getLightCount and applies
 * it in setLights, which checks the fragment's baseLineMode on each call. draw paints the LEDs,
 * then the range labels only while range visibility and sensor state are both set, then the
 * reading text.
 */
package com.pelveria.emffree.gauges;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;

import com.pelveria.emffree.EMFFragment;
import com.pelveria.emffree.R;
import com.pelveria.emffree.graphics.BitDrawer;
import com.pelveria.emffree.graphics.Text;

public class LED implements Gauge {
    private EMFFragment frag;
    private float x;
    private float y;
    private float w;
    private float h;

    private float left;
    private float right;

    private Text emf;
    private Text min;
    private Text max;

    private Bitmap greenOn;
    private Bitmap greenOff;
    private Bitmap yellowOn;
    private Bitmap yellowOff;
    private Bitmap redOn;
    private Bitmap redOff;

    private Paint backPaint;
    private Rect back;
    private boolean rangeVisible;

    /**
     * Indexed left to right; normal mode colours 0-2 green, 3-5 yellow and 6-8 red, while baseline
     * mode colours them symmetrically around index 4.
     */
    private BitDrawer[] led;

    private boolean sensor;

    public LED(EMFFragment frag, float x, float y, float w, float h) {
        this.frag = frag;
        this.x = x;
        this.y = y;
        this.w = w;
        this.h = h;

        backPaint = new Paint();
        backPaint.setColor(Color.BLUE);
        back = new Rect();
        back.set((int) (x - this.w / 2f), (int) (y - this.h / 2f), (int) (x + this.w / 2f), (int) (y + this.h / 2f));

        Paint emfPaint = new Paint();
        Paint minMaxPaint = new Paint();

        emfPaint.setTextSize(20);
        // Width of "00000" per unit of text size; dividing a target width by it gives the size at
        // which five digits span that width, e.g. 60 px at size 20 gives 3, so w = 900 yields size
        // 60 for the reading and 30 for the range labels.
        float textAdjust = emfPaint.measureText("00000") / 20f;
        emfPaint.setTextSize((this.w * .2f) / textAdjust);
        emfPaint.setTextAlign(Paint.Align.CENTER);

        minMaxPaint.setTextSize((this.w * .1f) / textAdjust);
        minMaxPaint.setTextAlign(Paint.Align.CENTER);

        emf = new Text(emfPaint);
        min = new Text(minMaxPaint);
        max = new Text(minMaxPaint);

        Resources res = this.frag.getMain().getResources();

        greenOff = BitmapFactory.decodeResource(res, R.raw.green_off);
        greenOn = BitmapFactory.decodeResource(res, R.raw.green_on);
        yellowOff = BitmapFactory.decodeResource(res, R.raw.yellow_off);
        yellowOn = BitmapFactory.decodeResource(res, R.raw.yellow_on);
        redOff = BitmapFactory.decodeResource(res, R.raw.red_off);
        redOn = BitmapFactory.decodeResource(res, R.raw.red_on);

        // The off-green bitmap's width is used for both dimensions of every LED's image, so all
        // six bitmaps are treated as one square size.
        float ledSize = greenOff.getWidth();

        float top = y - this.h / 2f;
        left = x - this.w / 2f;
        right = x + this.w / 2f;

        float dist = this.w * 0.04f;
        // Nine cells and eight gaps fill the width exactly: 9*size + 8*dist = w, so w = 900 gives
        // dist 36 and size 68.
        float size = (this.w - (dist * 8)) / 9f;

        // The horizontal semi-axis, 0.85w, is wider than half the gauge, so the square-root
        // argument below stays positive even at the end LEDs.
        float arcRadius = (this.w * 1.7f) / 2f;
        float arcHeight = this.w * 0.25f;
        float baseY = top + arcHeight + (size / 2f);

        float ledX = left + (size / 2f);
        float ledY;

        led = new BitDrawer[9];

        // lay the LEDs out along an elliptical arc
        for(int i = 0; i < led.length; i ++) {
            led[i] = new BitDrawer();
            led[i].setImageSize(ledSize, ledSize);
            // Ellipse y = baseY - b*sqrt(1 - dx²/a²) with b = arcHeight: the middle LED, dx = 0,
            // sits at top + size/2; for w = 900 the end LEDs, dx = 416, rise about 189 instead of
            // 225, landing roughly 36 px lower.
            ledY = (float) (baseY  - Math.sqrt(Math.pow(arcHeight, 2) * (1 - (Math.pow(ledX-x, 2) / Math.pow(arcRadius, 2)))));
            led[i].set(ledX, ledY, size, size);
            ledX += size + dist;
        }
        // In normal mode this turns every LED off; in baseline mode a count of 0 is five below the
        // centre, so it lights led[0] to led[4].
        setLights(0);

        emf.setXY(x, top + size + emf.h);
        float minMaxY = led[0].y + led[0].h + min.h;
        min.setXY(left + min.getWidth() / 2f, minMaxY);
        max.setXY(right - max.getWidth() / 2f, minMaxY);
    }

    /**
     * The paint is centre-aligned, so x is offset by half the current text width to put the min
     * label's left edge on the gauge's left and the max label's right edge on its right; new label
     * text changes the width, hence the call on each draw.
     */
    private void alignRange(){
        min.x = left + min.getWidth() / 2f;
        max.x = right - max.getWidth() / 2f;
    }

    @Override
    public void draw(Canvas canvas) {
        for(int i = 0; i < led.length; i ++){
            led[i].draw(canvas);
        }
        if(rangeVisible && sensor) {
            alignRange();
            min.draw(canvas);
            max.draw(canvas);
        }
        emf.draw(canvas);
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
        rangeVisible = visible;
    }

    @Override
    public void setEMFReading(double emf, double xAxis, double yAxis, double zAxis, int min, int max) {
        int lights = getLightCount(emf, min, max);
        setLights(lights);
    }

    /**
     * Adds half a slice before dividing, so rounding lands on the nearest ninth of the range: min
     * 0, max 90 gives slice 10, emf 47 gives 5.2, so 5 lights, and emf equal to min gives 0.5,
     * rounded up to 1. Only a reading below min gives 0.
     */
    private int getLightCount(double emf, int min, int max) {

        int lights;

        if (min > emf) {
            lights = 0;

        } else {
            double slice = (max - min) / 9d;
            // Avoids dividing by zero when min equals max: a reading of min then gives 1 light and
            // min + 1 gives 11, which setLights treats as 9.
            if(slice == 0)  slice = 0.1;
            lights = (int) Math.round( (emf + (slice / 2d) - min) / slice );
        }
        return lights;
    }

    private void setLights(int lights){
        if(lights > 9) lights = 9;
        // Baseline mode treats 5 as the resting count: led[4] stays lit green and the distance
        // below or above 5 lights that many LEDs outward, leftward from led[3] or rightward from
        // led[5], with all others off; e.g. 3 lights led[3] and led[2], 7 lights led[5] and
        // led[6].
        if(frag.baseLineMode) {
            led[4].setBitmap(greenOn);
            int offset = lights - 5;
            if(offset < 0){
                offset = Math.abs(offset);
                // With offset 5, from a count of 0, b runs down to -1, which matches no branch.
                for (byte b = 3; b >= (4 - offset) ; b--){
                    if(b == 3){
                        led[b].setBitmap(greenOn);
                    } else if(b == 1 || b == 2){
                        led[b].setBitmap(yellowOn);
                    } else if(b == 0){
                        led[b].setBitmap(redOn);
                    }
                }
                for (byte b = 0; b < (4 - offset) ; b++){
                    if(b == 3){
                        led[b].setBitmap(greenOff);
                    } else if(b == 1 || b == 2){
                        led[b].setBitmap(yellowOff);
                    } else if(b == 0){
                        led[b].setBitmap(redOff);
                    }
                }
                for (byte b = 5; b < 9 ; b++){
                    if(b == 5){
                        led[b].setBitmap(greenOff);
                    } else if(b == 6 || b == 7){
                        led[b].setBitmap(yellowOff);
                    } else if(b == 8){
                        led[b].setBitmap(redOff);
                    }
                }
            } else if(offset > 0){
                for (byte b = 5; b <= (4 + offset) ; b++){
                    if(b == 5){
                        led[b].setBitmap(greenOn);
                    } else if(b == 6 || b == 7){
                        led[b].setBitmap(yellowOn);
                    } else if(b == 8){
                        led[b].setBitmap(redOn);
                    }
                }
                // Clears the right-side LEDs beyond the lit ones; at offset 4 nothing is left to
                // clear.
                for (byte b = 8; b > (4 + offset) ; b--){
                    if(b == 5){
                        led[b].setBitmap(greenOff);
                    } else if(b == 6 || b == 7){
                        led[b].setBitmap(yellowOff);
                    } else if(b == 8){
                        led[b].setBitmap(redOff);
                    }
                }
                for (byte b = 3; b > -1 ; b--){
                    if(b == 3){
                        led[b].setBitmap(greenOff);
                    } else if(b == 1 || b == 2){
                        led[b].setBitmap(yellowOff);
                    } else if(b == 0){
                        led[b].setBitmap(redOff);
                    }
                }
            } else {
                for(byte b = 0; b < led.length; b++){
                    if(b == 4) continue;
                    if(b == 3 || b == 5){
                        led[b].setBitmap(greenOff);
                    } else if(b == 1 || b == 2 || b == 6 || b== 7){
                        led[b].setBitmap(yellowOff);
                    } else if(b == 0 || b == 8){
                        led[b].setBitmap(redOff);
                    }
                }
            }
        } else {
            // Normal mode fills from the left, e.g. 4 lights led[0] to led[2] green and led[3]
            // yellow; the second loop turns the rest off.
            for(int i = 0; i < lights; i ++){
                if(i >= 0 && i < 3){
                    led[i].setBitmap(greenOn);
                } else if(i >= 3 && i < 6){
                    led[i].setBitmap(yellowOn);
                } else if(i >= 6 && i < 9){
                    led[i].setBitmap(redOn);
                }
            }
            for(int i = lights; i < 9; i ++){
                if(i >= 0 && i < 3){
                    led[i].setBitmap(greenOff);
                } else if(i >= 3 && i < 6){
                    led[i].setBitmap(yellowOff);
                } else if(i >= 6 && i < 9){
                    led[i].setBitmap(redOff);
                }
            }
        }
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

    /**
     * Replaces the reading text with "No Sensor" on every call, whichever state is passed; the
     * next setEMFText overwrites it.
     */
    public void setSensorState(boolean sensorState) {
        this.sensor = sensorState;
        emf.setText("No Sensor");
    }
}
