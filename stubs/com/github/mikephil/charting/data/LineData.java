/*
 * Stand-in for MPAndroidChart's LineData (not served on Maven Central): the lines of one chart.
 */
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class LineData {
    private final List<ILineDataSet> dataSets = new CopyOnWriteArrayList<>();

    public void addDataSet(ILineDataSet set) {
        dataSets.add(set);
    }

    /**
     * Null past the last set.
     */
    public ILineDataSet getDataSetByIndex(int index) {
        return index >= 0 && index < dataSets.size() ? dataSets.get(index) : null;
    }

    /**
     * The entries of all lines together.
     */
    public int getEntryCount() {
        int count = 0;
        for (ILineDataSet set : dataSets)
            count += set.getEntryCount();
        return count;
    }

    /**
     * Entries are read live, so there is nothing to recompute.
     */
    public void notifyDataChanged() {
    }
}
