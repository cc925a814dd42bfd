/*
 * Draws a scrolling trace of 16-bit audio samples inside a rectangle, along with a range label, a
 * recording timer, a red recording dot and a row of buttons. set() must run before draw(),
 * changeRange() or addLiveData(), because it builds the buttons, the text objects and the point
 * arrays. Each addLiveData() call shifts the stored samples and writes the new ones at index 0. It
 * then converts them to screen heights for the current range and copies those heights into the
 * line array with the newest at the right edge, then asks the surface to redraw. recordState() and
 * fileDone() only switch the button and timer visibility that draw() reads.
 */
package com.pelveria.emffree;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Handler;
import android.util.Log;

import com.pelveria.emffree.graphics.BitDrawer;
import com.pelveria.emffree.graphics.Button;
import com.pelveria.emffree.graphics.Text;
import com.pelveria.emffree.util.ByteFactory;

public class EVPLiveGraph {

    private static final int MaxValue      = 32767;
    private static final int MinValue      = -32768;

    private EMFFragment main;
    private int lineCount = 50;
    private int arrayElements = lineCount * 4;
    /**
     * Holds four floats per segment (x0, y0, x1, y1), as Canvas.drawLines expects; neighbouring
     * segments share an x and a y, so the trace is continuous.
     */
    private float[] linePointArray;
    /**
     * Raw sample values, newest at index 0, with older ones pushed toward the end.
     */
    private float[] rawPointArray;
    /**
     * Screen y of each raw sample, in the same index order as rawPointArray.
     */
    private float[] correctedPointArray;
    private float[] dataXArray;

    /**
     * The range starts at the full 16-bit span until changeRange() first narrows it.
     */
    private float rangeMin = MinValue;
    private float rangeMax = MaxValue;
    /**
     * Starts true so the first data batch converts every stored point, not just the new ones.
     */
    private boolean graphRangeChanged = true;
    private int pointCount;

    public float width, height;
    public float top, bottom, left, right, mx, my;

    public double SpeedOfSound = 340.29;
    public double SpeedOfSoundFPS = 1116.44;

    private boolean init = false;
    private Paint linePaint, grayPaint, blackPaint, textPaint, redPaint;
    private int dataIndex = 0;
    private Handler handler;
    private Rect backgroundRect, bottomRect;
    private float currentRange = 1;
    private byte[] data;
    private long dataLength;
    private float changePerUnit = .1f;
    private Surface surface;
    private boolean drawData;
    public Button[] button;
    private final static int Listen = 0, Record = 1, Stop = 2, Files = 3, Close = 4;
    /**
     * Seconds added to the timer per sample; 4410 samples add 0.1 s.
     */
    private double secPerPoint = 2.26757369614512471655328798185941e-5;
    private float overRange;
    private Text rangeText;
    private boolean hardRecord;
    private float circleX, circleY, circleR;
    private int bufferSize;
    private Text timeText;
    private double recTime;
    private float textSize;
    private boolean timeUpdate;
    private int lCount;
    private int lineOffset;

