/*
 * Draws a scrolling line graph of one main reading and optional X, Y and Z readings onto an
 * Android Canvas, with vertical ranges that follow the data. setLineCount must run before update
 * or draw, since the history and line arrays stay null until then; setCoordinates lays out the
 * graph, labels and key, and applyPaint sets the colours. Each update shifts new samples into raw
 * history, eases the ranges toward the recent extremes, maps raw values to screen y in the
 * corrected arrays and packs them into segment arrays for Canvas.drawLines. Display flags and the
 * init request are read from the shared EMFFragment.
 */
package com.pelveria.emffree;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;

public class EMFGraph {
    //constants
    private static final String sThisFile= EMFGraph.class.getSimpleName(); // for log messages
    /**
     * Used twice: as a 0.2 margin added beyond the raw max and min, and as the easing factor that
     * moves each range limit 20% of the way to its target on every update.
     */
    private static final float overRange = 0.2f;           // overrun for y axis limits
    /**
     * Margin added above and below the X/Y/Z extremes before easing; for these axes it is 10 units
     * instead of 0.2.
     */
    private static final float xyzOverRange = 10f;
    /**
     * Layout values written by setCoordinates; height is stored one less than the height passed
     * in, and the y mapping uses that reduced value.
     */
    public float left;                //basic coordinates for painting graph
    public float top;
    public float width;
    public float right;
    public float bottom;
    public float height;
    public float mX;                  //centre X coordinate
    public float mY;                  //centre Y coordinate
    private String emfText = "EMF";           //label text
    private String xText = "X";
    private String yText = "Y";
    private String zText = "Z";
    private int lastMax = -1;        //max value last passed to update
    private int lastMin = -1;
    /**
     * Samples kept in history; each becomes one segment of four floats (x0, y0, x1, y1) in the
     * line arrays, hence arrayElements. setLineCount replaces both.
     */
    private int lineCount = 50;      //number of points to hold
    private int arrayElements = 200; //lineCount * 4
    /**
     * Cap on autoRangeScope and xyzRangeScope; setLineCount sets it to 75% of lineCount, e.g. 37
     * for 50.
     */
    private int rangeScopeLimit = 50; //limits number of points to calculate Max/Min
    /**
     * How many of the newest samples calculateRangeValues scans; it grows by one per update up to
     * rangeScopeLimit.
     */
    public int autoRangeScope = 1;   //number of points to calculate Max/Min
    public int xyzRangeScope = 1;
    /**
     * Updates seen since the arrays were last reset, up to lineCount; it sets how many segments
     * draw shows while the history fills.
     */
    private int pointCount = 0;     //to count entries in graph on startup
    private Paint grayPaint;
    private Paint textPaint;
    private Paint xyzTextPaint;
    private Paint baseLineTextPaint;
    private Paint blackPaint;
    private Paint linePaint;
    private Paint xLinePaint;
    private Paint yLinePaint;
    private Paint zLinePaint;
    private Paint keyTextPaint;
    /**
     * Colour squares and label positions for the X, Y, Z key, filled by setCoordinates.
     */
    private Rect[] keyRect = new Rect[3];
    private float[][] keyXY = new float[3][2];
    private String maxText = "";
    private String minText = "";
    private String xyzMaxText = "";
    private String xyzMinText = "";
    private String baseLineText = "";
    private Rect mainRect;
    private Rect bottomRect;
    private Rect backgroundRect;
    /**
     * Raw arrays hold the newest sample at index 0 and older ones at higher indices.
     */
    private float[] rawPointArray;               //raw data position array
    private float[] rawXArray;
    private float[] rawYArray;
    private float[] rawZArray;
    /**
     * Corrected arrays hold the screen y of the matching raw sample, computed against the range in
     * force when that sample was mapped.
     */
    private float[] correctedPointArray;     //corrected for range limits on Y axis
    private float[] correctedXArray;
    private float[] correctedYArray;
    private float[] correctedZArray;
    /**
     * Line arrays hold lineCount segments in drawLines format, built by assembleLineArray and
     * assembleXYZLineArrays.
     */
    private float[] linePointArray;          //combined array for line drawing
    private float[] lineXArray;
    private float[] lineYArray;
    private float[] lineZArray;
    /**
     * Eased range limits; they start at 0 to 1000 and move toward the data in calculateRangeValues
     * and calculateXYZRange.
     */
    private float autoRangeMin = 0f;        //initial holder of graph max/mins
    private float autoRangeMax = 1000f;
    private float xyzRangeMin = 0f;
    private float xyzRangeMax = 1000f;
    private boolean initArray = false;     //Flag to indicate point arrays need initializing
    /**
     * Set when the range or layout moves; calculateCorrectedPointArray then remaps the whole
     * history instead of only slot 0, and clears it.
     */
    private boolean graphRangeChanged = true; //Flag to indicate that the graph range has changed
    /**
     * Stays false until setCoordinates or an X/Y/Z range change sets it.
     */
    private boolean xyzRangeChanged;
    private boolean autoRangeChanged = true;

