package com.daltano.watercat.widget

import android.view.View
import android.view.ViewGroup
import androidx.core.view.OnApplyWindowInsetsListener
import androidx.core.view.WindowInsetsCompat
import com.google.android.material.navigation.NavigationView

/**
 * Pads the side navigation below the status bar, as the container it sits in receives the insets.
 */
class InsetsListener(
    private val container: ViewGroup,
    private val navigationView: NavigationView
) : OnApplyWindowInsetsListener {

    override fun onApplyWindowInsets(v: View, insets: WindowInsetsCompat): WindowInsetsCompat {
        navigationView.setPadding(navigationView.paddingLeft, insets.systemWindowInsetTop,
                navigationView.paddingRight, insets.systemWindowInsetBottom)
        container.requestLayout()
        return insets
    }
}
