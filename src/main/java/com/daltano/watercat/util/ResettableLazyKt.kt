/*
 * Factory functions for ResettableLazy; refreshableLazy simply forwards to resettableLazy.
 */
package com.daltano.watercat.util

fun <T> resettableLazy(initialValue: T, initializer: () -> T): ResettableLazy<T> =
    ResettableLazy(initialValue, initializer)

fun <T> refreshableLazy(initialValue: T, initializer: () -> T) = resettableLazy(initialValue, initializer)
