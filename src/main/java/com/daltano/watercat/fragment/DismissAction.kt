package com.daltano.watercat.fragment

/**
 * Dialog callback that does nothing but dismiss the dialog it receives.
 */
internal object DismissAction : Function1<f.a.a.b, Unit> {

    override fun invoke(dialog: f.a.a.b) {
        dialog.dismiss()
    }
}
