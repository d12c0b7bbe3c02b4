package com.daltano.watercat.fragment

import android.os.Bundle
import androidx.fragment.app.Fragment
import com.hannesdorfmann.fragmentargs.FragmentArgs

/**
 * This class is equivalent to [androidx.fragment.app.Fragment] but will automatically inject
 * [androidx.fragment.app.Fragment] arguments using [FragmentArgs.inject]
 */
open class ArgsFragment : Fragment() {

    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)
        FragmentArgs.inject(this)
    }

    /**
     * Subclasses override this to act once the arguments are in place.
     */
    open fun loadArguments() {
    }

    override fun onStart() {
        super.onStart()
        // Runs after the arguments were injected in onCreate, once super.onStart() completes.
        loadArguments()
    }
}
