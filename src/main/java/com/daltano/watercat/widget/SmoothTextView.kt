/*
 * Fades a text view in when its shown text changes. The overridden setText compares the old and
 * new text as plain strings. It starts the fade-in animation only when they differ.
 */
package com.daltano.watercat.widget

import android.content.Context
import android.util.AttributeSet
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.TextView
import androidx.appcompat.widget.AppCompatTextView
import com.daltano.watercat.R

/**
 * Custom [TextView] with smooth transition animation.
 */
class SmoothTextView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : AppCompatTextView(context, attrs, defStyleAttr) {

    // Still null while the parent constructor sets a layout's initial text.
    private val fadeIn: Animation? = AnimationUtils.loadAnimation(context, R.anim.fadein)

    override fun setText(text: CharSequence?, type: BufferType) {
        // Null becomes empty text, so clearing a view that shows text still counts as a change.
        val newText = text ?: ""
        val oldText = getText().toString()
        super.setText(newText, type)

        // Example: setting "5" over "5" starts no animation. A styled string with the same
        // characters also counts as unchanged.
        if (newText.toString() != oldText && fadeIn != null) {
            startAnimation(fadeIn)
        }
    }
}
