/*
 * Stand-in for MPAndroidChart's LineChart (not served on Maven Central): a View that draws each
 * line's entries in its colour over a window of at most the visible x range.
 */
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

public class LineChart extends View {
    private final XAxis xAxis = new XAxis();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private volatile LineData data;
    private volatile float visibleXRange = Float.MAX_VALUE;
    private volatile float lowestVisibleX = 0;

    public LineChart(Context context) {
        super(context);
        paint.setStrokeWidth(3f);
        paint.setStyle(Paint.Style.STROKE);
    }

    public XAxis getXAxis() {
        return xAxis;
    }

    public void setData(LineData data) {
        this.data = data;
        lowestVisibleX = 0;
    }

    public LineData getData() {
        return data;
    }

    /**
     * Entries are read live when drawing, so there is nothing to recompute.
     */
    public void notifyDataSetChanged() {
    }

    public void setVisibleXRangeMaximum(float range) {
        visibleXRange = range;
    }

    /**
     * Moves the window so it starts at x, as far as the data reaches.
     */
    public void moveViewToX(float x) {
        lowestVisibleX = Math.max(0, Math.min(x, highestX() - visibleXRange));
    }

    private float highestX() {
        float max = 0;
        LineData d = data;
        for (int i = 0; d != null && d.getDataSetByIndex(i) != null; i++) {
            ILineDataSet set = d.getDataSetByIndex(i);
            int n = set.getEntryCount();
            if (n > 0)
                max = Math.max(max, set.getEntryForIndex(n - 1).getX());
        }
        return max;
    }

    /**
     * Draws only plain line segments between the entries inside the window, with no axes, labels,
     * grid, legend or value text, unlike MPAndroidChart, whose renderers draw all of these.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawColor(Color.WHITE);
        LineData d = data;
        if (d == null || getWidth() == 0 || getHeight() == 0)
            return;
        float from = lowestVisibleX, to = Math.min(from + visibleXRange, highestX());
        // The y range is fitted to the entries inside the window only, whereas MPAndroidChart by
        // default scales its y axis to all the data.
        float minY = Float.MAX_VALUE, maxY = -Float.MAX_VALUE;
        for (int i = 0; d.getDataSetByIndex(i) != null; i++) {
            ILineDataSet set = d.getDataSetByIndex(i);
            for (int k = 0; k < set.getEntryCount(); k++) {
                Entry e = set.getEntryForIndex(k);
                if (e.getX() >= from && e.getX() <= to) {
                    minY = Math.min(minY, e.getY());
                    maxY = Math.max(maxY, e.getY());
                }
            }
        }
        if (minY > maxY)
            return;
        if (maxY - minY < 1e-3f) {
            minY -= 1;
            maxY += 1;
        }
        float sx = getWidth() / Math.max(to - from, 1f), sy = getHeight() / (maxY - minY);
        for (int i = 0; d.getDataSetByIndex(i) != null; i++) {
            ILineDataSet set = d.getDataSetByIndex(i);
            paint.setColor(set.getColor());
            Entry last = null;
            for (int k = 0; k < set.getEntryCount(); k++) {
                Entry e = set.getEntryForIndex(k);
                if (e.getX() < from || e.getX() > to)
                    continue;
                if (last != null)
                    canvas.drawLine((last.getX() - from) * sx, getHeight() - (last.getY() - minY) * sy,
                            (e.getX() - from) * sx, getHeight() - (e.getY() - minY) * sy, paint);
                last = e;
            }
        }
    }
}
