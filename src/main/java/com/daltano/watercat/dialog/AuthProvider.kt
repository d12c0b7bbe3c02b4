/*
 * Resolves FirebaseAuth lazily from the Koin root scope. Each call to the function looks it up
 * again, using the qualifier and parameters captured when this object was built.
 */
package com.daltano.watercat.dialog

import android.content.ComponentCallbacks
import com.google.firebase.auth.FirebaseAuth
import org.koin.android.ext.android.getKoin
import org.koin.core.parameter.ParametersDefinition
import org.koin.core.qualifier.Qualifier

class AuthProvider(
  private val callbacks: ComponentCallbacks,
  private val qualifier: Qualifier,
  private val parameters: ParametersDefinition
) : () -> FirebaseAuth {
  override fun invoke(): FirebaseAuth = callbacks.getKoin()._scopeRegistry.rootScope.get(
    FirebaseAuth::class, qualifier, parameters)
}
