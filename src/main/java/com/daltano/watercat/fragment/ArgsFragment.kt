package com.daltano.watercat.fragment

import android.os.Bundle
import androidx.fragment.app.Fragment
import com.hannesdorfmann.fragmentargs.FragmentArgs

/**
 * This class is equivalent to [androidx.fragment.app.Fragment] but will automatically inject
 * [androidx.fragment.app.Fragment] arguments using [FragmentArgs.inject]
 */
open class ArgsFragment : Fragment() {

    override fun c(bundle: Bundle?) {
        super.c(bundle)
        FragmentArgs.inject(this)
    }

    /**
     * Subclasses must override this, because the base version always throws.
     */
    open fun loadArguments() {
        throw NullPointerException()
    }

    override fun w0() {
        super.w0()
        // Runs after the arguments were injected in c(), once super.w0() completes.
        loadArguments()
    }
}
