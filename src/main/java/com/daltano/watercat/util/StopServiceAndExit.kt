package com.daltano.watercat.util

import android.content.Intent
import androidx.fragment.app.Fragment
import com.daltano.watercat.service.DownloadService

class StopServiceAndExit(private val fragment: Fragment) : (f.a.a.b) -> Unit {
    override fun invoke(dialog: f.a.a.b) {
        // Does nothing when the fragment is detached. The service is stopped before the activities
        // sharing this affinity are finished.
        fragment.context?.stopService(Intent(fragment.context!!, DownloadService::class.java))
        fragment.activity?.finishAffinity()
    }
}
