/*
 * Turns a successful update-info result into at most one callback. When an update is available,
 * flexible is chosen if it is allowed and not already downloaded, and otherwise immediate if that
 * is allowed. If neither type applies, or no update is available, the callback is never invoked.
 */
package com.daltano.watercat.util

import com.google.android.play.core.appupdate.AppUpdateInfo
import com.google.android.play.core.install.model.AppUpdateType
import com.google.android.play.core.install.model.InstallStatus
import com.google.android.play.core.install.model.UpdateAvailability
import com.google.android.play.core.tasks.OnSuccessListener

internal class UpdateResultListener(private val listener: (AppUpdateInfo, Int) -> Unit) : OnSuccessListener<AppUpdateInfo> {
    override fun onSuccess(result: AppUpdateInfo) {
        if (result.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE) {
            if (result.isUpdateTypeAllowed(AppUpdateType.FLEXIBLE) && result.installStatus() != InstallStatus.DOWNLOADED) {
                listener(result, AppUpdateType.FLEXIBLE)
            } else if (result.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE)) {
                listener(result, AppUpdateType.IMMEDIATE)
            }
        }
    }
}
