package com.daltano.watercat.settings

import android.app.Dialog
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.Toast

import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.customview.customView
import com.afollestad.materialdialogs.customview.getCustomView
import com.daltano.materialpreference.PreferenceManager
import com.daltano.watercat.R
import com.daltano.watercat.adapter.BlockedSitesAdapter
import com.daltano.watercat.util2.openWebsite
import com.daltano.watercat.util.ViewUtils
import com.daltano.watercat.util.startsWithAny
import com.evernote.android.state.State
import com.evernote.android.state.StateSaver

class DialogURLBlocker :
  DialogFragment(),
  BlockedSitesAdapter.ItemsProvider,
  Toolbar.OnMenuItemClickListener {

  /**
   * Saved in onSaveInstanceState and restored in onCreateDialog before the view is set up, so
   * unsaved edits survive recreation.
   */
  @State
  var blockedSites = ArrayList<String>()

  private var adapter: BlockedSitesAdapter? = null

  private var dialog: MaterialDialog? = null

  private fun setupRecyclerView(view: View) {
    view.findViewById<RecyclerView>(R.id.recyclerView).layoutManager = LinearLayoutManager(context)
    view.findViewById<RecyclerView>(R.id.recyclerView).addItemDecoration(DividerItemDecoration(context!!, DividerItemDecoration.VERTICAL))

    // Loads from preferences only when the list is empty, so a restored list is neither replaced
    // nor duplicated.
    if (blockedSites.isEmpty()) {
      val stringSet = PreferenceManager.getDefaultSharedPreferences(context!!).getStringSet("blockedSites", emptySet())
      blockedSites.addAll(stringSet ?: emptySet())
      blockedSites.sort()
    }

    adapter = BlockedSitesAdapter(this)
    view.findViewById<RecyclerView>(R.id.recyclerView).adapter = adapter

    // With nothing stored, one blank row is added so there is a field to type into.
    if (blockedSites.isEmpty()) adapter!!.addItem("")
  }

  override fun getItems() = blockedSites

  override fun onSaveInstanceState(outState: Bundle) {
    StateSaver.saveInstanceState(this, outState)
    super.onSaveInstanceState(outState)
  }

  override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
    StateSaver.restoreInstanceState(this, savedInstanceState)

    val md = MaterialDialog(context!!)
    // Each button must dismiss explicitly, which lets the positive button keep the dialog open on
    // bad input.
    md.noAutoDismiss()
    md.negativeButton(android.R.string.cancel) { it.dismiss() }
    md.neutralButton(R.string.baru) { adapter!!.addItem("") }
    md.positiveButton { materialDialog ->
      var isValidUrls = true
      var invalidUrl = ""

      // Every entry is checked with no early exit, so invalidUrl ends up as the last failing
      // entry.
      blockedSites.forEach {
        if (!it.startsWithAny("http://", "https://")) {
          isValidUrls = false
          invalidUrl = it
        }
      }

      if (isValidUrls) {
        // Saved as a set, so duplicates collapse and order is lost; setupRecyclerView sorts again
        // on the next load.
        PreferenceManager.getDefaultSharedPreferences(context!!).edit().putStringSet("blockedSites", HashSet(blockedSites)).apply()
        materialDialog.dismiss()
      } else {
        Toast.makeText(context, "Invalid URL format: $invalidUrl", Toast.LENGTH_SHORT).show()
      }
    }
    md.customView(
      view = ViewUtils.createToolbarLayoutWithMenu(context!!, R.layout.recycler_view, R.string.blocked_sites, R.menu.base_help, this),
      noVerticalPadding = true
    )

    dialog = md
    // Must follow customView, because the RecyclerView is looked up inside that view.
    setupRecyclerView(md.getCustomView())
    return md
  }

  override fun onMenuItemClick(item: MenuItem): Boolean {
    context?.openWebsite("https://help.example/URL-Blocker")
    return true
  }

  /**
   * Any dialog already under the same tag is dismissed and removed first, then a fresh instance is
   * shown.
   */
  fun show(activity: FragmentActivity) {
    val prev = activity.supportFragmentManager.findFragmentByTag("dlg_blocked_sites")
    if (prev is DialogFragment) {
      prev.dismissAllowingStateLoss()
      val ft = activity.supportFragmentManager.beginTransaction()
      ft.remove(prev)
      ft.commit()
    }
    val dlg = DialogURLBlocker()
    dlg.arguments = Bundle()
    dlg.show(activity.supportFragmentManager, "dlg_blocked_sites")
  }

  override fun onDestroyView() {
    super.onDestroyView()
  }
}
