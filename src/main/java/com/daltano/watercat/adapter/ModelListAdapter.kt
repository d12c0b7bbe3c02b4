/*
 * Shows ListItem titles as single-line rows and, when a row is tapped, finishes the hosting
 * activity with a result built from that item. Callers fill it through setModels, and isPickMode
 * decides whether the result carries the title or the item's id.
 */
package com.daltano.watercat.adapter

import android.app.Activity
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.daltano.watercat.R
import com.daltano.watercat.item.ListItem

class ModelListAdapter<M : ListItem>(private val activity: Activity) : RecyclerView.Adapter<ModelListAdapter.LabelHolder>() {

  private var models: List<M> = ArrayList()
  /**
   * When true, a tap returns RESULT_OK with the title under the "label" extra; when false, the
   * item's id itself becomes the result code.
   */
  var isPickMode = false

  override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): LabelHolder {
    val view = LayoutInflater.from(parent.context).inflate(android.R.layout.simple_list_item_1, parent, false)
    view.setBackgroundResource(R.drawable.list_selector)
    view.isClickable = true
    return LabelHolder(view)
  }

  override fun onBindViewHolder(holder: LabelHolder, position: Int) {
    val model = models[position]
    holder.labelView.text = model.title
    holder.itemView.setOnClickListener {
      if (isPickMode) {
        activity.setResult(Activity.RESULT_OK, Intent().putExtra("label", model.title))
      } else {
        activity.setResult(model.id)
      }
      activity.finish()
    }
  }

  override fun getItemCount(): Int {
    return models.size
  }

  fun setModels(models: List<M>) {
    this.models = models
    notifyDataSetChanged()
  }

  class LabelHolder(view: View) : RecyclerView.ViewHolder(view) {
    val labelView: TextView = view.findViewById(android.R.id.text1)
  }
}
