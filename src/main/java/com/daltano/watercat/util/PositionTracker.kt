package com.daltano.watercat.util

import androidx.recyclerview.widget.RecyclerView

/**
 * Reports attach and detach of the fixed position to the adapter through PositionListener.
 */
class PositionTracker<VH : f.d.a.a.a.g.b, T>(private var adapter: T?, private val position: Int) : f.d.a.a.a.e.m.c()
        where T : RecyclerView.Adapter<VH>, T : PositionTracker.PositionListener {

    /**
     * Releases the adapter. c() and d() must not run after this, because they dereference it with
     * !!.
     */
    override fun b() {
        super.b()
        adapter = null
    }

    override fun c() {
        super.c()
        adapter!!.onPositionDetached(position)
    }

    override fun d() {
        super.d()
        adapter!!.onPositionAttached(position)
    }

    interface PositionListener {
        fun onPositionDetached(position: Int)
        fun onPositionAttached(position: Int)
    }

}
