// Stand-in for MPAndroidChart 3.1's LineChart: a view drawing the lines, fills, axes and labels of its LineData with a Paint.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;

import java.util.List;
import java.util.Locale;

public class LineChart extends View {
    private final Description description = new Description();
    private final XAxis xAxis = new XAxis();
    private final YAxis axisLeft = new YAxis();
    private final YAxis axisRight = new YAxis();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path line = new Path();
    private final Path fill = new Path();
    private final float density = getResources().getDisplayMetrics().density;
    private LineData data;
    private float offsetLeft, offsetTop, offsetRight, offsetBottom;
    private float xMin, xMax, yMin, yMax;

    public LineChart(Context context) {
        super(context);
    }

    public LineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LineChart(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public Description getDescription() { return description; }
    public XAxis getXAxis() { return xAxis; }
    public YAxis getAxisLeft() { return axisLeft; }
    public YAxis getAxisRight() { return axisRight; }
    /**
     * Touch, drag and scale flags are ignored here and no gestures are handled, while
     * MPAndroidChart's LineChart uses them to switch touch highlighting, dragging and pinch zoom.
     */
    public void setTouchEnabled(boolean enabled) { }
    public void setDragEnabled(boolean enabled) { }
    public void setScaleEnabled(boolean enabled) { }

    public void setViewPortOffsets(float left, float top, float right, float bottom) {
        offsetLeft = left;
        offsetTop = top;
        offsetRight = right;
        offsetBottom = bottom;
        invalidate();
    }

    public LineData getData() {
        return data;
    }

    public void setData(LineData data) {
        this.data = data;
        notifyDataSetChanged();
        invalidate();
    }

    public void notifyDataSetChanged() {
        if (data == null) return;
        xMin = xAxis.isAxisMinCustom() ? xAxis.getAxisMinimum() : data.getXMin();
        xMax = Math.max(data.getXMax(), xMin);
        // The y range uses only the left axis's minimum and the exact data extremes;
        // MPAndroidChart ranges each y axis on its own and by default pads it by 10 percent of the
        // range above and below.
        yMin = axisLeft.isAxisMinCustom() ? axisLeft.getAxisMinimum() : data.getYMin();
        yMax = Math.max(data.getYMax(), yMin);
        if (xMax == xMin) xMax = xMin + 1;
        if (yMax == yMin) yMax = yMin + 1;
    }

    private float px(float x) {
        return offsetLeft + (x - xMin) / (xMax - xMin) * (getWidth() - offsetLeft - offsetRight);
    }

    private float py(float y) {
        return getHeight() - offsetBottom - (y - yMin) / (yMax - yMin) * (getHeight() - offsetTop - offsetBottom);
    }

    private static float[] labelValues(AxisBase axis, float min, float max) {
        int count = axis.getLabelCount();
        if (axis.isForceLabelsEnabled()) {
            float[] values = new float[count];
            for (int i = 0; i < count; i++) values[i] = min + i * (max - min) / (count - 1);
            return values;
        }
        double raw = (max - min) / (count - 1);
        double magnitude = Math.pow(10, Math.floor(Math.log10(raw)));
        double step = raw / magnitude > 5 ? 10 * magnitude : raw / magnitude > 2 ? 5 * magnitude : raw / magnitude > 1 ? 2 * magnitude : magnitude;
        if (axis.isGranularityEnabled()) step = Math.max(step, axis.getGranularity());
        double first = Math.ceil(min / step) * step;
        int n = (int) Math.floor((max - first) / step + 1e-6) + 1;
        float[] values = new float[Math.max(n, 0)];
        for (int i = 0; i < values.length; i++) values[i] = (float) (first + i * step);
        return values;
    }

    /**
     * No legend or description is drawn here, while MPAndroidChart draws both when enabled, as
     * they are by default.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        if (data == null) return;
        float left = offsetLeft, top = offsetTop, right = getWidth() - offsetRight, bottom = getHeight() - offsetBottom;
        paint.setTextSize(10 * density);
        paint.setStrokeWidth(density);
        drawYAxis(canvas, axisLeft, left, right, false);
        drawYAxis(canvas, axisRight, left, right, true);
        if (xAxis.isEnabled()) {
            boolean atTop = xAxis.getPosition() == XAxis.XAxisPosition.TOP || xAxis.getPosition() == XAxis.XAxisPosition.TOP_INSIDE;
            // BOTH_SIDED falls through to the last branch, so its labels go only below the chart,
            // while MPAndroidChart draws them both above and below.
            float labelY = xAxis.getPosition() == XAxis.XAxisPosition.TOP ? top - 2 * density
                    : xAxis.getPosition() == XAxis.XAxisPosition.TOP_INSIDE ? top + paint.getTextSize()
                    : xAxis.getPosition() == XAxis.XAxisPosition.BOTTOM_INSIDE ? bottom - 2 * density
                    : bottom + paint.getTextSize();
            for (float value : labelValues(xAxis, xMin, xMax)) {
                float x = px(value);
                if (xAxis.isDrawGridLinesEnabled()) drawLine(canvas, x, top, x, bottom);
                drawText(canvas, xAxis, xAxis.getValueFormatter().getFormattedValue(value), x, labelY, Paint.Align.CENTER);
            }
            if (xAxis.isDrawAxisLineEnabled()) drawLine(canvas, left, atTop ? top : bottom, right, atTop ? top : bottom);
        }
        for (int i = 0; i < data.getDataSetCount(); i++) drawDataSet(canvas, data.getDataSetByIndex(i), bottom);
    }

    private void drawYAxis(Canvas canvas, YAxis axis, float left, float right, boolean rightSide) {
        if (!axis.isEnabled()) return;
        boolean inside = axis.getLabelPosition() == YAxis.YAxisLabelPosition.INSIDE_CHART;
        float pad = 4 * density;
        float labelX = rightSide ? (inside ? right - pad : right + pad) : (inside ? left + pad : left - pad);
        Paint.Align align = rightSide == inside ? Paint.Align.RIGHT : Paint.Align.LEFT;
        for (float value : labelValues(axis, yMin, yMax)) {
            float y = py(value);
            if (axis.isDrawGridLinesEnabled()) drawLine(canvas, left, y, right, y);
            drawText(canvas, axis, axis.getValueFormatter().getFormattedValue(value), labelX, y - 2 * density, align);
        }
        if (axis.isDrawZeroLineEnabled() && yMin <= 0 && yMax >= 0) drawLine(canvas, left, py(0), right, py(0));
        if (axis.isDrawAxisLineEnabled()) drawLine(canvas, rightSide ? right : left, offsetTop, rightSide ? right : left, getHeight() - offsetBottom);
    }

    private void drawLine(Canvas canvas, float x1, float y1, float x2, float y2) {
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(Color.GRAY);
        canvas.drawLine(x1, y1, x2, y2, paint);
    }

    private void drawText(Canvas canvas, AxisBase axis, String text, float x, float y, Paint.Align align) {
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(axis.getTextColor());
        paint.setTypeface(axis.getTypeface());
        paint.setTextAlign(align);
        canvas.drawText(text, x, y, paint);
    }

    private void drawDataSet(Canvas canvas, LineDataSet set, float bottom) {
        List<Entry> entries = set.getValues();
        if (entries.isEmpty()) return;
        line.reset();
        float prevX = px(entries.get(0).getX()), prevY = py(entries.get(0).getY());
        line.moveTo(prevX, prevY);
        for (int i = 1; i < entries.size(); i++) {
            float x = px(entries.get(i).getX()), y = py(entries.get(i).getY());
            if (set.getMode() == LineDataSet.Mode.STEPPED) {
                line.lineTo(x, prevY);
                line.lineTo(x, y);
            } else if (set.getMode() == LineDataSet.Mode.LINEAR) {
                line.lineTo(x, y);
            } else {
                float mid = (prevX + x) / 2;
                line.cubicTo(mid, prevY, mid, y, x, y);
            }
            prevX = x;
            prevY = y;
        }
        if (set.isDrawFilledEnabled()) {
            fill.set(line);
            fill.lineTo(prevX, bottom);
            fill.lineTo(px(entries.get(0).getX()), bottom);
            fill.close();
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(set.getFillColor());
            paint.setAlpha(set.getFillAlpha());
            canvas.drawPath(fill, paint);
        }
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(set.getColor());
        canvas.drawPath(line, paint);
        paint.setStyle(Paint.Style.FILL);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(set.getValueTextSize() * density);
        for (Entry entry : entries) {
            float x = px(entry.getX()), y = py(entry.getY());
            if (set.isDrawCirclesEnabled()) canvas.drawCircle(x, y, 4 * density, paint);
            if (set.isDrawValuesEnabled()) canvas.drawText(String.format(Locale.getDefault(), "%.1f", entry.getY()), x, y - 5 * density, paint);
        }
    }
}