    /**
     * Set when assembleLineArray or assembleXYZLineArrays finds an unbuilt x layout, so the next
     * update rebuilds the arrays.
     */
    private boolean incorrectDim = false;  //Flag to indicate that the graph has incorrect dimensions
    /**
     * Start index and float count passed to drawLines; lCount is always a multiple of 4, as
     * drawLines needs.
     */
    private int lineOffset;              //offset into array to figure out write starting point
    private int lCount = 4;              //initial number of elements to write to canvas
    private long updateCount = 0;       //counter for testing  USE ONLY FOR DEBUGGING!!!!!!
    private EMFFragment emf;

    //--------------------------------------------------------------
    // Constructor
    //--------------------------------------------------------------
    public EMFGraph(EMFFragment emf){
        this.emf = emf;
        grayPaint = new Paint();
        textPaint = new Paint();
        xyzTextPaint = new Paint();
        baseLineTextPaint = new Paint();
        blackPaint = new Paint();
        linePaint = new Paint();
        xLinePaint = new Paint();
        yLinePaint = new Paint();
        zLinePaint = new Paint();
        keyTextPaint = new Paint();
        backgroundRect = new Rect();
        bottomRect = new Rect();
        for (byte i = 0; i<keyRect.length; i++){
            keyRect[i] = new Rect();
        }

        grayPaint.setColor(Color.DKGRAY);
        blackPaint.setARGB(255,0,0,0);
        textPaint.setTextSize(18);
        xyzTextPaint.setTextSize(18);
        baseLineTextPaint.setTextSize(18);
        keyTextPaint.setTextSize(18);

    }

