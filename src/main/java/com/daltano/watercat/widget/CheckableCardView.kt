/*
 * Shows a check indicator on a material card while the card is activated. The indicator layout is
 * inflated into the card at construction. Each setActivated call updates the card's own state
 * first, then matches the indicator's visibility.
 */
package com.daltano.watercat.widget

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import com.daltano.watercat.R
import com.daltano.watercat.util2.visible
import com.google.android.material.card.MaterialCardView

/**
 * Custom [MaterialCardView] that shows its check indicator while it is activated
 */
class CheckableCardView(context: Context, attrs: AttributeSet) : MaterialCardView(context, attrs) {

    /**
     * Inflating with attachToRoot returns the card itself, so findViewById searches the card for
     * the indicator.
     */
    private val indicator: View =
        LayoutInflater.from(context).inflate(R.layout.card_checked_indicator, this, true).findViewById(R.id.checkIndicator)

    override fun setActivated(activated: Boolean) {
        super.setActivated(activated)
        indicator.visible = activated
    }
}
