package com.daltano.watercat.billing

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.android.billingclient.api.BillingClient
import com.daltano.watercat.R
import com.daltano.watercat.activity.LoginActivity
import com.daltano.watercat.activity.ShopActivity
import com.daltano.watercat.model.PurchaseHistory
import com.daltano.watercat.model.PurchaseItem
import com.google.firebase.Timestamp
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.sun.net.httpserver.HttpServer
import io.realm.Realm
import org.junit.After
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.LooperMode
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.net.InetSocketAddress
import java.util.Date

@RunWith(RobolectricTestRunner::class)
@LooperMode(LooperMode.Mode.PAUSED)
class AccountShopScratchTest {
    private lateinit var server: HttpServer

    @Before
    fun setUp() {
        val ctx = RuntimeEnvironment.getApplication()
        val cm = ctx.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
        server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        val json = File("stubs/shop/purchaseItems.json").readBytes()
        server.createContext("/purchaseItems.json") { ex -> ex.sendResponseHeaders(200, json.size.toLong()); ex.responseBody.write(json); ex.close() }
        server.start()
        android.preference.PreferenceManager.getDefaultSharedPreferences(ctx).edit()
            .putString("purchaseItemsUrl", "http://127.0.0.1:${server.address.port}/purchaseItems.json").commit()
    }

    @After
    fun tearDown() { server.stop(0); FirebaseAuth.getInstance().signOut(); org.koin.core.context.stopKoin() }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun newUser(email: String, pass: String) {
        FirebaseAuth.getInstance().createUserWithEmailAndPassword(email, pass)
        FirebaseAuth.getInstance().signOut()
    }

    @org.junit.Ignore @Test
    fun loginWrongPasswordAndGoogle() {
        newUser("a@b.com", "secret12")
        val c = Robolectric.buildActivity(LoginActivity::class.java).setup()
        val a = c.get()
        idle()
        a.findViewById<android.widget.EditText>(R.id.inputEmail).setText("a@b")
        assertNotNull(a.findViewById<com.google.android.material.textfield.TextInputLayout>(R.id.til_Email).error)
        a.findViewById<android.widget.EditText>(R.id.inputEmail).setText("a@b.com")
        a.findViewById<android.widget.EditText>(R.id.inputPassword).setText("wrongpass")
        a.findViewById<View>(R.id.btnLogin).performClick(); idle()
        assertEquals(a.getString(R.string.incorrect_email_or_password), ShadowToast.getTextOfLatestToast())
        assertNull(FirebaseAuth.getInstance().currentUser)
        a.findViewById<View>(R.id.btnLoginGoogle).performClick(); idle()
        val started = shadowOf(a).nextStartedActivityForResult
        assertEquals(3, started.requestCode)
        shadowOf(a).receiveResult(started.intent, Activity.RESULT_OK, Intent()); idle()
        assertEquals(a.getString(R.string.sign_in_failed), ShadowToast.getTextOfLatestToast())
        a.findViewById<android.widget.EditText>(R.id.inputPassword).setText("secret12")
        a.findViewById<View>(R.id.btnLogin).performClick(); idle()
        assertEquals("a@b.com", FirebaseAuth.getInstance().currentUser?.email)
        assertTrue(a.isFinishing)
        val prefs = android.preference.PreferenceManager.getDefaultSharedPreferences(a)
        assertEquals(String(org.apache.commons.codec.binary.Hex.encodeHex(org.apache.commons.codec.digest.DigestUtils.md5("secret12"))), prefs.getString("password", null))
    }

    @org.junit.Ignore @Test
    fun deleteAccount() {
        newUser("d@b.com", "secret12")
        FirebaseAuth.getInstance().signInWithEmailAndPassword("d@b.com", "secret12")
        val c = Robolectric.buildActivity(LoginActivity::class.java, Intent().putExtra(LoginActivity.EXTRA_DELETE_ACCOUNT, true)).setup()
        val a = c.get(); idle()
        a.findViewById<android.widget.EditText>(R.id.inputPassword).setText("secret12")
        a.findViewById<View>(R.id.btnLogin).performClick(); idle()
        assertNull(FirebaseAuth.getInstance().currentUser)
        assertEquals(2, shadowOf(a).resultCode)
    }

    private fun waitUntil(what: () -> Boolean) {
        val end = System.currentTimeMillis() + 10000
        while (!what() && System.currentTimeMillis() < end) { Thread.sleep(50); idle() }
    }

    @Test
    fun shopListsBuysAndHistory() {
        val c = Robolectric.buildActivity(ShopActivity::class.java).setup()
        val a = c.get()
        idle()
        println("DBG fragments=" + a.supportFragmentManager.fragments + " items=" + Realm.getDefaultInstance().where(PurchaseItem::class.java).count() + " toast=" + ShadowToast.getTextOfLatestToast())
        waitUntil { Realm.getDefaultInstance().where(PurchaseItem::class.java).isNotNull("name").count() == 3L }
        println("DBG2 items=" + Realm.getDefaultInstance().where(PurchaseItem::class.java).count() + " toast=" + ShadowToast.getTextOfLatestToast())
        org.robolectric.shadows.ShadowLog.getLogs().forEach { if (it.type >= 4) println("LOG " + it.tag + ": " + it.msg + " " + it.throwable) }
        assertEquals(3L, Realm.getDefaultInstance().where(PurchaseItem::class.java).isNotNull("name").count())
        val rv = a.findViewById<RecyclerView>(R.id.recyclerView)
        rv.measure(0, 0); rv.layout(0, 0, 1000, 2000)
        assertEquals(3, rv.adapter!!.itemCount)
        // signed out -> login
        rv.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<View>(R.id.btnBuy).performClick(); idle()
        assertEquals(LoginActivity::class.java.name, shadowOf(a).nextStartedActivity.component!!.className)
        // signed in, verified
        val auth = FirebaseAuth.getInstance()
        auth.createUserWithEmailAndPassword("s@b.com", "secret12")
        auth.currentUser!!.sendEmailVerification(); auth.openVerificationLinkForTest("s@b.com"); auth.currentUser!!.reload(); idle()
        rv.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<View>(R.id.btnBuy).performClick(); idle()
        assertEquals(0L, Realm.getDefaultInstance().where(PurchaseHistory::class.java).count())
        // verified purchase written to firestore
        FirebaseFirestore.getInstance().document("users/${auth.currentUser!!.uid}/purchases/GPA.1")
            .set(mapOf("sku" to "ad_free", "verified" to true, "time" to Timestamp(Date()), "token" to "t"))
        idle()
        waitUntil { Realm.getDefaultInstance().where(PurchaseHistory::class.java).count() == 1L }
        assertEquals(1L, Realm.getDefaultInstance().where(PurchaseHistory::class.java).equalTo("purchase.sku", "ad_free").equalTo("verified", true).count())
        c.pause().stop().destroy()
    }

    @Test
    fun billingGate() {
        val c = Robolectric.buildActivity(ShopActivity::class.java).setup()
        idle()
        val m = BillingManager(c.get(), object : BillingManager.PurchaseListener {
            override fun onPurchasesUpdated(purchases: List<com.android.billingclient.api.Purchase>) {}
            override fun refreshFragments() {}
        })
        idle()
        assertNull(m.findPurchase("ad_free"))
        BillingClient.addTestPurchase("ad_free")
        assertNotNull(m.findPurchase("ad_free"))
        assertNull(m.findPurchase("private_box"))
    }
}
