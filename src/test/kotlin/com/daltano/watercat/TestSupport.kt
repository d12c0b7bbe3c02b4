package com.daltano.watercat

import android.Manifest
import android.app.Application
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.view.View
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.WhichButton
import com.afollestad.materialdialogs.actions.getActionButton
import com.afollestad.materialdialogs.customview.getCustomView
import com.android.billingclient.api.BillingClient
import com.google.firebase.auth.FirebaseAuth
import com.sun.net.httpserver.HttpServer
import io.realm.Realm
import org.greenrobot.eventbus.EventBus
import org.junit.After
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowNetworkCapabilities
import java.net.InetSocketAddress

/**
 * Base of the app's tests: the real App starts for each test. After it (and after the subclasses' own @After),
 * the stand-ins' shared state is reset (signed out, no test purchases), then Koin and the default EventBus.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    val app: Application get() = RuntimeEnvironment.getApplication()

    @After
    fun stopApp() {
        // The auth and billing stand-ins are static: reset while the app (Koin) still runs, as the tests' own teardown did.
        FirebaseAuth.getInstance().signOut()
        BillingClient.clearTestPurchases()
        stopKoin()
        // A fresh default bus for the next test: activities and services of this one stay subscribed to the old one.
        EventBus::class.java.getDeclaredField("defaultInstance").apply { isAccessible = true }.set(null, null)
    }

    fun grantStorage() = shadowOf(app).grantPermissions(
        Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE)

    /** Runs the main looper (and lets background threads work) until [done] holds, or fails after [timeoutMs]. */
    fun idleUntil(timeoutMs: Long = 10_000, done: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            if (System.currentTimeMillis() > end) throw AssertionError("condition not reached in $timeoutMs ms")
            Thread.sleep(50)
        }
    }

    /** Gives the device an active network with internet, of [transport] if given (or none when not [online]), as NetworkUtils reads it. */
    fun setOnline(online: Boolean = true, transport: Int? = null) {
        val cm = app.getSystemService(ConnectivityManager::class.java)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, if (!online) null else ShadowNetworkCapabilities.newInstance().also {
            if (transport != null) shadowOf(it).addTransportType(transport)
            shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        })
    }

    fun <T> realm(block: (Realm) -> T): T = Realm.getDefaultInstance().use(block)

    fun write(block: (Realm) -> Unit) = realm { it.executeTransaction(block) }

    /** The MaterialDialog of the DialogFragment under [tag], once it shows. */
    fun shown(activity: FragmentActivity, tag: String): MaterialDialog {
        idleUntil { (activity.supportFragmentManager.findFragmentByTag(tag) as? DialogFragment)?.dialog?.isShowing == true }
        return (activity.supportFragmentManager.findFragmentByTag(tag) as DialogFragment).dialog as MaterialDialog
    }

    fun latest() = ShadowDialog.getLatestDialog() as MaterialDialog

    fun MaterialDialog.press(which: WhichButton = WhichButton.POSITIVE) {
        getActionButton(which).performClick()
        idleUntil { true }
    }

    fun <T : View> MaterialDialog.view(id: Int): T = getCustomView().findViewById(id)
}

/** A file server on 127.0.0.1 for download tests: ranges (206), 404 for unknown paths; [requests] logs "path Range", [throttleMs] sleeps after each 4 KB sent. */
class TestServer : AutoCloseable {
    private val files = HashMap<String, ByteArray>()
    val requests: MutableList<String> = java.util.Collections.synchronizedList(ArrayList())
    @Volatile var throttleMs = 0L
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { ex ->
            requests.add("${ex.requestURI.path} ${ex.requestHeaders.getFirst("Range")}")
            val body = files[ex.requestURI.path]
            if (body == null) {
                ex.sendResponseHeaders(404, -1); ex.close(); return@createContext
            }
            val range = ex.requestHeaders.getFirst("Range")?.removePrefix("bytes=")?.split("-")
            val from = range?.getOrNull(0)?.toLongOrNull() ?: 0L
            val to = range?.getOrNull(1)?.toLongOrNull() ?: (body.size - 1L)
            ex.responseHeaders.add("Accept-Ranges", "bytes")
            ex.responseHeaders.add("Content-Type", "application/octet-stream")
            val part = body.copyOfRange(from.toInt(), to.toInt() + 1)
            if (range != null) ex.responseHeaders.add("Content-Range", "bytes $from-$to/${body.size}")
            ex.sendResponseHeaders(if (range != null) 206 else 200, if (ex.requestMethod == "HEAD") -1 else part.size.toLong())
            if (ex.requestMethod != "HEAD") runCatching { ex.responseBody.use { out -> for (i in part.indices step 4096) { out.write(part, i, minOf(4096, part.size - i)); out.flush(); Thread.sleep(throttleMs) } } }
            ex.close()
        }
        executor = java.util.concurrent.Executors.newCachedThreadPool()
        start()
    }

    fun serve(path: String, body: ByteArray): String {
        files[path] = body
        return "http://127.0.0.1:${server.address.port}$path"
    }

    override fun close() = server.stop(0)
}
