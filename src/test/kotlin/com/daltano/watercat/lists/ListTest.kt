package com.daltano.watercat.lists

import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import androidx.appcompat.view.ActionMode
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.list.getRecyclerView
import com.daltano.watercat.R
import com.daltano.watercat.adapter.FlingGestureListener
import com.daltano.watercat.dialog.ScreenTest
import com.daltano.watercat.model.Queue
import com.daltano.watercat.model.QueueItem
import com.mikepenz.materialdrawer.widget.MaterialDrawerSliderView

/** The main screen of [ScreenTest] with its list sections, the list gestures and stored queues and schedules. */
abstract class ListTest : ScreenTest() {

    fun queue(id: Int): Queue? = realm { it.where(Queue::class.java).equalTo("id", id).findFirst()?.copy() }

    fun schedule(id: Int): QueueItem? = realm { it.where(QueueItem::class.java).equalTo("id", id).findFirst()?.copy() }

    fun master(): Fragment? = main.supportFragmentManager.findFragmentByTag("tag_master")

    /** Opens a drawer section (0 tasks, 1 queues, 2 schedules) and waits for its list. */
    fun <F : Fragment> section(drawerId: Long, type: Class<F>): F {
        main.findViewById<MaterialDrawerSliderView>(R.id.mainSlider).setSelection(drawerId, true)
        idleUntil { type.isInstance(master()) }
        return type.cast(master())!!
    }

    fun recycler(f: Fragment): RecyclerView = f.view!!.findViewById(R.id.recyclerView)

    /** The list's rows (the ad header left out) once [count] are bound, laid out tall enough for all. */
    fun rows(f: Fragment, count: Int): List<View> {
        var out = emptyList<View>()
        idleUntil {
            val rv = recycler(f)
            rv.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(8000, View.MeasureSpec.EXACTLY))
            rv.layout(0, 0, 480, 8000)
            out = (0 until (rv.adapter?.itemCount ?: 0)).mapNotNull { rv.findViewHolderForAdapterPosition(it)?.itemView }
                .filter { it.findViewById<View>(R.id.title) is TextView && it.findViewById<View>(R.id.ad_view) == null }
            out.size == count
        }
        return out
    }

    fun titles(f: Fragment, count: Int) = rows(f, count).map { it.findViewById<TextView>(R.id.title).text.toString() }

    private fun at(row: View) = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, row.left + 5f, row.top + 5f, 0)

    /** Long-presses the first row, taps the others, and gives the action mode started. */
    fun select(f: Fragment, vararg row: View): ActionMode {
        (f as FlingGestureListener).onLongPress(at(row[0]))
        row.drop(1).forEach { f.onSingleTapUp(at(it)) }
        return f.javaClass.getDeclaredField("actionMode").apply { isAccessible = true }.get(f) as ActionMode
    }

    fun tap(f: Fragment, row: View) = (f as FlingGestureListener).onSingleTapUp(at(row))

    fun ActionMode.pick(item: Int) {
        menu.performIdentifierAction(item, 0)
        idleUntil { true }
    }

    /** Picks [indices] of a MaterialDialog list as a user taps them. */
    fun MaterialDialog.tapItems(vararg indices: Int) {
        val rv = getRecyclerView()
        idleUntil {
            rv.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.AT_MOST))
            rv.layout(0, 0, 480, rv.measuredHeight)
            indices.all { rv.findViewHolderForAdapterPosition(it) != null }
        }
        indices.forEach { rv.findViewHolderForAdapterPosition(it)!!.itemView.performClick() }
        idleUntil { true }
    }
}
