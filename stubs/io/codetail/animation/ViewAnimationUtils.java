// Stand-in for CircularReveal 2's ViewAnimationUtils: hands on to the platform's circular reveal, with the layer type set while it runs.
package io.codetail.animation;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;

/**
 * Always uses the platform reveal (API 21+); layerType applies only while it runs, and only if it
 * differs.
 */
public final class ViewAnimationUtils {
    private ViewAnimationUtils() {
    }

    public static Animator createCircularReveal(View view, int centerX, int centerY, float startRadius, float endRadius, int layerType) {
        Animator reveal = android.view.ViewAnimationUtils.createCircularReveal(view, centerX, centerY, startRadius, endRadius);
        int previousLayerType = view.getLayerType();
        if (layerType != previousLayerType) {
            reveal.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationStart(Animator animation) {
                    view.setLayerType(layerType, null);
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    view.setLayerType(previousLayerType, null);
                }
            });
        }
        return reveal;
    }
}
