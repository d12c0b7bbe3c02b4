/*
 * Builds a multi-select filter drawer with two expandable groups: file types (group id 14,
 * sub-items 50 plus category) and labels (group id 13, items 100 and above). Saved slider state is
 * restored on construction, and after a post the stored file-type choice is reselected and the
 * navigator starts observing results. Clicks are mapped to their group by identifier range. Within
 * a group only one item may stay selected. The choice is then passed to the fragment tagged
 * "tag_master" and to the navigator's filter icon and per-drawer label state.
 */
package com.daltano.watercat.activity.navigator

import android.graphics.Typeface
import android.os.Bundle
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.appcompat.widget.Toolbar
import androidx.core.content.res.ResourcesCompat
import androidx.drawerlayout.widget.DrawerLayout
import com.daltano.materialpreference.PreferenceManager
import com.daltano.watercat.R
import com.daltano.watercat.activity.BaseActivity
import com.daltano.watercat.fragment.ItemActions
import com.daltano.watercat.preferences.FileCategory
import com.mikepenz.fastadapter.ISubItem
import com.mikepenz.materialdrawer.model.ExpandableDrawerItem
import com.mikepenz.materialdrawer.model.SecondaryDrawerItem
import com.mikepenz.materialdrawer.model.interfaces.IDrawerItem
import com.mikepenz.materialdrawer.model.interfaces.iconRes
import com.mikepenz.materialdrawer.model.interfaces.nameRes
import com.mikepenz.materialdrawer.model.interfaces.nameText
import com.mikepenz.materialdrawer.util.getDrawerItem
import com.mikepenz.materialdrawer.util.updateItem
import com.mikepenz.materialdrawer.widget.MaterialDrawerSliderView

