/*
 * Acts as a factory: each call to invoke looks up FirebaseAuth in Koin again, passing along the
 * stored qualifier and parameters, so nothing is cached between calls.
 */
package com.daltano.watercat.fragment

import android.content.ComponentCallbacks
import com.google.firebase.auth.FirebaseAuth
import org.koin.android.ext.android.getKoin
import org.koin.core.parameter.ParametersDefinition
import org.koin.core.qualifier.Qualifier

/** Resolves [FirebaseAuth] from the root scope of the Koin instance reachable through [callbacks]. */
class FirebaseAuthProvider(
    private val callbacks: ComponentCallbacks,
    private val qualifier: Qualifier?,
    private val parameters: ParametersDefinition?
) : () -> FirebaseAuth {
    override fun invoke(): FirebaseAuth {
        // The root scope is used whatever component the callbacks belong to.
        val scope = callbacks.getKoin()._scopeRegistry.rootScope
        return scope.get<FirebaseAuth>(FirebaseAuth::class, qualifier, parameters)
    }
}
