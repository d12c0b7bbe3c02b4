/*
 * Base activity that starts the download service on create, unless the service reports it is
 * already running.
 */
package com.daltano.watercat.activity

import android.content.Intent
import android.os.Bundle
import com.daltano.watercat.service.DownloadService

open class ServiceStartingActivity : BaseActivity() {

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    if (!DownloadService.isServiceRunning()) startService(Intent(this, DownloadService::class.java))
  }
}
