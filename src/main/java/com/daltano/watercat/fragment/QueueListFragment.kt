/*
 * Shows the download queues stored in Realm and lets the user open, select and act on them.
 * buildQueueQuery turns the private-box flag, label, status filter and sort type into a query.
 * onViewCreated runs that query asynchronously and uses a one-shot listener to build the
 * QueueAdapter from the first loaded result. After that it registers the fragment itself, so
 * onChange refreshes the rows on later changes, and reloadQueues swaps in a fresh result set when
 * a filter or the sort changes. Taps and long presses reach onSingleTapUp and onLongPress through
 * a gesture detector, and a long press starts an action mode whose menu acts on the adapter's
 * selected ids.
 */
package com.daltano.watercat.fragment

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Checkable
import android.widget.Toast
import androidx.appcompat.view.ActionMode
import androidx.core.view.GestureDetectorCompat
import androidx.documentfile.provider.DocumentFile
import androidx.recyclerview.widget.RecyclerView
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.list.listItemsMultiChoice
import com.daltano.materialpreference.PreferenceManager
import com.daltano.watercat.App
import com.daltano.watercat.R
import com.daltano.watercat.activity.ActivityQueueDetail
import com.daltano.watercat.activity.BaseActivity
import com.daltano.watercat.activity.MainActivity
import com.daltano.watercat.activity.navigator.BaseActivityNavigator
import com.daltano.watercat.adapter.FlingGestureListener
import com.daltano.watercat.adapter.NativeAdViewHolder
import com.daltano.watercat.adapter.QueueAdapter
import com.daltano.watercat.adapter.TouchListener
import com.daltano.watercat.core.report.exceptions.StoragePermissionDenialException
import com.daltano.watercat.download.QueueManager
import com.daltano.watercat.extension.removeChangeListenerSafely
import com.daltano.watercat.util2.exists
import com.daltano.watercat.util2.isAlive
import com.daltano.watercat.util2.noData
import com.daltano.watercat.util2.visible
import com.daltano.watercat.item.QueueItem
import com.daltano.watercat.model.PurchaseHistory
import com.daltano.watercat.model.Queue
import com.daltano.watercat.preferences.IntPrefs
import com.daltano.watercat.service.DownloadService
import com.daltano.watercat.util.DocumentFileUtils
import com.daltano.watercat.util.NetworkUtils
import com.daltano.watercat.util.ViewUtils
import com.daltano.watercat.widget.CheckableLinearLayout
import com.google.firebase.auth.FirebaseAuth
import com.hannesdorfmann.fragmentargs.annotation.Arg
import io.realm.Realm
import io.realm.RealmChangeListener
import io.realm.RealmQuery
import io.realm.RealmResults
import io.realm.Sort
import java.util.ArrayList
import java.util.HashSet
import kotlinx.android.synthetic.main.content_recycler_view.*
import org.greenrobot.eventbus.EventBus
import org.koin.android.ext.android.inject

