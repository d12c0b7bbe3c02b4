package com.daltano.materialpreference

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity

/**
 * An activity hosting preference fragments; a sub-screen opens in the caller's container, on
 * the back stack, under the caller's tag.
 */
abstract class PreferenceActivity : AppCompatActivity() {

    /** Builds the fragment of a screen; a null key is the root screen. */
    abstract fun createFragment(screenKey: String?): PreferenceFragment

    /** Called whenever the fragment back stack changed. */
    abstract fun onBackStackChanged()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        supportFragmentManager.addOnBackStackChangedListener { onBackStackChanged() }
    }

    /** Opens [screen] of [caller]; returns true when handled. */
    open fun onPreferenceStartScreen(caller: PreferenceFragment, screen: PreferenceScreen): Boolean {
        supportFragmentManager.beginTransaction()
            .replace(caller.id, createFragment(screen.getKey()), caller.tag)
            .addToBackStack(screen.getKey())
            .commit()
        return true
    }
}