    //-----------------------------------------------------------------
    // Set up coordinates for graph and basic labeling and line paint
    //-----------------------------------------------------------------
    public void setCoordinates(float x, float y, float w, float h){
        int bX; //bottom rect top edge (for range cutoff graphic)

        //---initialize coordinate/layout stuff
        width = w;
        height = h;
        mX = x;
        mY = y;

        // x and y are the centre, so the edges lie half the width and height away; e.g. centre
        // (300, 200) with size 600 by 400 gives left 0, top 0, right 600, bottom 400.
        top = y - height/2;
        bottom = y + height/2;
        left = x-width/2;
        right = x+width/2;
        backgroundRect.set((int)left,(int)top,(int)right,(int)bottom);
        // Reduced after the edges are fixed, so a sample at the range minimum maps to top +
        // height, one pixel above bottom.
        height -= 1;
        // The black strip painted over the bottom edge in draw is two pixels tall when range
        // labels are shown and one pixel otherwise.
        if (emf.showRangeOnGraph){
            bX = (int)bottom - 1;
        } else {
            bX = (int)bottom;
        }
        bottomRect.set((int)left, bX,(int)right,(int)bottom+1);

        // TSR is text size per pixel of "000" width; multiplying a target width by it gives the
        // size at which "000" spans that width. E.g. if "000" is 50 px at size 30, TSR is 0.6, and
        // a 600 px portrait graph gets size 30 * 0.6 = 18, making "000" about 30 px, 5% of the
        // width.
        textPaint.setTextSize(30); //initial value for calculating ratio
        float TSR = 30/textPaint.measureText("000");
        bX = (int)(width * .05f); //text offset from left/right edge of graph
        float textSize;
        if (emf.portrait){
            textSize = width * .05f; //text size relative to graph size for max/min
        } else {
            textSize = width * .03f;
        }
        textSize = textSize * TSR;
        textPaint.setTextSize(textSize);
        xyzTextPaint.setTextSize(textSize);
        baseLineTextPaint.setTextSize(textSize);
        keyTextPaint.setTextSize(textSize);
        float keyY;
        // KTSR is one text line height (ascent is negative) and also the side of each key square;
        // KTO, half the ascent, is the gap between key rows.
        float KTSR = keyTextPaint.descent() - keyTextPaint.ascent();
        float KTO = -keyTextPaint.ascent()/2;

        // Portrait puts the first key row's text top a tenth of the height below the centre.
        // Landscape puts it 1.5 lines plus one gap above the centre, so the three rows, spanning 3
        // lines and 2 gaps, are centred on y.
        if (emf.portrait) {
            keyY = y+(height/10) - keyTextPaint.ascent();
        } else {
            keyY = y - KTSR*1.5f - KTO - keyTextPaint.ascent();
        }
        for (int i=0; i<keyXY.length; i++){
            // Key labels start right of the squares, which sit at left + 3 and are KTSR wide.
            keyXY[i][0] = left + KTSR + 10;
        }
        keyXY[0][1] = keyY;
        keyXY[1][1] = keyY + KTSR + KTO;
        keyXY[2][1] = keyXY[1][1] + KTSR + KTO;

        // kT is the top of each text row (baseline plus the negative ascent), so each square lines
        // up with its label.
        float kT = keyY + keyTextPaint.ascent();
        keyRect[0].set((int)left+3, (int)kT, (int)(left+KTSR+3), (int)(kT+KTSR));
        kT += KTSR + KTO;
        keyRect[1].set((int)left+3, (int)kT, (int)(left+KTSR+3), (int)(kT+KTSR));
        kT += KTSR + KTO;
        keyRect[2].set((int)left+3, (int)kT,(int)(left+KTSR+3), (int)(kT+KTSR));


        // The geometry changed, so the next update must remap every stored sample, not just the
        // newest.
        xyzRangeChanged = true;
        graphRangeChanged = true;



    }
    //-----------------------------------------------------------------
    // Render the graph
    //-----------------------------------------------------------------
    public void draw (Canvas canvas){
            // Paint order matters: background first, X/Y/Z lines beneath the main line, then the
            // bottom strip and border over the lines, then text and key on top.
            canvas.drawRect(backgroundRect, blackPaint);
            //---draw baseline if needed
            if (emf.getBaseLineMode()){
                canvas.drawLine(left, mY,right, mY,grayPaint);
            }
            //--draw lines for x,y,z data (if selected)
            if(emf.getShowXYZ()){
                // From the right, the last lCount floats are drawn, i.e. the newest pointCount
                // segments ending at the right edge. From the left, the first lCount - 4 floats
                // are drawn, one segment fewer than pointCount, so nothing shows on the first
                // update.
                if (emf.graphFromRight) {
                    canvas.drawLines(lineZArray, lineOffset, lCount, zLinePaint);
                    canvas.drawLines(lineYArray, lineOffset, lCount, yLinePaint);
                    canvas.drawLines(lineXArray, lineOffset, lCount, xLinePaint);
                } else {
                    canvas.drawLines(lineZArray, 0, lCount - 4, zLinePaint);
                    canvas.drawLines(lineYArray, 0, lCount - 4, yLinePaint);
                    canvas.drawLines(lineXArray, 0, lCount - 4, xLinePaint);
                }
            }
            //--draw main graph line
            if (emf.graphFromRight) {
                canvas.drawLines(linePointArray, lineOffset, lCount, linePaint);
            } else {
                canvas.drawLines(linePointArray, 0, lCount - 4, linePaint);
            }
            //--draw range cutoff graphic
            canvas.drawRect(bottomRect, blackPaint);
            // The top border sits at top - 1, the y given to samples above the range, so clipped
            // values run along it.
            canvas.drawLine(left, top - 1, right, top - 1, grayPaint);
            canvas.drawLine(left, bottom, right, bottom, grayPaint);
            canvas.drawLine(left, top, left, bottom, grayPaint);
            canvas.drawLine(right - 1, top, right - 1, bottom, grayPaint);
            //draw text items
            if (emf.showRangeOnGraph) {
                // Labels are right-aligned; subtracting the ascent puts the max text's top at the
                // graph top, and subtracting the descent keeps the min text's tails above the
                // bottom.
                canvas.drawText(maxText, right - textPaint.measureText(maxText), top - textPaint.ascent(), textPaint);
                canvas.drawText(minText, right - textPaint.measureText(minText), bottom - textPaint.descent(), textPaint);
                if (emf.getShowXYZ()) {
                    canvas.drawText(xyzMaxText, left, top - textPaint.ascent(), xyzTextPaint);
                    canvas.drawText(xyzMinText, left, bottom - textPaint.descent(), xyzTextPaint);
                }
            }
            if (emf.getBaseLineMode()){
                // The baseline value is written just above the centre line at the right edge.
                canvas.drawText(baseLineText, right - baseLineTextPaint.measureText(baseLineText), mY - baseLineTextPaint.descent(), baseLineTextPaint);
            }
            if (emf.getShowKey() && emf.getShowXYZ()) {
                canvas.drawText(xText, keyXY[0][0], keyXY[0][1], keyTextPaint);
                canvas.drawText(yText, keyXY[1][0], keyXY[1][1], keyTextPaint);
                canvas.drawText(zText, keyXY[2][0], keyXY[2][1], keyTextPaint);
                canvas.drawRect(keyRect[0], xLinePaint);
                canvas.drawRect(keyRect[1], yLinePaint);
                canvas.drawRect(keyRect[2], zLinePaint);
            }
    }