class QueueListFragment : ArgsFragment(),
  RealmChangeListener<RealmResults<Queue>>,
  FlingGestureListener,
  TouchListener,
  ActionModeCallback,
  QueueActions,
  Refreshable {
  /**
   * Null until the first asynchronous load finishes, so most entry points check it or rely on it
   * having been built.
   */
  private var adapter: QueueAdapter? = null
  /**
   * Non-null exactly while multi-selection is active; isSelectionMode and onSingleTapUp both
   * branch on it.
   */
  private var actionMode: ActionMode? = null
  @Arg private var privateBoxMode = false
  @Arg(required = false) private var labelFilter: String? = null
  @Arg(required = false) private var statusFilter = 0
  private val firebaseAuth: FirebaseAuth by inject()
  private lateinit var realm: Realm
  /**
   * Any value other than 1, 2 or 3 falls into the else branch of buildQueueQuery, so the default 4
   * sorts by dateAdded ascending.
   */
  @Arg(required = false) private var sortType = 4

  private lateinit var detectorCompat: GestureDetectorCompat
  private var queues: RealmResults<Queue>? = null

  /**
   * Fields are read when this is called, so changes made through the silent setters only show up
   * once the next query is built.
   */
  private fun buildQueueQuery(): RealmQuery<Queue> {
    val query = realm.where(Queue::class.java)
    // Private-box mode lists only groupLevel 4, and the normal list lists groupLevel 0 or 2;
    // moveQueuesToPrivateBox switches queues between 4 and 0.
    if (privateBoxMode) {
      query.equalTo("groupLevel", 4)
    } else {
      query.`in`("groupLevel", arrayOf(0, 2))
    }
    labelFilter?.also { query.equalTo("label", it) }
    // Filter numbers do not equal state values: filter 2 matches state 0 and filter 3 matches
    // state 2, while 0 or any other value adds no state condition.
    when (statusFilter) {
      1 -> query.equalTo("state", 1)
      2 -> query.equalTo("state", 0)
      3 -> query.equalTo("state", 2)
    }

    when (sortType) {
      1 -> query.sort("name")
      2 -> query.sort("name", Sort.DESCENDING)
      3 -> query.sort("dateAdded", Sort.DESCENDING)
      else -> query.sort("dateAdded")
    }
    return query
  }

  private fun reloadQueues() {
    // The old result set is detached first so only the newest query can drive onChange.
    queues?.removeChangeListener(this)
    // onChange does nothing until the first load has built the adapter.
    queues = buildQueueQuery().findAllAsync().also { it.addChangeListener(this) }
  }

  override fun onCreateView(
    inflater: LayoutInflater,
    container: ViewGroup?,
    savedInstanceState: Bundle?
  ): View? = inflater.inflate(R.layout.content_recycler_view, container, false)

  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    super.onViewCreated(view, savedInstanceState)
    realm = Realm.getDefaultInstance()

    // Saved preferences replace the argument values only on a fresh creation of the fragment
    // tagged "tag_master"; other instances and restored ones keep their arguments.
    if (savedInstanceState == null && tag == "tag_master") {
      val settings = PreferenceManager.getDefaultSharedPreferences(context!!)
      sortType = settings.getInt("Queue.sortType", 4)
      statusFilter = settings.getInt("Queue.statusFilter", 0)
    }
    ViewUtils.setupRecyclerView(recyclerView, this)

    detectorCompat = GestureDetectorCompat(context, this)
    queues = buildQueueQuery().findAllAsync()
    // One-shot listener: it waits for the async query to load, builds the adapter once, restores
    // any saved selection, and then hands later updates to the fragment's own onChange.
    queues?.addChangeListener(object : RealmChangeListener<RealmResults<Queue>> {
      override fun onChange(t: RealmResults<Queue>) {
        // Async results fire before they are loaded or after the Realm closes; both cases are
        // ignored so the listener stays attached for the real load.
        if (!t.isLoaded() || !t.isValid()) return

        t.removeChangeListener(this)
        val activity = this@QueueListFragment.activity ?: return
        // tvEmpty is a synthetic view reference; null means the view was already torn down before
        // the load finished.
        if (!activity.isAlive() || tvEmpty == null) return

        val queueItems = ArrayList<QueueItem>(t.size)
        for (queue in t) queueItems.add(QueueItem(queue))

        tvEmpty.visible = queueItems.isEmpty()
        // Ads stay visible unless the signed-in user owns a verified ad-free purchase
        val adsAllowed =
          if (firebaseAuth.currentUser != null) {
            realm
              .where(PurchaseHistory::class.java)
              .equalTo("purchase.sku", "ad_free")
              .equalTo("verified", true)
              .noData()
          } else {
            true
          }

        // The promotional row needs all four conditions, for example a signed-out user in
        // MainActivity with a cached private-box login, on the "tag_master" instance.
        val showFullVersionAd =
          adsAllowed &&
            activity is MainActivity &&
            activity.isPrivateBoxLoginCached() &&
            "tag_master" == tag

        adapter = QueueAdapter(queueItems, recyclerView, showFullVersionAd).apply {
          // selectedId holds a queue id, not an adapter position, and -1 means none.
          selectedId = savedInstanceState?.getInt("checkedId") ?: -1
        }

        recyclerView.adapter = adapter
        if (savedInstanceState != null) {
          val checkedItems = savedInstanceState.getIntegerArrayList("selectedItems")

          // The action mode must exist before the saved keys are toggled, because the restored
          // count goes into its title.
          if (savedInstanceState.getBoolean("isActionMode")) {
            actionMode = (activity as BaseActivity).startSupportActionMode(this@QueueListFragment)
          }
          if (actionMode != null) {
            if (checkedItems == null) {
              actionMode!!.title = getString(R.string.selected_count, 0)
            } else {
              actionMode!!.title = getString(R.string.selected_count, checkedItems.size)
              for (k in checkedItems) adapter!!.toggleSelection(k)
            }
          }
          if (adapter!!.selectedId != -1) {
            // Posted so that the scroll runs after the RecyclerView has laid out the new adapter.
            recyclerView.post {
              recyclerView.scrollToPosition(
                adapter!!.getPositionForId(adapter!!.selectedId)
              )
            }
          }
        }
        // queues is read here rather than t, so the fragment attaches to whatever result set the
        // field holds when the first load completes.
        queues?.addChangeListener(this@QueueListFragment)
      }
    })
  }

  override fun onChange(queues: RealmResults<Queue>) {
    // A reload can come before the first load has built the adapter.
    if (adapter == null) return
    tvEmpty.visible = queues.isEmpty()
    val queueItems = ArrayList<QueueItem>(queues.size)
    // Existing QueueItem objects are reused by queue id and rebound, so item objects survive
    // refreshes; only new queues get a new item.
    for (queue in queues) {
      var item = adapter!!.getItemById(queue.queueId)
      if (item == null) {
        item = QueueItem(queue)
      } else {
        item.bindQueue(queue)
      }
      queueItems.add(item)
    }
    adapter!!.clearItems()
    // With nothing to add, the cleared adapter is told to redraw everything so the old rows
    // disappear.
    if (queueItems.isEmpty()) {
      adapter!!.notifyDataSetChanged()
    } else {
      adapter!!.addItems(queueItems)
    }
  }

  override fun refresh() {
    // Redraws only adapter position 0, which is the header row when the adapter has one.
    adapter?.notifyItemChanged(0)
  }

  /**
   * Collects document files of the tasks with state 8 in every selected queue that has tasks,
   * skipping tasks whose file cannot be resolved, and shares them together.
   */
  private fun shareQueues() {
    if (adapter!!.selectedCount > 0) {
      val q = realm.where(Queue::class.java)
      q.`in`("id", adapter!!.selectedIds.toTypedArray())
      q.isNotEmpty("tasks")
      val files = ArrayList<DocumentFile>()
      for (queue in q.findAll()) {
        val tasks =
          queue.tasks.where().equalTo("state", 8).findAll()
        for (task in tasks) {
          val docFile = task.getDocumentFile(context!!)
          if (docFile != null) files.add(docFile)
        }
      }
      DocumentFileUtils.shareFiles(context!!, files)
    }
  }

  private fun confirmMoveToPrivateBox(privateBox: Boolean) {
    if (adapter?.selectedCount == 0) return

    // Moving out of the private box asks for confirmation first; moving in goes straight to the
    // limit checks.
    if (!privateBox) {
      MaterialDialog(context!!).show {
        message(
          text =
            resources.getQuantityString(
              R.plurals.move_out_private_queue_warnings, adapter!!.selectedCount
            )
        )
        negativeButton(android.R.string.cancel)
        positiveButton(R.string.move) { moveQueuesToPrivateBox(false) }
      }
    } else {
      moveQueuesToPrivateBox(true)
    }
  }

  private fun moveQueuesToPrivateBox(privateBox: Boolean) {
    // With a subscription this stays at the selection size, so the countdown in the transaction
    // never blocks a move.
    var maxQueuePrivateBox = adapter!!.selectedCount
    var hasPrivateBoxSubscription = false
    if (privateBox) {
      hasPrivateBoxSubscription = if (firebaseAuth.currentUser != null) {
        val q = realm.where(PurchaseHistory::class.java)
        q.equalTo("purchase.sku", "private_box")
        q.equalTo("verified", true)
        q.exists()
      } else {
        false
      }
      if (!hasPrivateBoxSubscription) {
        // Free users may keep at most 2 queues in the private box
        maxQueuePrivateBox = 2 - realm.where(Queue::class.java)
          .equalTo("groupLevel", 4)
          .count()
          .toInt()
        if (maxQueuePrivateBox < 1) {
          Toast.makeText(
            context, getString(R.string.private_box_reached_max_free, 2),
            Toast.LENGTH_SHORT
          ).show()
          return
        }
      }
    }
    val finalHasPrivateBoxSubscription = hasPrivateBoxSubscription
    var finalMaxQueuePrivateBox = maxQueuePrivateBox
    // The transaction runs on a background Realm, so only copies of the checks are captured; the
    // action mode is finished only when the write succeeds.
    realm.executeTransactionAsync({ realm ->
      val queues = realm.where(Queue::class.java).apply {
        `in`("id", adapter!!.selectedIds.toTypedArray())
        // Queues at groupLevel 2 are never moved into the private box.
        if (privateBox) notEqualTo("groupLevel", 2)
      }.findAll()

      if (privateBox) {
        for (queue in queues) {
          // Without a subscription, a queue moves only if it has at most 5 tasks and a slot is
          // left, so selecting three small queues with one free slot moves just the first one.
          if (finalHasPrivateBoxSubscription || queue.tasks.size <= 5) {
            if (finalHasPrivateBoxSubscription || finalMaxQueuePrivateBox > 0) {
              queue.groupLevel = 4
              finalMaxQueuePrivateBox--
            }
          }
        }
      } else {
        for (queue in queues) queue.groupLevel = 0
      }
    }, { actionMode?.finish() })
  }

  override fun deleteQueues() {
    if (adapter == null) return

    val count = adapter!!.selectedCount
    if (count == 0) return

    // The dialog's checked option indices are kept here and passed as two flags: index 1 as the
    // fourth argument of QueueManager.deleteQueues and index 0 as the fifth.
    val optionIndices = HashSet<Int>(2)
    val activity = context as BaseActivity

    MaterialDialog(activity).show {
      message(text = getString(R.string.content_delete_queues, count))
      // With waitForPositiveButton false the callback fires on every change, so the set is cleared
      // and refilled to mirror the current checks.
      listItemsMultiChoice(
        R.array.delete_queue_opts,
        waitForPositiveButton = false,
        allowEmptySelection = true
      ) { _, indices, _ ->
        optionIndices.clear()
        optionIndices.addAll(indices.toList())
      }
      negativeButton { dialog -> dialog.dismiss() }
      positiveButton(R.string.delete) {
        it.dismiss()
        activity.showDeletingDialog()
        // Created on the calling thread so the transaction, which runs in the background, can post
        // its permission toast back there.
        val mainHandler = Handler()
        Realm.getDefaultInstance().use { realm ->
          realm.executeTransactionAsync({ db ->
            try {
              QueueManager.deleteQueues(
                activity,
                db,
                adapter!!.selectedIds,
                optionIndices.contains(1),
                optionIndices.contains(0)
              )
            } catch (ignore: StoragePermissionDenialException) {
              DocumentFileUtils.postPermissionDenialToast(activity, mainHandler)
            }
          }, {
            // Runs only on a successful write; the deleting dialog and action mode close together.
            activity.dismissDeletingDialog()
            actionMode?.finish()
          })
        }
      }
    }
  }

  fun getStatusFilter(): Int {
    return statusFilter
  }

  override fun filterByLabel(label: String?) {
    labelFilter = label
    reloadQueues()
  }

  override fun pauseQueues() {
    // Posts event code 10 with the selected queue ids for the download service to pick up.
    if (adapter!!.selectedCount == 0) return

    EventBus.getDefault().post(
      DownloadService.MessageEvent(10) {
        it.putIntegerArrayList(
          "queueId", adapter!!.selectedIds
        )
      }
    )
  }

  override fun restartQueues() {
    if (adapter == null || adapter!!.selectedCount == 0) return

    // Without a connection nothing happens and the action mode stays open.
    if (NetworkUtils.isConnected(context!!)) {
      MaterialDialog(context!!).show {
        title(R.string.requeue)
        message(R.string.content_restart_queue)
        negativeButton { it.dismiss() }
        positiveButton(R.string.restart) {
          it.dismiss()
          EventBus.getDefault().post(
            DownloadService.MessageEvent(13) {
              it.putIntegerArrayList(
                "queueId", adapter!!.selectedIds
              )
              // The choice is kept in the fragment arguments, so the checkbox below starts from
              // the last choice the next time this dialog opens.
              it.putBoolean("downloadCompletedItem", arguments!!.getBoolean(
                "downloadCompletedItem"))
            }
          )
          actionMode?.finish()
        }
        // Updates the argument on each toggle, which the positive button reads afterwards.
        listItemsMultiChoice(
          items = listOf(getString(R.string.download_completed_task)),
          initialSelection =
            if (arguments!!.getBoolean("downloadCompletedItem")) intArrayOf(0) else intArrayOf(),
          waitForPositiveButton = false,
          allowEmptySelection = true
        ) { _, indices, _ ->
          arguments!!.putBoolean("downloadCompletedItem", indices.isNotEmpty())
        }
      }
    }
  }

  override fun resumeQueues() {
    if (adapter == null || adapter!!.selectedCount == 0) return

    // Posts event code 9 with the selected ids, but only when connected; otherwise the call does
    // nothing.
    if (NetworkUtils.isConnected(context!!)) {
      EventBus.getDefault().post(
        DownloadService.MessageEvent(9) {
          it.putIntegerArrayList(
            "queueId", adapter!!.selectedIds
          )
        }
      )
    }
  }

  /**
   * Assumes an active action mode, since its title is updated with the new count.
   */
  override fun selectAllQueues() {
    adapter!!.selectAll()
    actionMode!!.title = getString(R.string.selected_count, adapter!!.selectedCount)
  }

  /**
   * id is a queue id, as passed by highlightItem. clearHighlight unchecks the previously
   * highlighted row first.
   */
  override fun selectPosition(id: Int) {
    clearHighlight()
    adapter!!.selectedId = id
    adapter!!.notifyDataSetChanged()
    recyclerView.smoothScrollToPosition(adapter!!.getPositionForId(id))
  }

  override fun onLongPress(e: MotionEvent) {
    val v = recyclerView.findChildViewUnder(e.x, e.y) ?: return
    val p = recyclerView.getChildAdapterPosition(v)
    // A long press on the header row is ignored.
    if (adapter!!.hasHeader && p == 0) return

    if (actionMode == null && p >= 0) {
      // The action mode is set before onSingleTapUp runs, so that call toggles the pressed row
      // into the selection instead of opening its details.
      actionMode = (activity as BaseActivity).startSupportActionMode(this)
      clearHighlight()
      onSingleTapUp(e)
    }
  }

  override fun onInterceptTouchEvent(rv: RecyclerView, e: MotionEvent): Boolean {
    // Every touch goes to the gesture detector, and returning false keeps the RecyclerView
    // handling scrolls and clicks itself.
    detectorCompat.onTouchEvent(e)
    return false
  }

  override fun onSingleTapUp(e: MotionEvent): Boolean {
    val v = recyclerView?.findChildViewUnder(e.x, e.y) ?: return false
    val p = recyclerView.getChildAdapterPosition(v)
    // A negative position means the view is not bound to an adapter item, for example while it is
    // being removed.
    if (p < 0) return false

    if (adapter!!.itemCount < 1) return false

    if (adapter!!.hasHeader && p == 0) return false

    if (actionMode != null) {
      // Toggling returns true once nothing is left selected
      if (adapter!!.toggleSelection(p)) {
        actionMode!!.finish()
      } else {
        actionMode!!.title = getString(R.string.selected_count, adapter!!.selectedCount)
      }
      // Returns false in every case, so the touch is never reported as consumed.
      return false
    }
    val item = adapter!!.getItem(p)

    val navigator: BaseActivityNavigator? =
      BaseActivityNavigator.of(
        activity!!
      )
    // A navigator shows the details inside the current activity; without one a separate detail
    // activity is started with the queue id.
    if (navigator != null) {
      if (App.isTablet && navigator.getSelectedDrawer() == 2) {
        navigator.clearBackStack()
      }

      // In two-column layouts the tapped row stays checked with its pointer shown, after
      // clearHighlight has unchecked the previous row.
      if (App.isTwoColumn) {
        clearHighlight()
        (v as Checkable).isChecked = true
        v.findViewById<View>(R.id.tablet_list_pointer)?.visibility = View.VISIBLE
      }
      adapter!!.selectedId = item.id
      navigator.showQueueDetails(item.id)
    } else {
      startActivity(
        Intent(context, ActivityQueueDetail::class.java).putExtra("id", item.id)
      )
    }
    return false
  }

  override fun onDestroyView() {
    // The listener is detached before the Realm closes, so no change can reach a torn-down view.
    queues.removeChangeListenerSafely(this)
    realm.close()
    if (adapter != null && adapter!!.hasHeader) {
      (recyclerView.findViewHolderForAdapterPosition(0) as? NativeAdViewHolder)?.adView?.destroy()
    }
    super.onDestroyView()
  }

  override fun onDestroyActionMode(mode: ActionMode?) {
    // The hosting activity must implement ActionModeListener; it is told first, then the selection
    // is cleared.
    mode?.also { (activity as ActionModeListener).onDestroyActionMode(it) }
    actionMode = null
    adapter?.clearSelection()
  }

  override val isSelectionMode get() = actionMode != null

  override fun onCreateActionMode(mode: ActionMode, menu: Menu): Boolean {
    mode.menuInflater.inflate(R.menu.list_long_tap, menu)
    // Edit and join are always removed, and only the private-box move that fits the current mode
    // stays.
    menu.removeItem(R.id.action_edit)
    menu.removeItem(R.id.action_join_tasks)
    if (privateBoxMode)
      menu.removeItem(R.id.action_move_to_private_box)
    else
      menu.removeItem(R.id.action_move_out_private_box)

    (activity as ActionModeListener).onPrepareActionMode(mode, menu)
    return true
  }

  override fun onActionItemClicked(mode: ActionMode, item: MenuItem): Boolean {
    // Share, resume and pause finish the mode at once; restart, moves and delete finish it from
    // their dialog or transaction callbacks, and the mode stays open if those return early.
    when (item.itemId) {
      R.id.action_share -> {
        shareQueues()
        mode.finish()
      }
      R.id.action_resume -> {
        resumeQueues()
        mode.finish()
      }
      R.id.action_pause -> {
        pauseQueues()
        mode.finish()
      }
      R.id.action_restart -> restartQueues()
      R.id.action_move_to_private_box -> confirmMoveToPrivateBox(true)
      R.id.action_move_out_private_box -> confirmMoveToPrivateBox(false)
      R.id.action_delete -> deleteQueues()
      R.id.action_select_all -> {
        selectAllQueues()
        return false
      }
      else -> {
      }
    }
    return false
  }

  /**
   * The silent setters below change a field without saving preferences or reloading; the value is
   * used the next time the query is built.
   */
  fun setPrivateBoxMode(privateBoxMode: Boolean) {
    this.privateBoxMode = privateBoxMode
  }

  fun setLabelFilter(labelFilter: String?) {
    this.labelFilter = labelFilter
  }

  fun setStatusFilterSilently(statusFilter: Int) {
    this.statusFilter = statusFilter
  }

  override fun highlightItem(id: Int) = selectPosition(id)

  override fun filterByFileType(fileType: Int) {}

  /**
   * Persists to the same preference key that onViewCreated reads, then reloads the list.
   */
  override fun filterByStatus(statusFilter: Int) {
    this.statusFilter = statusFilter
    IntPrefs.saveIntPref(context, "Queue.statusFilter", statusFilter)
    reloadQueues()
  }

  fun setSortTypeSilently(sortType: Int) {
    this.sortType = sortType
  }

  /**
   * Persists the choice under "Queue.sortType" and reloads the list with the new order.
   */
  override fun sortBy(sortType: Int) {
    this.sortType = sortType
    IntPrefs.saveIntPref(context, "Queue.sortType", sortType)
    reloadQueues()
  }

  override fun onSaveInstanceState(outState: Bundle) {
    if (adapter != null && adapter!!.selectedCount != 0) {
      outState.putIntegerArrayList("selectedItems", adapter!!.selectedKeys)
    }
    // The highlighted queue id is saved only while a "details_queue" fragment exists, so a restore
    // without details neither highlights nor scrolls.
    val checkedId =
      if (adapter == null || (activity!!.supportFragmentManager.findFragmentByTag(
          "details_queue"
        )
          == null))
        -1
      else
        adapter!!.selectedId
    outState.putInt("checkedId", checkedId)
    outState.putBoolean("isActionMode", actionMode != null)
    super.onSaveInstanceState(outState)
  }

  override fun clearHighlight() {
    if (adapter == null) return

    // When the highlighted row is off screen no view holder is found, and only the stored id is
    // reset.
    val position = adapter!!.getPositionForId(adapter!!.selectedId)
    val checkableLayout =
      recyclerView?.findViewHolderForAdapterPosition(position)?.itemView?.findViewById<View>(
          R.id.checkable_layout
      )

    if (checkableLayout is CheckableLinearLayout) {
      // The tablet pointer is hidden only if the row was actually checked.
      if (checkableLayout.isChecked)
        checkableLayout.findViewById<View>(R.id.tablet_list_pointer)?.visibility =
          View.INVISIBLE
      checkableLayout.isChecked = false
    }
    adapter!!.selectedId = -1
  }

  companion object
}
