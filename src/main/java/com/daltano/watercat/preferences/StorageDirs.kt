package com.daltano.watercat.preferences

/** Top-level folders of the device that an app can never write to. */
object StorageDirs {

    fun getNonWritableDirs() = arrayOf("/system", "/proc", "/sys", "/dev", "/vendor", "/data", "/cache")
}
