package com.daltano.watercat.fragment

import kotlin.jvm.internal.Ref

internal class PermissionResultHandler(private val flag: Ref.BooleanRef) : Function3<f.a.a.b, IntArray, List<String>, Unit> {

    override fun invoke(
        dialog: f.a.a.b,
        indices: IntArray,
        list: List<String>
    ) {
        // True when at least one item is selected; an empty selection clears the flag.
        flag.element = indices.isNotEmpty()
    }
}
