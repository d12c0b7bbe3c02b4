// Stand-in for MPAndroidChart 3.1's LineData: the data sets of a line chart and their common range.
package com.github.mikephil.charting.data;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class LineData {
    private final List<LineDataSet> dataSets;
    private float xMin, xMax, yMin, yMax;

    public LineData(LineDataSet... dataSets) {
        this.dataSets = new ArrayList<>(Arrays.asList(dataSets));
        notifyDataChanged();
    }

    /**
     * An index outside the list throws IndexOutOfBoundsException here; the library's
     * getDataSetByIndex returns null instead.
     */
    public LineDataSet getDataSetByIndex(int index) {
        return dataSets.get(index);
    }

    public int getDataSetCount() {
        return dataSets.size();
    }

    public void setValueTextSize(float size) {
        for (LineDataSet set : dataSets) set.setValueTextSize(size);
    }

    public void setDrawValues(boolean enabled) {
        for (LineDataSet set : dataSets) set.setDrawValues(enabled);
    }

    public void notifyDataChanged() {
        xMin = yMin = Float.MAX_VALUE;
        xMax = yMax = -Float.MAX_VALUE;
        for (LineDataSet set : dataSets) {
            if (set.getValues().isEmpty()) continue;
            xMin = Math.min(xMin, set.getXMin());
            xMax = Math.max(xMax, set.getXMax());
            yMin = Math.min(yMin, set.getYMin());
            yMax = Math.max(yMax, set.getYMax());
        }
    }

    public float getXMin() { return xMin; }
    public float getXMax() { return xMax; }
    public float getYMin() { return yMin; }
    public float getYMax() { return yMax; }
}