    /**
     * Records one new sample set and refreshes ranges and line arrays for draw. Ranges and labels
     * are recomputed even when the graph is hidden, while mapping and assembly only run when
     * show_graph is set, so a pending range-change flag survives until the graph is shown again.
     */
    public void update (double point, double x, double y, double z, int max, int min){

        lastMax = max;
        lastMin = min;
        //---Check and initialize points array
        if (emf.init || incorrectDim) {
            createPointArrays();
            incorrectDim = false;
            emf.init = false;
        }
        //---shift all values, place new point at start of array
        shiftAndStoreNewPoint(point);
        // X, Y and Z history only advances while they are shown.
        if (emf.getShowXYZ()){
            shiftAndStoreNewXYZ(x,y,z);
        }
        if (emf.getBaseLineMode()){
            baseLineText = Integer.toString(emf.getBaselineValue());
        }
        // Ranges are recomputed before mapping so the new sample is placed against the updated
        // limits.
        calculateRangeValues();
        if (emf.getShowXYZ()){
            calculateXYZRange();
        }
        //---assemble line elements points array
        if (emf.show_graph) {
            calculateCorrectedPointArray();
            assembleLineArray();
            if (emf.getShowXYZ()){
                calculateCorrectedXYZArray();
                assembleXYZLineArrays();
            }
        }

    }
    //---calculate Point arrays for new parameters
    private void createPointArrays(){
        pointCount = 0;
        float pointL = width/lineCount; // length of point relative to width
        float graphX = left + pointL;  // init x position for 2nd point
        // Every line y starts just below the bottom border, so the line stays out of the plot
        // until real samples arrive.
        float startY = bottom + 1; //position beyond bottom line
        //-- reset point arrays to bottom --//
        for (int i=0; i < lineCount; i++){
            // Main raw history resets to 0; calculateRangeValues shrinks its scan window whenever
            // a 0 is in it.
            rawPointArray[i] = 0;
            rawXArray[i] = startY;
            rawYArray[i] = startY;
            rawZArray[i] = startY;
            correctedPointArray[i] = 0;
            correctedXArray[i] = 0;
            correctedYArray[i] = 0;
            correctedZArray[i] = 0;
        }
        //-- prepare offscreen holding points
        linePointArray[0] = left;
        lineXArray[0] = left;
        lineYArray[0] = left;
        lineZArray[0] = left;
        for (int i = 2; i < arrayElements-2; i = i+4){
            linePointArray[i] = graphX;         //set x edge points
            linePointArray[i +2] = graphX;
            lineXArray[i] = graphX;
            lineXArray[i+2] = graphX;
            lineYArray[i] = graphX;
            lineYArray[i+2] = graphX;
            lineZArray[i] = graphX;
            lineZArray[i+2] = graphX;
            graphX += pointL;
        }
        // The final end x lands at left + lineCount*pointL, which is right.
        linePointArray[arrayElements-2] = graphX;
        lineXArray[arrayElements-2] = graphX;
        lineYArray[arrayElements-2] = graphX;
        lineZArray[arrayElements-2] = graphX;
        // Odd indices are the y values of each segment's two ends.
        for (int i = 1; i < arrayElements; i = i+2){    //make all y points invisible
            linePointArray[i] = startY;
            lineXArray[i] = startY;
            lineYArray[i] = startY;
            lineZArray[i] = startY;
        }
    }
    //----shift and add new raw value
    private void shiftAndStoreNewPoint(double point){
        if (pointCount < lineCount){
            pointCount += 1;
            lineOffset = (linePointArray.length - (pointCount*4));
            if (lineOffset == linePointArray.length) {
                lineOffset = linePointArray.length - 4;
            }
            lCount = (pointCount*4);
            if (lCount == 0){
                lCount = 4;
            }
        }
        System.arraycopy(correctedPointArray,0, correctedPointArray, 1, correctedPointArray.length-1);
        System.arraycopy(rawPointArray, 0, rawPointArray, 1, rawPointArray.length-1);
        rawPointArray[0] = (float)point;
    }
    //----shift and add new raw xyz value
    private void shiftAndStoreNewXYZ(double x, double y, double z){
        System.arraycopy(correctedXArray,0, correctedXArray, 1, correctedXArray.length-1);
        System.arraycopy(correctedYArray,0, correctedYArray, 1, correctedYArray.length-1);
        System.arraycopy(correctedZArray,0, correctedZArray, 1, correctedZArray.length-1);
        System.arraycopy(rawXArray, 0, rawXArray, 1, rawXArray.length-1);
        System.arraycopy(rawYArray, 0, rawYArray, 1, rawYArray.length-1);
        System.arraycopy(rawZArray, 0, rawZArray, 1, rawZArray.length-1);
        rawXArray[0] = (float)x;
        rawYArray[0] = (float)y;
        rawZArray[0] = (float)z;
    }
    //---- calculate new Range values
    private void calculateRangeValues(){
        float minF = autoRangeMin;
        float maxF = autoRangeMax;
        float rawMaxF = 0;
        float rawMinF = 10000;
        for (int i=0;i<autoRangeScope;i++){
            if (rawPointArray[i] > rawMaxF){
                rawMaxF = rawPointArray[i];
            }
            if (rawPointArray[i] < rawMinF){
                rawMinF = rawPointArray[i];
            }
        }
        // The window grows by one sample per update but drops back to one whenever a 0 is in it,
        // such as the zeroed history after a reset; it never exceeds rangeScopeLimit.
        autoRangeScope += 1;
        if (rawMinF == 0){
            autoRangeScope = 1;
        }
        if (autoRangeScope > rangeScopeLimit){
            autoRangeScope = rangeScopeLimit;
        }
        // In baseline mode the target range is centred on the baseline and reaches the extreme
        // that lies farther from it. E.g. baseline 100, max 130, min 90: 130 is farther, distance
        // 30, target 69.8 to 130.2.
        if (emf.getBaseLineMode()) {
            float curBaseLine = emf.getBaselineValue();
            float distance;
            if(Math.abs(curBaseLine - rawMaxF) > Math.abs(curBaseLine - rawMinF)){
                distance = rawMaxF - curBaseLine;
            } else {
                distance = curBaseLine - rawMinF;
            }
            minF = curBaseLine - distance - overRange;
            maxF = curBaseLine + distance + overRange;
        } else {
            maxF = rawMaxF + overRange;
            minF = rawMinF - overRange;
        }
        //Check for range changes
        float maxDiff = maxF - autoRangeMax;
        float minDiff = minF - autoRangeMin;
        if (maxDiff != 0){
            graphRangeChanged = true;
            if (maxDiff > 0){
                autoRangeMax += maxDiff * overRange;
            } else {
                autoRangeMax -= (-maxDiff * overRange);
            }
        }
        if (minDiff != 0){
            graphRangeChanged = true;
            if (minDiff > 0){
                autoRangeMin += minDiff * overRange;
            } else {
                autoRangeMin -= (-minDiff * overRange);
            }
        }
    }

