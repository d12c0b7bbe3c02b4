// Stand-in for MPAndroidChart 3.1's LineDataSet: the points of one line and how it is drawn.
package com.github.mikephil.charting.data;

import android.graphics.Color;

import com.github.mikephil.charting.components.Legend;

import java.util.ArrayList;
import java.util.List;

public class LineDataSet {
    public enum Mode { LINEAR, STEPPED, CUBIC_BEZIER, HORIZONTAL_BEZIER }

    private List<Entry> entries;
    private Mode mode = Mode.LINEAR;
    private Legend.LegendForm form = Legend.LegendForm.DEFAULT;
    private boolean drawCircles = true;
    private boolean drawFilled;
    private boolean drawValues = true;
    private int color = Color.rgb(140, 234, 255);
    private int fillColor = Color.rgb(140, 234, 255);
    private int highLightColor = Color.rgb(255, 187, 115);
    private int fillAlpha = 85;
    private float valueTextSize = 17f;
    private float xMin, xMax, yMin, yMax;

    /**
     * The label is dropped in this stub; MPAndroidChart keeps it as the set's name, shown in the
     * legend.
     */
    public LineDataSet(List<Entry> yVals, String label) {
        setValues(yVals);
    }

    public List<Entry> getValues() {
        return entries;
    }

    public void setValues(List<Entry> entries) {
        this.entries = entries == null ? new ArrayList<>() : entries;
        xMin = yMin = Float.MAX_VALUE;
        xMax = yMax = -Float.MAX_VALUE;
        for (Entry entry : this.entries) {
            xMin = Math.min(xMin, entry.getX());
            xMax = Math.max(xMax, entry.getX());
            yMin = Math.min(yMin, entry.getY());
            yMax = Math.max(yMax, entry.getY());
        }
    }

    public float getXMin() { return xMin; }
    public float getXMax() { return xMax; }
    public float getYMin() { return yMin; }
    public float getYMax() { return yMax; }

    public void setMode(Mode mode) { this.mode = mode; }
    public Mode getMode() { return mode; }
    public void setForm(Legend.LegendForm form) { this.form = form; }
    public Legend.LegendForm getForm() { return form; }
    public void setDrawCircles(boolean enabled) { drawCircles = enabled; }
    public boolean isDrawCirclesEnabled() { return drawCircles; }
    public void setDrawFilled(boolean filled) { drawFilled = filled; }
    public boolean isDrawFilledEnabled() { return drawFilled; }
    public void setDrawValues(boolean enabled) { drawValues = enabled; }
    public boolean isDrawValuesEnabled() { return drawValues; }
    public void setColor(int color) { this.color = color; }
    public int getColor() { return color; }
    public void setFillColor(int color) { fillColor = color; }
    public int getFillColor() { return fillColor; }
    public void setHighLightColor(int color) { highLightColor = color; }
    public int getHighLightColor() { return highLightColor; }
    public void setFillAlpha(int alpha) { fillAlpha = alpha; }
    public int getFillAlpha() { return fillAlpha; }
    public void setValueTextSize(float size) { valueTextSize = size; }
    public float getValueTextSize() { return valueTextSize; }
}
