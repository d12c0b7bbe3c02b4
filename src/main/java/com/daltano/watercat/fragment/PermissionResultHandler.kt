/*
 * Dialog selection callback that sets the shared flag to true when any index is selected and to
 * false when none are.
 */
package com.daltano.watercat.fragment

import com.afollestad.materialdialogs.MaterialDialog
import kotlin.jvm.internal.Ref

internal class PermissionResultHandler(private val flag: Ref.BooleanRef) : Function3<MaterialDialog, IntArray, List<String>, Unit> {

    override fun invoke(
        dialog: MaterialDialog,
        indices: IntArray,
        list: List<String>
    ) {
        flag.element = indices.isNotEmpty()
    }
}
