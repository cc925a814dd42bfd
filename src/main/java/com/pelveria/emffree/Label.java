/*
 * Holds a string, a position and a paint, and draws that string at its x and y onto a canvas.
 */
package com.pelveria.emffree;

import android.graphics.Canvas;
import android.graphics.Paint;

public class Label {
    public float x, y;
    public String text;
    public Paint paint;

    public Label(Paint p) {
        paint = p;
    }
    public void draw(Canvas canvas) {
        canvas.drawText(text, x, y, paint);
    }
}
