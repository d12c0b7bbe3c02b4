/*
 * Adds an image indicator to a describable navigation drawer item. The item inflates its own
 * layout and binds the base item's views through the inherited helpers. It then places
 * indicatorDrawable into the view holder's image view.
 */
package com.daltano.watercat.widget

import android.graphics.drawable.Drawable
import android.view.View
import android.widget.ImageView
import com.daltano.watercat.R
import com.mikepenz.materialdrawer.model.BaseDescribeableDrawerItem
import com.mikepenz.materialdrawer.model.BaseViewHolder

class IndicatorDrawerItem : BaseDescribeableDrawerItem<IndicatorDrawerItem, IndicatorDrawerItem.ViewHolder>() {

    /**
     * The drawable is read only at bind time, so a change shows after the item is bound again;
     * null clears the image.
     */
    var indicatorDrawable: Drawable? = null

    override val layoutRes: Int get() = R.layout.material_drawer_item_indicator_primary

    override fun bindView(holder: ViewHolder, payloads: List<Any>) {
        super.bindView(holder, payloads)

        // let the base item bind its shared view parts
        bindViewHelper(holder)

        holder.indicator.setImageDrawable(indicatorDrawable)

        // hand this item and its bound view to the base item
        onPostBindView(this, holder.itemView)
    }

    /**
     * This id identifies the item's view type to the adapter, apart from other drawer items.
     */
    override val type: Int
        get() = R.id.material_drawer_item_indicator

    override fun getViewHolder(v: View): ViewHolder {
        return ViewHolder(v)
    }

    class ViewHolder(view: View) : BaseViewHolder(view) {
        /**
         * The !! fails at holder creation if the layout lacks the indicator view.
         */
        val indicator = view.findViewById<ImageView>(R.id.material_drawer_indicator)!!
    }
}