    //XYZ range calculation method
    private void calculateXYZRange(){
        float minF = xyzRangeMin;
        float maxF = xyzRangeMax;
        float rawMaxF = -10000;
        float rawMinF = 10000;
        for (int i=0;i<xyzRangeScope;i++){
            if (rawXArray[i] > rawMaxF){
                rawMaxF = rawXArray[i];
            }
            if (rawYArray[i] > rawMaxF){
                rawMaxF = rawYArray[i];
            }
            if (rawZArray[i] > rawMaxF){
                rawMaxF = rawZArray[i];
            }
            if (rawXArray[i] < rawMinF){
                rawMinF = rawXArray[i];
            }
            if (rawYArray[i] < rawMinF){
                rawMinF = rawYArray[i];
            }
            if (rawZArray[i] < rawMinF){
                rawMinF = rawZArray[i];
            }
        }
        xyzRangeScope += 1;
        if (xyzRangeScope > rangeScopeLimit){
            xyzRangeScope = rangeScopeLimit;
        }
        maxF = rawMaxF + xyzOverRange;
        minF = rawMinF - xyzOverRange;
        //Check for range changes
        float maxDiff = maxF - xyzRangeMax;
        float minDiff = minF - xyzRangeMin;
        if (maxDiff != 0){
            xyzRangeChanged = true;
            if (maxDiff > 0){
                xyzRangeMax += maxDiff * overRange;
            } else {
                xyzRangeMax -= (-maxDiff * overRange);
            }
        }
        if (minDiff != 0){
            xyzRangeChanged = true;
            if (minDiff > 0){
                xyzRangeMin += minDiff * overRange;
            } else {
                xyzRangeMin -= (-minDiff * overRange);
            }
        }

    }

