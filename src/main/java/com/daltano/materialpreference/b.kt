package com.daltano.materialpreference

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity

/**
 * An activity hosting preference fragments; a sub-screen opens in the caller's container, on
 * the back stack, under the caller's tag.
 */
abstract class b : AppCompatActivity() {

    /** Builds the fragment of a screen; a null key is the root screen. */
    abstract fun d(screenKey: String?): d_2

    /** Called whenever the fragment back stack changed. */
    abstract fun j()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        supportFragmentManager.addOnBackStackChangedListener { j() }
    }

    /** Opens [screen] of [caller]; returns true when handled. */
    open fun a(caller: d_2, screen: PreferenceScreen): Boolean {
        supportFragmentManager.beginTransaction()
            .replace(caller.id, d(screen.o()), caller.tag)
            .addToBackStack(screen.o())
            .commit()
        return true
    }
}
