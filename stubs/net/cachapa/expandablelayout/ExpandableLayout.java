// Stand-in for cachapa's ExpandableLayout: a frame that animates its height between collapsed (gone) and expanded.
package net.cachapa.expandablelayout;

import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.Interpolator;
import android.widget.FrameLayout;

import androidx.interpolator.view.animation.FastOutSlowInInterpolator;

/**
 * Scales its measured height by an animated expansion fraction. Unlike the library, it ignores the
 * el_expanded and el_duration attributes, always starting collapsed with 300 ms animations.
 */
public class ExpandableLayout extends FrameLayout {
    private Interpolator interpolator = new FastOutSlowInInterpolator();
    private ValueAnimator animator;
    private float expansion;

    public ExpandableLayout(Context context) {
        this(context, null);
    }

    public ExpandableLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setVisibility(GONE);
    }

    public void setInterpolator(Interpolator interpolator) {
        this.interpolator = interpolator;
    }

    public void expand() {
        animateTo(1f);
    }

    public void collapse() {
        animateTo(0f);
    }

    private void animateTo(float target) {
        if (animator != null) animator.cancel();
        animator = ValueAnimator.ofFloat(expansion, target);
        animator.setInterpolator(interpolator);
        animator.setDuration(300);
        animator.addUpdateListener(animation -> {
            expansion = (float) animation.getAnimatedValue();
            setVisibility(expansion == 0f ? GONE : VISIBLE);
            requestLayout();
        });
        animator.start();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        setMeasuredDimension(getMeasuredWidth(), Math.round(getMeasuredHeight() * expansion));
    }
}