    //---- calculate the Y coordinate of each raw value point
    private void calculateCorrectedPointArray(){
        float min = autoRangeMin;
        float max = autoRangeMax;
        // Labels show the limits truncated to whole numbers.
        maxText = Integer.toString((int)max);
        minText = Integer.toString((int)min);
        float range = max - min;
        // A floor of 1 keeps the division finite when the limits meet or cross.
        if (range < 1.0){
            range = 1.0f;
        }
        //----- recalculate whole corrected array if range has changed
        if (graphRangeChanged) {
            for (int point = 0; point < lineCount; point++) {
                float a1 = rawPointArray[point] - min;  //test for > 0
                if (a1 < 0) {
                    a1 = 0f;
                }
                float b = a1/range;
                //test b vs. min/max
                if (b > 1) {
                    correctedPointArray[point] = top - 1;
                } else {
                    float c = b * height;
                    float d = c - height;   //Invert to screen b coordinates
                    if (d < 0){
                        d = -d;
                    }
                    correctedPointArray[point] = d + top;  //offset for screen position
                }
            }
            graphRangeChanged = false;
        } else {
            //only update zero slot to save processing time....
            float a1 = rawPointArray[0] - min;  //test for > 0
            if (a1 < 0) {
                a1 = 0f;
            }
            float b = a1 / range;
            //test b vs. min/max
            if (b > 1) {
                correctedPointArray[0] = top - 1;
            } else {
                float c = b * height;
                float d = c - height;   //Invert to screen b coordinates
                if (d < 0) {
                    d = -d;
                }
                correctedPointArray[0] = d + top;  //offset for screen position
            }
        }

    }
    //build line array
    private void assembleLineArray(){
        if (emf.graphFromRight) {
            linePointArray[1] = correctedPointArray[lineCount - 1];
            int p = 2;
            // i steps over segment starts 0, 4, ..., lineCount*4 - 8, so p runs from 2 to
            // lineCount, reading samples lineCount - 2 down to 0.
            for (int i = 0; i < arrayElements - 7; i = i + 4) {
                linePointArray[i + 3] = linePointArray[i + 5] = correctedPointArray[lineCount - p];
                p += 1;
            }
            linePointArray[arrayElements - 1] = correctedPointArray[0];
        } else {
            linePointArray[1] = correctedPointArray[0];
            int p = 1;
            for (int i = 0; i < arrayElements - 7; i = i + 4) {
                linePointArray[i + 3] = linePointArray[i + 5] = correctedPointArray[p];
                p += 1;
            }
            linePointArray[arrayElements - 1] = correctedPointArray[lineCount - 1];

        }
        // Index 2, the first segment's end x, is 0 when the x layout was never built or was built
        // while left + width/lineCount was 0, e.g. before setCoordinates; the arrays are then
        // rebuilt and incorrectDim asks the next update to rebuild again.
        if (linePointArray[2] == 0.0){
            createPointArrays();
            incorrectDim = true;
        }
    }

