// Stand-in for romandanylyk's PageIndicatorView: one dot per page, the selected one highlighted, following a ViewPager.
package com.rd;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

/**
 * Dots have a fixed 6dp radius, 8dp spacing and white colours, and page changes redraw without
 * animation; unlike the library, no piv_ XML attributes are read.
 */
public class PageIndicatorView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float radius = 6 * getResources().getDisplayMetrics().density;
    private final float spacing = 8 * getResources().getDisplayMetrics().density;
    private int count;
    private int selection;

    public PageIndicatorView(Context context) {
        super(context);
    }

    public PageIndicatorView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PageIndicatorView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setViewPager(ViewPager pager) {
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                selection = position;
                invalidate();
            }
        });
        if (pager.getAdapter() != null) {
            pager.getAdapter().registerDataSetObserver(new DataSetObserver() {
                @Override
                public void onChanged() {
                    count = pager.getAdapter().getCount();
                    requestLayout();
                }
            });
            count = pager.getAdapter().getCount();
        }
        selection = pager.getCurrentItem();
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = (int) Math.ceil(count * 2 * radius + Math.max(count - 1, 0) * spacing) + getPaddingLeft() + getPaddingRight();
        int height = (int) Math.ceil(2 * radius) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float y = getPaddingTop() + radius;
        for (int i = 0; i < count; i++) {
            paint.setColor(i == selection ? Color.WHITE : 0x33FFFFFF);
            canvas.drawCircle(getPaddingLeft() + radius + i * (2 * radius + spacing), y, radius, paint);
        }
    }
}
