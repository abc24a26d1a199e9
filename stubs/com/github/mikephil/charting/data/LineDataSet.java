/*
 * Stand-in for MPAndroidChart's LineDataSet (not served on Maven Central): a labelled list of
 * entries drawn in one colour. Entries may be added from another thread while the chart draws.
 */
package com.github.mikephil.charting.data;

import android.graphics.Color;

import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import java.util.ArrayList;
import java.util.List;

public class LineDataSet implements ILineDataSet {
    private final List<Entry> entries;
    private final String label;
    private int color = Color.BLUE;
    private int valueTextColor = Color.BLACK;

    public LineDataSet(List<Entry> entries, String label) {
        this.entries = new ArrayList<>(entries);
        this.label = label;
    }

    @Override
    public synchronized boolean addEntry(Entry e) {
        return entries.add(e);
    }

    @Override
    public synchronized int getEntryCount() {
        return entries.size();
    }

    @Override
    public synchronized Entry getEntryForIndex(int index) {
        return entries.get(index);
    }

    @Override
    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public void setValueTextColor(int color) {
        valueTextColor = color;
    }
}
