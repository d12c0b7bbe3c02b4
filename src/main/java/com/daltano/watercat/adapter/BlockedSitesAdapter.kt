/*
 * Shows the provider's list of strings as editable rows. Typing writes back into that same list at
 * the row's position, and the delete button removes the entry. The adapter holds no copy, so the
 * provider's list is the only state, and every change to it must be paired with a notify call.
 */
package com.daltano.watercat.adapter

import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageButton
import android.widget.LinearLayout
import androidx.recyclerview.widget.RecyclerView

/**
 * Edits the provider's list in place: one row per site, typed into and removable.
 */
class BlockedSitesAdapter(private val provider: ItemsProvider) : RecyclerView.Adapter<BlockedSitesAdapter.ViewHolder>() {

    interface ItemsProvider {
        fun getItems(): ArrayList<String>
    }

    fun addItem(site: String) {
        provider.getItems().add(site)
        // The item was appended, so its position is the new size minus one.
        notifyItemInserted(provider.getItems().size - 1)
    }

    override fun getItemCount() = provider.getItems().size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val input = EditText(parent.context).apply {
            hint = "https://"
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_URI
        }
        val remove = ImageButton(parent.context).apply { setImageResource(android.R.drawable.ic_menu_delete) }
        val row = LinearLayout(parent.context).apply {
            layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            addView(input, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
            addView(remove)
        }
        return ViewHolder(row, input, remove)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // setText fires this holder's TextWatcher, which writes the same text back at this
        // position.
        holder.input.setText(provider.getItems()[position])
    }

    inner class ViewHolder(row: LinearLayout, val input: EditText, remove: ImageButton) : RecyclerView.ViewHolder(row), TextWatcher {

        init {
            // The watcher is attached once per holder and reads adapterPosition at call time, so
            // it follows the row as it is rebound.
            input.addTextChangedListener(this)
            remove.setOnClickListener {
                val position = adapterPosition
                // A holder that is being removed or waiting for layout reports NO_POSITION;
                // skipping it keeps the wrong entry from being removed.
                if (position != RecyclerView.NO_POSITION) {
                    provider.getItems().removeAt(position)
                    notifyItemRemoved(position)
                }
            }
        }

        override fun afterTextChanged(s: Editable) {
            if (adapterPosition != RecyclerView.NO_POSITION) provider.getItems()[adapterPosition] = s.toString()
        }

        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit

        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit
    }
}
