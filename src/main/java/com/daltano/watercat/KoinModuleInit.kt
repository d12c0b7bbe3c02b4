/*
 * Declares the bindings the Koin container starts with. The object itself is the module body
 * passed to module() in App.initKoin. Each nested provider object is a definition function that
 * Koin calls with the requesting scope and any parameters, which these providers ignore. Context
 * comes from the scope, so androidContext must be set before SharedPreferences or AppSettings are
 * first resolved.
 */
package com.daltano.watercat

import android.content.Context
import android.content.SharedPreferences
import com.daltano.materialpreference.PreferenceManager
import com.daltano.watercat.settings.AppSettings
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.firebase.firestore.FirebaseFirestore
import okhttp3.OkHttpClient
import org.koin.core.module.Module
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

object KoinModuleInit : Function1<Module, Unit> {

    /**
     * Registered as single, so one OkHttpClient and its connection pool are shared by every
     * caller.
     */
    object HttpClientProvider : Function2<Scope, DefinitionParameters, OkHttpClient> {
        override fun invoke(scope: Scope, parametersHolder: DefinitionParameters): OkHttpClient {
            return OkHttpClient()
        }
    }

    object SettingsProvider : Function2<Scope, DefinitionParameters, AppSettings> {
        override fun invoke(scope: Scope, parametersHolder: DefinitionParameters): AppSettings {
            // Resolved from the Context registered by androidContext in App.
            val context = scope.get<Context>()
            return AppSettings(context)
        }
    }

    object SharedPreferencesProvider : Function2<Scope, DefinitionParameters, SharedPreferences> {
        override fun invoke(scope: Scope, parametersHolder: DefinitionParameters): SharedPreferences {
            val context = scope.get<Context>()
            return PreferenceManager.getDefaultSharedPreferences(context)
        }
    }

    object FirebaseAuthProvider : Function2<Scope, DefinitionParameters, FirebaseAuth> {
        override fun invoke(scope: Scope, parametersHolder: DefinitionParameters): FirebaseAuth {
            return FirebaseAuth.getInstance()
        }
    }

    object FirestoreProvider : Function2<Scope, DefinitionParameters, FirebaseFirestore> {
        override fun invoke(scope: Scope, parametersHolder: DefinitionParameters): FirebaseFirestore {
            return FirebaseFirestore.getInstance()
        }
    }

    object CrashlyticsProvider : Function2<Scope, DefinitionParameters, FirebaseCrashlytics> {
        override fun invoke(scope: Scope, parametersHolder: DefinitionParameters): FirebaseCrashlytics {
            return FirebaseCrashlytics.getInstance()
        }
    }

    override fun invoke(module: Module) {
        // factory builds a new SharedPreferences handle and AppSettings on every get; single keeps
        // one HTTP client and one of each Firebase object for the life of the container.
        module.factory<SharedPreferences>(definition = SharedPreferencesProvider)
        module.factory<AppSettings>(definition = SettingsProvider)
        module.single<OkHttpClient>(definition = HttpClientProvider)
        module.single<FirebaseAuth>(definition = FirebaseAuthProvider)
        module.single<FirebaseFirestore>(definition = FirestoreProvider)
        module.single<FirebaseCrashlytics>(definition = CrashlyticsProvider)
    }
}
