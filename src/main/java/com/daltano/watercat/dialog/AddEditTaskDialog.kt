package com.daltano.watercat.dialog

import android.content.SharedPreferences
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.DialogFragment
import com.daltano.watercat.preferences.SetupPrefs
import com.daltano.watercat.settings.AppSettings
import io.realm.Realm
import io.realm.RealmObject
import org.koin.android.ext.android.inject

abstract class AddEditTaskDialog<T : RealmObject> : DialogFragment(), Toolbar.OnMenuItemClickListener,
    DialogTaskPart.OnUpdate {

    lateinit var builder: NewTaskDialog.Builder

    val realm: Realm by lazy { Realm.getDefaultInstance() }

    val settings: AppSettings by inject()

    val preferences: SharedPreferences? get() = context?.let { SetupPrefs.getSetupPrefs(it) }

    /** Full path of the file the task will write. */
    val taskPath: String get() = builder.taskPath

    /** The file name with its extension, as shown in the dialog. */
    var fileName: String = ""

    override fun onDestroy() {
        realm.close()
        super.onDestroy()
    }
}
