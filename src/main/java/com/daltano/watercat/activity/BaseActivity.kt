/*
 * Gives every activity a shared base: on create it registers with the default EventBus and the
 * settings preference listener, and on destroy it unregisters both. The lifecycle callbacks keep
 * the `isActive` flag and the class-wide `isResumed` flag up to date. Preference changes switch
 * dark mode (recreating the activity) or toggle keep-screen-on at runtime. A "deleting" loading
 * dialog survives recreation through a boolean in the saved state.
 */
package com.daltano.watercat.activity

import android.content.SharedPreferences
import android.os.Bundle
import android.view.Menu
import android.view.WindowManager
import androidx.appcompat.app.AppCompatActivity
import com.daltano.watercat.App
import com.daltano.watercat.R
import com.daltano.watercat.preferences.PrefsHelper
import com.daltano.watercat.settings.AppSettings
import com.daltano.watercat.util.ViewUtils
import com.afollestad.materialdialogs.MaterialDialog
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.koin.android.ext.android.inject

open class BaseActivity : AppCompatActivity(), SharedPreferences.OnSharedPreferenceChangeListener {

  open var isActive = false
  private var deleteDialog: MaterialDialog? = null
  var optionsMenu: Menu? = null

  /**
   * Both scopes use this job as their parent, so cancelling `job` cancels coroutines launched from
   * either scope.
   */
  val job = Job()
  val ioScope by lazy { CoroutineScope(Dispatchers.IO + job) }
  val uiScope by lazy { CoroutineScope(Dispatchers.Main + job) }

  val settings: AppSettings by inject()

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)

    // Read on every create, so it follows the current configuration's resource value.
    App.isTwoColumn = resources.getBoolean(R.bool.two_column)

    isActive = true
    EventBus.getDefault().register(this)
    settings.preferences.registerOnSharedPreferenceChangeListener(this)

    if (settings.isKeepScreenOn) {
      window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }

    // Re-shows the dialog when one was open as state was saved; without saved state the check is
    // simply false.
    if (savedInstanceState?.getBoolean("showDialogDeleting") == true) showDeletingDialog()
  }

  override fun onCreateOptionsMenu(menu: Menu): Boolean {
    optionsMenu = menu
    return super.onCreateOptionsMenu(menu)
  }

  override fun onDestroy() {
    isActive = false
    EventBus.getDefault().unregister(this)
    settings.preferences.unregisterOnSharedPreferenceChangeListener(this)
    super.onDestroy()
  }

  override fun onPause() {
    // Shared by all BaseActivity instances, so the value is set by whichever activity most
    // recently paused or resumed.
    BaseActivity.isResumed = false
    super.onPause()
  }

  /**
   * MAIN_ORDERED delivers on the main thread through a queue; finishAffinity closes this activity
   * and those below it in the task with the same affinity.
   */
  @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
  fun onReceiveFinishMessage(@Suppress("UNUSED_PARAMETER") event: FinishMessage) = finishAffinity()

  override fun onResume() {
    super.onResume()
    BaseActivity.isResumed = true
    isActive = true
  }

  override fun onSaveInstanceState(outState: Bundle) {
    isActive = false
    // True whenever a dialog reference is held; dismissDeletingDialog clears the reference so
    // later saves store false.
    outState.putBoolean("showDialogDeleting", deleteDialog != null)
    super.onSaveInstanceState(outState)
  }

  override fun onSharedPreferenceChanged(preferences: SharedPreferences, key: String) {
    when (key) {
      "darkMode" -> {
        PrefsHelper.applyDarkMode(preferences)
        // Recreating makes the activity pick up the newly applied night mode.
        recreate()
      }
      "keepScreenOn" -> if (preferences.getBoolean(key, false))
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) else
        window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }
  }

  override fun onStart() {
    super.onStart()
    isActive = true
  }

  fun dismissDeletingDialog() {
    deleteDialog?.dismiss()
    deleteDialog = null
  }

  fun showDeletingDialog() {
    // Dismissing any existing dialog first keeps at most one deleting dialog open.
    deleteDialog?.dismiss()
    deleteDialog = ViewUtils.showLoadingDialog(this, R.string.deleting)
  }

  class FinishMessage

  companion object {
    var isResumed = false
  }
}