open class DrawerController<A>(
  private val activity: A,
  drawerLayout: DrawerLayout,
  val filterSlider: MaterialDrawerSliderView,
  toolbar: Toolbar?,
  savedInstanceState: Bundle?
) where A: BaseActivity, A: NavigatorProvider {

  /**
   * May be null if the font cannot be loaded; it is applied to every drawer item built here.
   */
  val typeface: Typeface? = ResourcesCompat.getFont(activity, R.font.hind_vadodara_semibold)
  /**
   * Built only when a toolbar is given, otherwise null.
   */
  val drawerToggle = toolbar?.let { ActionBarDrawerToggle(activity, drawerLayout, it, R.string.open, R.string.close).also {
    it.isDrawerIndicatorEnabled = true
  } }

  init {
    filterSlider.apply {
      // Multi-select lets one item per group stay selected at once; the click listener keeps each
      // group down to a single selection.
      multiSelect = true
      itemAdapter.add(createFilterItems())
      savedInstanceKey = "filter"
      // Called after the items are added and the key is set, so the restored selection refers to
      // existing items under the "filter" key.
      setSavedInstance(savedInstanceState)
      setupDrawerClickListener()
      // Deferred to the view's message queue, so it runs after construction and state restore have
      // finished.
      post {
        restoreFileTypeSelection()
        activity.navigator.observeRealmResults()
      }
    }
  }

  private fun createFileTypeItems(): List<ISubItem<*>> {
    val allItem = SecondaryDrawerItem()
    allItem.nameRes = R.string.all
    // "All" stands for category 0, because clicks subtract 50 and restore adds 50, so a stored
    // filter of 0 selects it.
    allItem.identifier = 50L
    allItem.level = 2
    allItem.typeface = typeface
    val items = mutableListOf<ISubItem<*>>(allItem)

    for (fileCategory in FileCategory.getCategoryIds()) {
      val fileTypeItem = SecondaryDrawerItem()
      fileTypeItem.nameText = FileCategory.getCategoryLabel(activity, fileCategory)
      // For example, category 3 becomes 53; findDrawerItem only maps 50..69 to this group, so
      // category ids above 19 would not resolve on click.
      fileTypeItem.identifier = (fileCategory + 50).toLong()
      fileTypeItem.level = 2
      fileTypeItem.typeface = typeface
      items += fileTypeItem
    }

    return items
  }

  private fun createFilterItems(): List<ExpandableDrawerItem> = mutableListOf<ExpandableDrawerItem>().also {
    // The file type group is added first, which is why position 0 is collapsed and expanded in
    // restoreFileTypeSelection; the label group starts with no sub-items.
    it.add(createFilterItem(R.string.file_type, 14L, R.drawable.baseline_insert_drive_file_24).apply {
      withSubItems(*createFileTypeItems().toTypedArray())
    })
    it.add(createFilterItem(R.string.label, 13L, R.drawable.baseline_label_24))
  }

  fun createFilterItem(
    @StringRes title: Int,
    id: Long,
    @DrawableRes icon: Int
  ): ExpandableDrawerItem = ExpandableDrawerItem().apply {
    nameRes = title
    identifier = id
    isSelectable = false
    typeface = this@DrawerController.typeface
    // Passing 0 leaves the item without an icon.
    if (icon != 0) {
      iconRes = icon
      isIconTinted = true
    }
  }

  // file type items use identifiers 50..69, label items 100 and above
  private fun MaterialDrawerSliderView.findDrawerItem(id: Long) = when {
    id in 50..69 -> getDrawerItem(14L)
    id >= 100 -> getDrawerItem(13L)
    else -> null
  }

  private fun restoreFileTypeSelection() {
    PreferenceManager.getDefaultSharedPreferences(activity).also { pref ->
      filterSlider.expandableExtension.collapse(0)

      val fileTypeItem = filterSlider.getDrawerItem(14L) as ExpandableDrawerItem
      val navigator = activity.navigator
      // File type filtering is enabled only when the selected drawer is 0 or 1.
      fileTypeItem.isEnabled = navigator.getSelectedDrawer() == 1 || navigator.getSelectedDrawer() == 0

      // A stored filter of 4 gives id 54; the default 0 gives 50, "All".
      val selectedId = (pref.getInt("Task.fileTypeFilter", 0) + 50).toLong()
      // If no sub-item has that id, nothing is selected.
      fileTypeItem.subItems.firstOrNull { it.identifier == selectedId }?.isSelected = true

      filterSlider.updateItem(fileTypeItem)
      filterSlider.expandableExtension.expand(0)
    }
  }

  private fun MaterialDrawerSliderView.setupDrawerClickListener() {
    onDrawerItemClickListener = listener@{ _, item, _ ->
      val navigator = activity.navigator
      // Null when no fragment has that tag, or when it is not an ItemActions.
      val itemAction = activity.supportFragmentManager.findFragmentByTag("tag_master") as ItemActions?

      // drawer clicks are ignored while the list is in selection mode
      if (itemAction != null && itemAction.isSelectionMode) return@listener false

      val parentDrawerItem = filterSlider.findDrawerItem(item.identifier)

      // deselects the other selected sibling, or selects the clicked item if nothing else is selected
      fun isItemSingleSelectionMode(): Boolean {
        val group = parentDrawerItem?.subItems
        val selectedSibling = if (parentDrawerItem != null && group != null) {
          group.find { it.isSelected && it.identifier != item.identifier } as? IDrawerItem<*>
        } else null
        if (selectedSibling != null) {
          selectedSibling.isSelected = false
          filterSlider.updateItem(selectedSibling)
        } else if (!item.isSelected) {
          item.isSelected = true
          filterSlider.updateItem(item)
          return false
        }

        return true
      }

      when (parentDrawerItem?.identifier) {
        14L -> if (isItemSingleSelectionMode()) {
          val targetFragment = activity.supportFragmentManager.findFragmentByTag("tag_master") as? ItemActions
          // For example, 53 gives category 3 and the icon is shown; 50 gives 0 and the icon is
          // cleared.
          val fileCategory = (item.identifier - 50).toInt()
          targetFragment?.filterByFileType(fileCategory)
          navigator.updateFilterIcon(fileCategory != 0)
        }
        13L -> {
          val targetFragment =
            activity.supportFragmentManager.findFragmentByTag("tag_master") as? ItemActions
          val label = when (item.identifier) {
            // Id 100 means no label filter, so null is passed on.
            100L -> null
            else -> (item as SecondaryDrawerItem).name?.textString?.toString()
          }
          // The label is stored per drawer (1 task, 2 queue, 3 schedule); any other drawer stores
          // nothing.
          when (navigator.getSelectedDrawer()) {
            1 -> navigator.setCheckedLabelTask(label)
            2 -> navigator.setCheckedLabelQueue(label)
            3 -> navigator.setCheckedLabelSchedule(label)
          }
          if (isItemSingleSelectionMode()) {
            targetFragment?.filterByLabel(label)
            // The icon depends only on the task file-type filter in drawer 1; choosing a label
            // alone never turns it on.
            navigator.updateFilterIcon(navigator.getSelectedDrawer() == 1
                && PreferenceManager.getDefaultSharedPreferences(activity).getInt("Task.fileTypeFilter", 0) != 0)
          }
        }
      }

      // Every click that gets past the selection-mode check returns true, including clicks outside
      // both groups.
      true
    }
  }

  open fun saveState(outState: Bundle) {
    // Saved under the "filter" key set in init, so the next construction can restore it.
    filterSlider.saveInstanceState(outState)
  }
}
