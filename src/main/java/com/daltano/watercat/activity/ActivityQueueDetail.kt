/*
 * Shows one queue's details fragment under a toolbar. The up arrow simply finishes the activity.
 */
package com.daltano.watercat.activity

import android.os.Bundle
import android.view.MenuItem
import androidx.appcompat.widget.Toolbar
import com.daltano.watercat.R
import com.daltano.watercat.fragment.QueueDetailsFragmentArgs

/**
 * Phone screen for one queue (extra "id"), hosting its details fragment.
 */
class ActivityQueueDetail : ServiceStartingActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_task_detail)
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        supportActionBar!!.apply {
            setDisplayHomeAsUpEnabled(true)
            setTitle(R.string.queue)
        }
        // After recreation, the fragment kept under "queueF" is reused. Otherwise a new one is
        // built from the "id" extra, which is 0 when absent.
        val f = supportFragmentManager.findFragmentByTag("queueF")
            ?: QueueDetailsFragmentArgs(intent.getIntExtra("id", 0)).build()
        supportFragmentManager.beginTransaction().replace(R.id.container, f, "queueF").commit()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            finish()
            return true
        }
        return super.onOptionsItemSelected(item)
    }
}
