/*
 * Lists task search results as a title plus a summary. Tapping a row passes that task's id back
 * through the host activity's result code and finishes the activity. The list is replaced only
 * through setModels.
 */
package com.daltano.watercat.adapter

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.daltano.watercat.R
import com.daltano.watercat.item.TaskItem

class SearchResultAdapter(private val activity: Activity) : RecyclerView.Adapter<SearchResultAdapter.SearchResultViewHolder>() {

    private var models: List<TaskItem> = mutableListOf()

    override fun getItemCount(): Int = models.size

    override fun onBindViewHolder(holder: SearchResultViewHolder, position: Int) {
        val item = models[position]
        holder.titleView.text = item.title
        // The summary line is the size text and the task name, separated by an em dash.
        holder.summaryView.text = "${item.sizeText} — ${item.name}"
        holder.itemView.setOnClickListener {
            // The task id is used as the result code itself; no data Intent is attached.
            activity.setResult(item.id)
            activity.finish()
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SearchResultViewHolder {
        return SearchResultViewHolder(
            LayoutInflater.from(parent.context).inflate(R.layout.model_basic_search, parent, false)
        )
    }

    fun setModels(models: List<TaskItem>) {
        // Replaces the whole list and redraws every row, with no diffing.
        this.models = models
        notifyDataSetChanged()
    }

    class SearchResultViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val titleView: TextView = view.findViewById(R.id.title)
        val summaryView: TextView = view.findViewById(R.id.summary)
    }
}
