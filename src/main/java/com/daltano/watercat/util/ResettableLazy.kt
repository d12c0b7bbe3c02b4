package com.daltano.watercat.util

import java.util.concurrent.atomic.AtomicReference
import kotlin.reflect.KProperty

/**
 * Property delegate that keeps its computed value only while that value equals initialValue.
 */
class ResettableLazy<T>(private val initialValue: T, private val initializer: () -> T) {
    private var cachedValue: T? = null

    private val lazyRef = AtomicReference(lazy(initializer))

    operator fun getValue(thisRef: Any?, property: KProperty<*>): T {
        // The value is computed again unless the last one still equals initialValue
        if (cachedValue != initialValue)
            lazyRef.set(lazy(initializer))

        // The !! throws when the initializer yields null.
        return lazyRef.get().value.also {
            cachedValue = it
        }!!
    }
}
