// Stand-in for MPAndroidChart 3.1's AxisBase: label count and granularity, grid and axis lines, minimum and label formatter of an axis.
package com.github.mikephil.charting.components;

import com.github.mikephil.charting.formatter.ValueFormatter;

public abstract class AxisBase extends ComponentBase {
    private int labelCount = 6;
    private boolean forceLabels;
    private boolean drawGridLines = true;
    private boolean drawAxisLine = true;
    private boolean customAxisMin;
    private float axisMinimum;
    private boolean granularityEnabled;
    private float granularity = 1f;
    private ValueFormatter valueFormatter;

    public void setLabelCount(int count, boolean force) {
        labelCount = Math.max(2, Math.min(25, count));
        forceLabels = force;
    }

    public int getLabelCount() {
        return labelCount;
    }

    public boolean isForceLabelsEnabled() {
        return forceLabels;
    }

    public void setDrawGridLines(boolean enabled) {
        drawGridLines = enabled;
    }

    public boolean isDrawGridLinesEnabled() {
        return drawGridLines;
    }

    public void setDrawAxisLine(boolean enabled) {
        drawAxisLine = enabled;
    }

    public boolean isDrawAxisLineEnabled() {
        return drawAxisLine;
    }

    public void setAxisMinimum(float min) {
        customAxisMin = true;
        axisMinimum = min;
    }

    public boolean isAxisMinCustom() {
        return customAxisMin;
    }

    public float getAxisMinimum() {
        return axisMinimum;
    }

    public void setGranularity(float granularity) {
        this.granularity = granularity;
        granularityEnabled = true;
    }

    public float getGranularity() {
        return granularity;
    }

    public boolean isGranularityEnabled() {
        return granularityEnabled;
    }

    public void setValueFormatter(ValueFormatter formatter) {
        valueFormatter = formatter;
    }

    public ValueFormatter getValueFormatter() {
        // A missing formatter becomes one printing String.valueOf, so 5 shows as "5.0";
        // MPAndroidChart instead uses a default axis formatter with as many decimals as the label
        // step needs.
        if (valueFormatter == null) valueFormatter = new ValueFormatter() { };
        return valueFormatter;
    }
}
