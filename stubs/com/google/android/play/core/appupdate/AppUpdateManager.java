// Stand-in for play-core's appupdate.AppUpdateManager: no store here, so the newest version is the installed one and no update is available.
package com.google.android.play.core.appupdate;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

import com.google.android.play.core.install.InstallStateUpdatedListener;
import com.google.android.play.core.install.model.InstallStatus;
import com.google.android.play.core.install.model.UpdateAvailability;
import com.google.android.play.core.tasks.Task;

public class AppUpdateManager {
    private final Context context;
    private static int versionCodeForTest;

    /** Only tests call this, as play-core's FakeAppUpdateManager.setUpdateAvailable: the store then offers versionCode (0, the default: no update). */
    public static void setUpdateAvailableForTest(int versionCode) {
        versionCodeForTest = versionCode;
    }

    AppUpdateManager(Context context) {
        this.context = context.getApplicationContext();
    }

    public Task<AppUpdateInfo> getAppUpdateInfo() {
        try {
            int installed = (int) context.getPackageManager().getPackageInfo(context.getPackageName(), 0).getLongVersionCode();
            if (versionCodeForTest > installed)
                return Task.forResult(new AppUpdateInfo(UpdateAvailability.UPDATE_AVAILABLE, InstallStatus.UNKNOWN));
            return Task.forResult(new AppUpdateInfo(UpdateAvailability.UPDATE_NOT_AVAILABLE, InstallStatus.UNKNOWN));
        } catch (PackageManager.NameNotFoundException e) {
            return Task.forException(e);
        }
    }

    /**
     * Does nothing here, so listeners never hear of an install.
     */
    public void registerListener(InstallStateUpdatedListener listener) {
    }

    public void unregisterListener(InstallStateUpdatedListener listener) {
    }

    /**
     * Shows no update screen; it only returns the allowed check.
     */
    public boolean startUpdateFlowForResult(AppUpdateInfo info, int appUpdateType, Activity activity, int requestCode) {
        return info.isUpdateTypeAllowed(appUpdateType);
    }

    /**
     * Always fails, as nothing is ever downloaded here.
     */
    public Task<Void> completeUpdate() {
        return Task.forException(new IllegalStateException("No downloaded update to install"));
    }
}
