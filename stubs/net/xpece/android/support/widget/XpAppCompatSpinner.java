// Stand-in for xpece's XpAppCompatSpinner: an AppCompatSpinner (the platform spinner does the work).
package net.xpece.android.support.widget;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatSpinner;

public class XpAppCompatSpinner extends AppCompatSpinner {
    public XpAppCompatSpinner(Context context) {
        super(context);
    }

    public XpAppCompatSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public XpAppCompatSpinner(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
