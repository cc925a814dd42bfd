/*
 * Contract for an EMF gauge drawn onto a Canvas: callers set texts, colours, range visibility and
 * readings, then call draw; both implementations treat getX and getY as the centre.
 */
package com.pelveria.emffree.gauges;

import android.graphics.Canvas;

public interface Gauge {

    void draw(Canvas canvas);

    void setColors(int emfColor, int minRangeColor, int maxRangeColor);

    void setEMFText(String text);

    void setRangeMinText(String text);

    void setRangeMaxText(String text);

    void setRangeVisibility(boolean visible);

    void setEMFReading(double emf, double xAxis, double yAxis, double zAxis, int min, int max);

    float getX();

    float getY();

    float getWidth();

    float getHeight();

}
