/*
 * A dialog button action that only dismisses the dialog it receives.
 */
package com.daltano.watercat.fragment

import com.afollestad.materialdialogs.MaterialDialog

internal object DismissAction : Function1<MaterialDialog, Unit> {

    override fun invoke(dialog: MaterialDialog) {
        dialog.dismiss()
    }
}
