/*
 * Dialog callback that stops DownloadService and then finishes the fragment's activity together
 * with the activities below it sharing its affinity; the dialog argument is unused.
 */
package com.daltano.watercat.util

import android.content.Intent
import androidx.fragment.app.Fragment
import com.afollestad.materialdialogs.MaterialDialog
import com.daltano.watercat.service.DownloadService

class StopServiceAndExit(private val fragment: Fragment) : (MaterialDialog) -> Unit {
    override fun invoke(dialog: MaterialDialog) {
        fragment.context?.stopService(Intent(fragment.context!!, DownloadService::class.java))
        fragment.activity?.finishAffinity()
    }
}