    //build x,y,z line arrays
    private void assembleXYZLineArrays(){
        if (emf.graphFromRight) {
            lineXArray[1] = correctedXArray[lineCount - 1];
            lineYArray[1] = correctedYArray[lineCount - 1];
            lineZArray[1] = correctedZArray[lineCount - 1];
            int p = 2;
            for (int i = 0; i < arrayElements - 7; i = i + 4) {
                lineXArray[i + 3] = lineXArray[i + 5] = correctedXArray[lineCount - p];
                lineYArray[i + 3] = lineYArray[i + 5] = correctedYArray[lineCount - p];
                lineZArray[i + 3] = lineZArray[i + 5] = correctedZArray[lineCount - p];
                p += 1;
            }
            lineXArray[arrayElements - 1] = correctedXArray[0];
            lineYArray[arrayElements - 1] = correctedYArray[0];
            lineZArray[arrayElements - 1] = correctedZArray[0];
        } else {
            lineXArray[1] = correctedXArray[0];
            lineYArray[1] = correctedYArray[0];
            lineZArray[1] = correctedZArray[0];
            int p = 1;
            for (int i = 0; i < arrayElements - 7; i = i + 4) {
                lineXArray[i + 3] = lineXArray[i + 5] = correctedXArray[p];
                lineYArray[i + 3] = lineYArray[i + 5] = correctedYArray[p];
                lineZArray[i + 3] = lineZArray[i + 5] = correctedZArray[p];
                p += 1;
            }
            lineXArray[arrayElements - 1] = correctedXArray[lineCount - 1];
            lineYArray[arrayElements - 1] = correctedYArray[lineCount - 1];
            lineZArray[arrayElements - 1] = correctedZArray[lineCount - 1];

        }
        if (lineXArray[2] == 0.0){
            createPointArrays();
            incorrectDim = true;
        }
    }
    //---Take color definitions and apply to paint
    public void applyPaint(int[] colorArray){
        linePaint.setColor(colorArray[0]);
        xLinePaint.setColor(colorArray[1]);
        yLinePaint.setColor(colorArray[2]);
        zLinePaint.setColor(colorArray[3]);
        textPaint.setColor(colorArray[0]);
        xyzTextPaint.setColor(colorArray[1]);
        baseLineTextPaint.setColor(colorArray[4]);
        keyTextPaint.setColor(colorArray[4]);
    }
    //---Getters/Setters etc.
    public int getMax(){
        return (int)autoRangeMax;
    }

    public int getMin(){
        return (int)autoRangeMin;
    }

    /**
     * Returns the reduced plotting height, one less than the height passed to setCoordinates.
     */
    public float getHeight(){
        return height;
    }