    public EVPLiveGraph(EMFFragment m, Surface s) {
        main = m;
        surface = s;
        handler = main.getHandler();
        grayPaint = new Paint();
        blackPaint = new Paint();
        linePaint = new Paint();
        textPaint = new Paint();
        redPaint = new Paint();
        backgroundRect = new Rect();
        bottomRect = new Rect();
        grayPaint.setColor(0xff444444);
        linePaint.setColor(0xff00ff00);
        blackPaint.setARGB(255, 0, 0, 0);
        textPaint.setColor(0xff888888);
        redPaint.setColor(0xa0ff0000);
        textPaint.setTextSize(50);
        textPaint.setTextAlign(Paint.Align.CENTER);
    }
    public void draw(Canvas c) {
        c.drawRect(backgroundRect, blackPaint);
        c.drawLine(left, my, right, my, textPaint);
        if(!drawData) {
            // Only the lCount floats from lineOffset onward are drawn, so the trace grows in from
            // the right until pointCount reaches lineCount.
            c.drawLines(linePointArray, lineOffset, lCount, linePaint);
        }
        rangeText.draw(c);
        if(hardRecord)
            c.drawCircle(circleX, circleY, circleR, redPaint);
        for(int i = 0; i < button.length; i++)
            button[i].draw(c);

        // The timer text is rebuilt here from the flag the data path sets, so several buffers
        // arriving between redraws cost one rebuild.
        if(timeUpdate) {
            timeUpdate = false;
            setTimeText();
        }
        timeText.draw(c);
        // The top border sits one pixel above the area and the right border one pixel inside it,
        // so both stay visible.
        c.drawLine(left, top - 1, right, top - 1, grayPaint);
        c.drawLine(left, bottom, right, bottom, grayPaint);
        c.drawLine(left, top, left, bottom, grayPaint);
        c.drawLine(right - 1, top, right - 1, bottom, grayPaint);
    }
    private void setTimeText() {
        timeText.setText(getTimeString(recTime));
        // The text is drawn centred, so adding half its width puts its left edge 3% of the width
        // past the red circle.
        timeText.x = circleX + circleR + (width * 0.03f) + (timeText.getWidth() / 2f);
    }
    /**
     * Formats seconds as "s.d" below a minute and "m:ss.d" from one minute on, truncating rather
     * than rounding; 75.37 gives min 1, sec 15, dec 3 and "1:15.3", while 5.26 gives "5.2".
     */
    private String getTimeString(double t) {
        String secText, text;
        int min = (int)(t / 60);
        int sec = (int)(t - (min * 60));
        int dec = (int) ((t - (int)t) * 10);
        if(sec < 10 && min > 0)
            secText = "0" + sec;
        else
            secText = "" + sec;
        if(min < 1)
            text = secText + "." + dec;
        else
            text = min + ":" + secText + "." + dec;
        return text;
    }
    public void recordState(boolean record, boolean hard) {
        recTime = 0;
        timeUpdate = true;
        if(record) { // recording
            button[Listen].visible = false;
            button[Record].visible = false;
            button[Stop].visible = true;
            button[Files].visible = false;
            button[Close].visible = false;
        } else { // not recording
            button[Listen].visible = true;
            button[Record].visible = true;
            button[Stop].visible = false;
            if(main.emfSensorAvailable)
                button[Close].visible = true;
            timeText.visible = false;
            // hardRecord still holds the previous call's value here, so after a hard recording
            // stops, Files stays hidden until fileDone() shows it.
            if(!hardRecord)
                button[Files].visible = true;
        }
        if(hard) {
            hardRecord = true;
            timeText.visible = true;
        } else
            hardRecord = false;
    }
    public void fileDone() {
        button[Files].visible = true;
        // postInvalidate lets this run off the UI thread.
        surface.postInvalidate();
    }
    public void set(float x, float y, float width, float height) {
        this.width = width;
        this.height = height;
        mx = x;
        my = y;
        // The bounds are derived from the centre point and size; draw() and the point arrays both
        // rely on them.
        top = my - (height / 2);
        bottom = my + (height / 2);
        left = mx - (width / 2);
        right = mx + (width / 2);
        bottomRect.set((int)left, (int)(bottom - 1), (int)right, (int)bottom + 1);
        backgroundRect.set((int)left, (int)top, (int)right, (int)bottom);
        float tw;
        textSize = 50;
        // The text size is scaled so "1.000" spans 10% of the width in portrait or 5% in
        // landscape; for example, width 1000 in portrait with "1.000" measuring 100 px at size 50
        // gives tw 2 and textSize 50.
        tw = textPaint.measureText("1.000");
        tw = tw / textSize;
        if(main.portrait)
            textSize = (width * 0.1f) / tw;
        else
            textSize = (width * 0.05f) / tw;
        textPaint.setTextSize(textSize);
        float xPadding = width * 0.02f;
        float yPadding = height * 0.04f;
        float xSpacing = width * 0.06f;
        float bwidth, bheight;
        if(main.portrait) {
            bwidth = width * 0.25f;
            bheight = bwidth * 0.3f;
        } else {
            bwidth = width * 0.15f;
            bheight = bwidth * 0.3f;
        }
        // bx, by is the centre of the leftmost button, inset by the padding from the bottom-left
        // corner.
        float bx = left + xPadding + (bwidth / 2);
        float by = bottom - yPadding - (bheight / 2);
        Resources res = main.getMain().getResources();
        BitDrawer stopImage = new BitDrawer(res, R.raw.stopdarkred);
        BitDrawer closeImage = new BitDrawer(res, R.raw.x);
        stopImage.set(bx, by, bheight * 0.75f, bheight * 0.75f);
        button = new Button[5];
        button[Listen] = new Button("Listen", bx, by, bwidth, bheight);
        button[Stop] = new Button(stopImage, bwidth, bheight);
        button[Stop].visible = false;
        button[Record] = new Button("Record", bx + xSpacing + bwidth, by, bwidth, bheight);
        button[Files] = new Button("Files", (right - xPadding - (bwidth / 2)), by, bwidth, bheight);
        // Listen and Files copy Record's text size so the three labels match.
        float bTextSize = button[Record].getTextSize();
        button[Listen].setTextSize(bTextSize);
        button[Files].setTextSize(bTextSize);
        float cs = bheight * 0.75f;
        closeImage.set(left + (cs / 2) + xPadding, top + (cs / 2) + xPadding, cs, cs);
        button[Close] = new Button(closeImage, cs, cs);
        button[Close].setColors(Color.TRANSPARENT, 0xa0cccccc);
        if(!main.emfSensorAvailable)
            button[Close].visible = false;
        if(main.portrait)
            circleR = width * .025f;
        else
            circleR = width * .015f;
        circleX = left + xPadding + circleR;
        circleY = top + yPadding + circleR;
        rangeText = new Text(textPaint);
        rangeText.setText("1.000");
        // The range label is placed against the right padding using the width of "1.000", which
        // has the same character count as every string changeRange() writes.
        float rx = right - xPadding - (rangeText.getWidth() / 2f);
        float ry = top + yPadding + (rangeText.h / 2f);
        rangeText.setXY(rx, ry);
        timeText = new Text(textPaint);
        ry = top + yPadding + (timeText.h / 2f);
        ry = circleY;
        timeText.setXY(rx, ry);
        timeText.visible = false;
        // This runs last because createPointArrays() reads left, top, bottom and width set above;
        // 13230 points times secPerPoint is 0.3 s of audio.
        setLineCount(13230);
    }
    private void setLineCount(int d) {
        lineCount = d;
        arrayElements = lineCount * 4;
        linePointArray = new float[arrayElements];
        rawPointArray = new float[d];
        correctedPointArray = new float[d];
        dataXArray = new float[d];
        // Drawing starts with only the final segment; shiftAndStoreNewPoints() widens this as data
        // arrives.
        lineOffset = linePointArray.length - 4;
        lCount = 4;
        log("count:" + d);
        createPointArrays();
    }
    private void createPointArrays() {
        pointCount = 0;
        // Segment k runs from left + k*xInc to left + (k+1)*xInc, so the lineCount segments
        // exactly span left to right.
        double xInc = (double) width / lineCount;
        double x = left + xInc;
        float bottomOffset = bottom + 1;
        for(int i = 0; i < lineCount; i++) {
            // Stored samples start at the top edge, while every line y starts at bottom + 1, just
            // below the area, until data is assembled.
            rawPointArray[i] = top;
            correctedPointArray[i] = top;
        }
        // assemble the new array
        int p = 0;
        linePointArray[0] = left;
        for(int i = 2; i < arrayElements - 2; i += 4, p++) {
            linePointArray[i] = (float)x;
            linePointArray[i + 2] = (float)x;
            dataXArray[p] = (float)x;
            x += xInc;
        }
        linePointArray[arrayElements - 2] = (float)x;
        // The odd indexes hold the y coordinates.
        for(int i = 1; i < arrayElements; i += 2) {
            linePointArray[i] = bottomOffset;
        }
    }
    public void changeRange(float amount) {
        // amount is in thousandths of full scale, and the result is clamped to 0.001..1; starting
        // from 1, an amount of -500 gives 0.5, rangeMax 16383.75 and the label "0.500".
        float change = amount / 1000f;
        currentRange += change;
        if(currentRange > 1) {
            currentRange = 1;
        } else if(currentRange < .001f) {
            currentRange = .001f;
        }
        rangeMax = currentRange * 32767.5f;
        rangeMin = -rangeMax;
        graphRangeChanged = true;
        rangeText.setText(formatNumber(currentRange, 3));
    }
    public void addLiveData(byte[] newData) {
        shiftAndStoreNewPoints(newData);
        calculateCorrectedPointArray();
        assembleLineArray();
        surface.postInvalidate();
    }
    private void shiftAndStoreNewPoints(byte[] data) {
        // Each sample takes two bytes. The batch must hold no more than lineCount samples, since a
        // larger one makes the copy lengths below negative and System.arraycopy throws.
        bufferSize = data.length / 2;
        recTime += bufferSize * secPerPoint;
        timeUpdate = true;
        if(pointCount < lineCount) {
            pointCount += bufferSize;
            if(pointCount > lineCount)
                pointCount = lineCount;
            // For example, a first buffer of 1024 samples gives pointCount 1024, lCount 4096 and
            // lineOffset 52920 - 4096 = 48824; an empty buffer leaves pointCount at 0, so both
            // values fall back to the single last segment.
            lineOffset = linePointArray.length - pointCount * 4;
            if(lineOffset == linePointArray.length)
                lineOffset = linePointArray.length - 4;
            lCount = pointCount * 4;
            if(lCount == 0)
                lCount = 4;
        }
        // Older points move up by bufferSize and the oldest drop off the end, which frees indexes
        // 0..bufferSize-1 for the new batch.
        System.arraycopy(correctedPointArray, 0, correctedPointArray, bufferSize, correctedPointArray.length - bufferSize);
        System.arraycopy(rawPointArray, 0, rawPointArray, bufferSize, rawPointArray.length - bufferSize);
        byte[] s = new byte[2];
        for(int i = 0, p = 0; i < bufferSize; i++, p+=2) { // swap byte order and convert to a signed short
            s[0] = data[p + 1];
            s[1] = data[p + 0];
            // Adding 0.5 centres the values on the symmetric span of ±32767.5 that changeRange()
            // uses.
            rawPointArray[i] = ByteFactory.getShort(s, 0) + .5f;
        }
    }
    private void calculateCorrectedPointArray() {
        // One pixel above the area, where the top border line is drawn.
        float top2 = top - 1;
        float graphHeight = height;
        float max = rangeMax;
        float min = rangeMin;
        float range = max - min;
        if(range < 1)
            range = 1;
        double d, g;
        // Normally only the new batch at the front is converted; after a range change, every
        // stored point is re-mapped.
        if(!graphRangeChanged) {
            for(int i = 0; i < bufferSize; i++) {
                d = ((double) rawPointArray[i] - min);
                if(d < 0)
                    d = 0;
                g = d / range;
                if(g > 1) {
                    correctedPointArray[i] = top2; // out of range, put offscreen
                } else {
                    // With g between 0 and 1, g*h - h is never positive, so its absolute value is
                    // (1 - g)*h: the range minimum lands on bottom and the maximum on top. At full
                    // range a raw 0.5 gives g of about 0.5 and y near my, and values below min
                    // clamp to the bottom.
                    g = (g * graphHeight) - (graphHeight);
                    if(g < 0)
                        g = -g;
                    g = g + top;
                    correctedPointArray[i] = (float)g;
                }
            }
        } else {
            graphRangeChanged = false;
            for(int i = 0; i < lineCount; i++) {
                d = ((double) rawPointArray[i] - min);
                if(d < 0)
                    d = 0;
                g = d / range;
                if(g > 1) {
                    correctedPointArray[i] = top2; // out of range, put offscreen
                } else {
                    g = (g * graphHeight) - (graphHeight);
                    if(g < 0)
                        g = -g;
                    g = g + top;
                    correctedPointArray[i] = (float)g;
                }
            }
        }
    }
    private void assembleLineArray() {
        // Reverses the index order so the oldest sample sits at the left end and the newest (index
        // 0) at the right; each loop step writes one segment's end y and the next segment's start
        // y with the same value.
        linePointArray[1] = correctedPointArray[lineCount - 1];
        int lineCounter = 2;
        for(int counter = 0; counter < arrayElements - 7; counter += 4, lineCounter++) {
            linePointArray[counter + 5] = linePointArray[counter + 3] = correctedPointArray[lineCount - lineCounter];
        }
        linePointArray[arrayElements - 1] = correctedPointArray[0];
    }
    /**
     * Uses the same layout as assembleLineArray() but in forward order, which puts index 0 at the
     * left end.
     */
    private void assembleLineArrayFromLeft() {
        int l2 = 1;
        linePointArray[1] = correctedPointArray[0];
        for(int i = 0; i < arrayElements - 7; i += 4, l2++) {
            linePointArray[i + 5] = linePointArray[i + 3] = correctedPointArray[l2];
        }
        linePointArray[arrayElements - 1] = correctedPointArray[lineCount - 1];
    }
    public void applyPaint(int[] res) {
        // Only the first entry is used, as the trace colour.
        linePaint.setColor( res[0]);
    }
    public float getMax() {
        return rangeMax;
    }
    public float getMin() {
        return rangeMin;
    }
    public float getheight() {
        return height;
    }
    private void log(String msg) {
        Log.d("BG", msg);
    }
    private String formatNumber(double x, int digits) {
        return String.format("%." + digits + "f", x);
    }
}
