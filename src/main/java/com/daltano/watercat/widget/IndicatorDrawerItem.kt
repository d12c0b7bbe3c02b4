package com.daltano.watercat.widget

import android.graphics.drawable.Drawable
import android.view.View
import android.widget.ImageView
import com.daltano.watercat.R
import f.e.b.l.c
import f.e.b.l.e_2

class IndicatorDrawerItem : c<IndicatorDrawerItem, IndicatorDrawerItem.ViewHolder>() {

    /**
     * Read only during binding, so a change shows on the next bind.
     */
    var indicatorDrawable: Drawable? = null

    override fun d(): Int = R.layout.material_drawer_item_indicator_primary

    override fun a(holder: ViewHolder, payloads: List<Any?>) {
        super.a(holder, payloads)

        // let the base item bind its shared view parts
        a(holder)

        // A null drawable clears the image, so a reused holder keeps no old indicator.
        holder.indicator.setImageDrawable(indicatorDrawable)

        // hand this item and its bound view to the base item
        a(this, holder.itemView)
    }

    override fun getType(): Int {
        return R.id.material_drawer_item_indicator
    }

    override fun a(v: View): ViewHolder {
        return ViewHolder(v)
    }

    class ViewHolder(view: View) : e_2(view) {
        /**
         * The layout must contain material_drawer_indicator, or creating the holder throws.
         */
        val indicator = view.findViewById<ImageView>(R.id.material_drawer_indicator)!!
    }
}
