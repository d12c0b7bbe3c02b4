// Stand-in for material-rangebar's RangeBar: a bar of ticks (mrb_tickStart/End/Interval, default 0..5 by 1) with a left and a right pin moved by touch.
package com.appyvet.materialrangebar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class RangeBar extends View {
    public interface OnRangeBarChangeListener {
        void onRangeChangeListener(RangeBar rangeBar, int leftPinIndex, int rightPinIndex, String leftPinValue, String rightPinValue);

        void onTouchStarted(RangeBar rangeBar);

        void onTouchEnded(RangeBar rangeBar);
    }

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float density = getResources().getDisplayMetrics().density;
    private float tickStart = 0f, tickEnd = 5f, tickInterval = 1f;
    private int leftIndex, rightIndex;
    private boolean movingLeft;
    private IRangeBarFormatter formatter;
    private OnRangeBarChangeListener listener;

    public RangeBar(Context context) {
        this(context, null);
    }

    /**
     * Reads only mrb_tickStart, mrb_tickEnd and mrb_tickInterval, matched by attribute name alone;
     * the library's other attributes, such as mrb_rangeBar for a single-pin bar or its colours,
     * are ignored here, so this bar always has two pins.
     */
    public RangeBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        for (int i = 0; attrs != null && i < attrs.getAttributeCount(); i++) {
            String name = attrs.getAttributeName(i);
            if (name.equals("mrb_tickStart")) tickStart = attrs.getAttributeFloatValue(i, tickStart);
            else if (name.equals("mrb_tickEnd")) tickEnd = attrs.getAttributeFloatValue(i, tickEnd);
            else if (name.equals("mrb_tickInterval")) tickInterval = attrs.getAttributeFloatValue(i, tickInterval);
        }
        rightIndex = tickCount() - 1;
    }

    private int tickCount() {
        return (int) ((tickEnd - tickStart) / tickInterval) + 1;
    }

    public int getLeftIndex() {
        return leftIndex;
    }

    public int getRightIndex() {
        return rightIndex;
    }

    public void setFormatter(IRangeBarFormatter formatter) {
        this.formatter = formatter;
        invalidate();
    }

    public void setOnRangeBarChangeListener(OnRangeBarChangeListener listener) {
        this.listener = listener;
    }

    public void setRangePinsByValue(float leftPinValue, float rightPinValue) {
        if (leftPinValue > rightPinValue || leftPinValue < tickStart || rightPinValue > tickEnd)
            throw new IllegalArgumentException("Pin values are out of bounds: " + leftPinValue + ", " + rightPinValue);
        setPins(Math.round((leftPinValue - tickStart) / tickInterval), Math.round((rightPinValue - tickStart) / tickInterval));
    }

    private void setPins(int left, int right) {
        leftIndex = left;
        rightIndex = right;
        invalidate();
        if (listener != null) listener.onRangeChangeListener(this, left, right, pinValue(left), pinValue(right));
    }

    private String pinValue(int index) {
        float value = index == tickCount() - 1 ? tickEnd : tickStart + index * tickInterval;
        return value == Math.ceil(value) ? String.valueOf((int) value) : String.valueOf(value);
    }

    private float barLeft() {
        return getPaddingLeft() + 16 * density;
    }

    private float tickX(int index) {
        float width = getWidth() - getPaddingRight() - 16 * density - barLeft();
        return barLeft() + (tickCount() > 1 ? width * index / (tickCount() - 1) : 0);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) return false;
        float width = tickX(tickCount() - 1) - barLeft();
        int index = width <= 0 ? 0 : Math.max(0, Math.min(tickCount() - 1, Math.round((event.getX() - barLeft()) / width * (tickCount() - 1))));
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                movingLeft = Math.abs(event.getX() - tickX(leftIndex)) < Math.abs(event.getX() - tickX(rightIndex));
                if (listener != null) listener.onTouchStarted(this);
                return true;
            case MotionEvent.ACTION_MOVE:
                if (movingLeft && index != leftIndex && index <= rightIndex) setPins(index, rightIndex);
                else if (!movingLeft && index != rightIndex && index >= leftIndex) setPins(leftIndex, index);
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (listener != null) listener.onTouchEnded(this);
                return true;
            default:
                return false;
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int height = (int) (48 * density) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float y = getPaddingTop() + 32 * density;
        paint.setStrokeWidth(2 * density);
        paint.setColor(Color.LTGRAY);
        canvas.drawLine(barLeft(), y, tickX(tickCount() - 1), y, paint);
        paint.setColor(0xFF33B5E5);
        canvas.drawLine(tickX(leftIndex), y, tickX(rightIndex), y, paint);
        paint.setTextSize(12 * density);
        paint.setTextAlign(Paint.Align.CENTER);
        for (int index : new int[]{leftIndex, rightIndex}) {
            canvas.drawCircle(tickX(index), y, 8 * density, paint);
            String text = formatter != null ? formatter.format(pinValue(index)) : pinValue(index);
            canvas.drawText(text, tickX(index), y - 14 * density, paint);
        }
    }
}