    private void logx(String msg){
    }
    //---------------------------------------
    // Set new line count
    //---------------------------------------
    public void setLineCount(int c){
        lineCount = c;
        arrayElements = lineCount * 4;
        rangeScopeLimit = (int)(lineCount * 0.75);
        //--- init point arrays
        linePointArray = new float[arrayElements];
        lineXArray = new float[arrayElements];
        lineYArray = new float[arrayElements];
        lineZArray = new float[arrayElements];
        rawPointArray = new float[lineCount];
        rawXArray = new float[lineCount];
        rawYArray = new float[lineCount];
        rawZArray = new float[lineCount];
        correctedPointArray = new float[lineCount];
        correctedXArray = new float[lineCount];
        correctedYArray = new float[lineCount];
        correctedZArray = new float[lineCount];

    }
    //---- calculate the Y coordinate of each raw value point
    private void calculateCorrectedXYZArray(){
        float min = xyzRangeMin;
        float max = xyzRangeMax;
        xyzMaxText = Integer.toString((int)max);
        xyzMinText = Integer.toString((int)min);
        float range = max - min;
        if (range < 1.0){
            range = 1.0f;
        }
        //----- recalculate whole corrected arrays if range has changed
        if (xyzRangeChanged) {
            for (int point = 0; point < lineCount; point++) {
                float a1 = rawXArray[point] - min;  //test for > 0
                if (a1 < 0) {
                    a1 = 0f;
                }
                float b = a1 / range;
                //test b vs. min/max
                if (b > 1) {
                    correctedXArray[point] = top - 1;
                } else {
                    float c = b * height;
                    float d = c - height;   //Invert to screen b coordinates
                    if (d < 0) {
                        d = -d;
                    }
                    correctedXArray[point] = d + top;  //offset for screen position
                }
                float a2 = rawYArray[point] - min;  //test for > 0
                if (a2 < 0) {
                    a2 = 0f;
                }
                float c = a2/range;
                //test c vs. min/max
                if (c > 1) {
                    correctedYArray[point] = top - 1;
                } else {
                    float d = c * height;
                    float e = d - height;   //Invert to screen c coordinates
                    if (e < 0){
                        e = -e;
                    }
                    correctedYArray[point] = e + top;  //offset for screen position
                }
                float a3 = rawZArray[point] - min;  //test for > 0
                if (a3 < 0) {
                    a3 = 0f;
                }
                float e = a3/range;
                //test e vs. min/max
                if (e > 1) {
                    correctedZArray[point] = top - 1;
                } else {
                    float f = e * height;
                    float g = f - height;   //Invert to screen e coordinates
                    if (g < 0){
                        g = -g;
                    }
                    correctedZArray[point] = g + top;  //offset for screen position
                }
            }
            xyzRangeChanged = false;
        } else {
            //only update zero slot to save processing time....
            float a1 = rawXArray[0] - min;  //test for > 0
            if (a1 < 0) {
                a1 = 0f;
            }
            float b = a1 / range;
            //test b vs. min/max
            if (b > 1) {
                correctedXArray[0] = top - 1;
            } else {
                float c = b * height;
                float d = c - height;   //Invert to screen b coordinates
                if (d < 0) {
                    d = -d;
                }
                correctedXArray[0] = d + top;  //offset for screen position
            }
            float a2 = rawYArray[0] - min;  //test for > 0
            if (a2 < 0) {
                a2 = 0f;
            }
            float c = a2/range;
            //test c vs. min/max
            if (c > 1) {
                correctedYArray[0] = top - 1;
            } else {
                float d = c * height;
                float e = d - height;   //Invert to screen c coordinates
                if (e < 0){
                    e = -e;
                }
                correctedYArray[0] = e + top;  //offset for screen position
            }
            float a3 = rawZArray[0] - min;  //test for > 0
            if (a3 < 0) {
                a3 = 0f;
            }
            float e = a3/range;
            //test e vs. min/max
            if (e > 1) {
                correctedZArray[0] = top - 1;
            } else {
                float f = e * height;
                float g = f - height;   //Invert to screen e coordinates
                if (g < 0){
                    g = -g;
                }
                correctedZArray[0] = g + top;  //offset for screen position
            }
        }

    }
}
