/*
 * Tests the shop and the purchase gates built on it. A local server supplies the item list, and
 * `BillingClient.addTestPurchase` records payments. Firestore documents under
 * "users/<uid>/purchases" mark them verified. Purchases are stored in Realm as `PurchaseHistory`
 * rows with a `verified` flag. The ad rows, the private-box limit and the browser lock read that
 * state. Every activity controller a test opens is kept in `opened` and destroyed after the test,
 * together with the server.
 */
package com.daltano.watercat.shop

import android.content.Intent
import android.view.View
import android.widget.CheckBox
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.android.billingclient.api.BillingClient
import com.daltano.materialpreference.PreferenceManager
import com.daltano.watercat.AppTest
import com.daltano.watercat.R
import com.daltano.watercat.TestServer
import com.daltano.watercat.account.md5
import com.daltano.watercat.account.newUser
import com.daltano.watercat.activity.LoginActivity
import com.daltano.watercat.activity.MainActivity
import com.daltano.watercat.activity.ShopActivity
import com.daltano.watercat.adapter.NativeAdViewHolder
import com.daltano.watercat.fragment.PurchaseHistoryFragment
import com.daltano.watercat.fragment.ShopSkuFragment
import com.daltano.watercat.fragment.TaskListFragment
import com.daltano.watercat.model.DownloadTask
import com.daltano.watercat.model.PurchaseHistory
import com.google.firebase.Timestamp
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.mikepenz.materialdrawer.widget.MaterialDrawerSliderView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.util.Date

/** Issue 17: the shop over the billing, Firestore and ads stand-ins, and the purchase gates. */
class ShopTest : AppTest() {
    private val auth get() = FirebaseAuth.getInstance()
    private val store get() = FirebaseFirestore.getInstance()
    /**
     * A new server per test instance, closed in `close`.
     */
    private val server = TestServer()
    private val opened = ArrayList<ActivityController<*>>()

    @Before
    fun serveItems() {
        setOnline()
        grantStorage()
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("purchaseItemsUrl",
            server.serve("/purchaseItems.json", File("stubs/shop/purchaseItems.json").readBytes())).commit()
    }

    @After
    fun close() {
        opened.forEach { it.pause().stop().destroy() }
        server.close()
    }

    /**
     * Counts the Realm purchase rows for one SKU that have the given verified state.
     */
    private fun purchases(sku: String, verified: Boolean) = realm {
        it.where(PurchaseHistory::class.java).equalTo("purchase.sku", sku).equalTo("verified", verified).count()
    }

    private fun startMain(): MainActivity {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().also { opened += it }.get()
        // `MainActivity` is treated as ready only once its master fragment is the task list.
        idleUntil { main.supportFragmentManager.findFragmentByTag("tag_master") is TaskListFragment }
        return main
    }

    private fun RecyclerView.laidOut() = apply {
        measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY))
        layout(0, 0, 1000, 2000)
    }

    /**
     * The 2000-pixel layout must hold every row: a row that is not laid out has no view holder,
     * and `!!` throws.
     */
    private fun RecyclerView.rowTexts(id: Int) = laidOut().let { (0 until adapter!!.itemCount).map { i ->
        findViewHolderForAdapterPosition(i)!!.itemView.findViewById<TextView>(id).text.toString() } }

    private fun ShopActivity.list(tab: Class<*>) =
        supportFragmentManager.fragments.first { tab.isInstance(it) }.requireView().findViewById<RecyclerView>(R.id.recyclerView)

    /** Opens the shop and waits until its store tab lists the three items of the server's list. */
    private fun openShop(intent: Intent? = null): ShopActivity {
        // The intent is null when the test opens the shop directly rather than from the drawer.
        val shop = Robolectric.buildActivity(ShopActivity::class.java, intent).setup().also { opened += it }.get()
        idleUntil { shop.list(ShopSkuFragment::class.java).adapter?.itemCount == 3 }
        return shop
    }

    /** The server marks a purchase of the signed-in user verified, as after a real payment. */
    private fun verify(orderId: String, sku: String) = store.document("users/${auth.currentUser!!.uid}/purchases/$orderId")
        .set(mapOf("sku" to sku, "verified" to true, "time" to Timestamp(Date()), "token" to "token-$orderId"))

    @Test
    fun shopFromTheDrawerListsTheServerItemsAndBuyingAsksForLoginOrEndsUnpaid() {
        val main = startMain()
        // Drawer item 5 starts `ShopActivity`, and its intent is used to build the shop.
        main.findViewById<MaterialDrawerSliderView>(R.id.mainSlider).setSelection(5L, true)
        val shop = openShop(shadowOf(main).nextStartedActivity)
        val list = shop.list(ShopSkuFragment::class.java)
        assertEquals(listOf("Ad free", "Private box", "Protected web browser"), list.rowTexts(R.id.title))
        // Every item's price reads "N/A".
        assertEquals(listOf("N/A", "N/A", "N/A"), list.rowTexts(R.id.price))
        fun buy() {
            list.laidOut().findViewHolderForAdapterPosition(0)!!.itemView.findViewById<View>(R.id.btnBuy).performClick()
            idleUntil { true }
        }

        buy()
        // With no signed-in user, Buy starts `LoginActivity`.
        assertEquals(LoginActivity::class.java.name, shadowOf(shop).nextStartedActivity.component!!.className)
        // Back from the login screen, the shop's coroutines still run: a refresh ends its loading dialog.
        opened.last().pause().stop().restart().start().resume()
        shadowOf(shop).clickMenuItem(R.id.action_refresh)
        val loading = ShadowDialog.getLatestDialog()
        assertTrue(loading.isShowing)
        idleUntil { !loading.isShowing }
        // A signed-in but unverified user gets a toast asking to verify the email.
        val email = newUser()
        idleUntil { true }
        val toasts = ShadowToast.shownToastCount()
        buy()
        assertEquals(toasts + 1, ShadowToast.shownToastCount())
        assertEquals(app.getString(R.string.please_verify_email_to_buy), ShadowToast.getTextOfLatestToast())

        auth.currentUser!!.sendEmailVerification()
        auth.openVerificationLinkForTest(email)
        auth.currentUser!!.reload()
        // With a verified email, Buy shows no toast and starts no activity. Nothing is recorded in
        // Realm or in Firestore.
        buy()
        assertEquals(toasts + 1, ShadowToast.shownToastCount())
        assertNull(shadowOf(shop).nextStartedActivity)
        assertEquals(0L, realm { it.where(PurchaseHistory::class.java).count() })
        assertTrue(store.collection("users/${auth.currentUser!!.uid}/purchases").get().result!!.isEmpty)
    }

    @Test
    fun historyListsVerifiedPurchasesOnceAndRestoreUploadsTheMissingOnes() {
        newUser(verified = true)
        val shop = openShop()
        verify("GPA.1", "private_box")
        // GPA.2 is not verified, so it must not appear in the history.
        store.document("users/${auth.currentUser!!.uid}/purchases/GPA.2").set(mapOf("sku" to "ad_free", "verified" to false))
        val history = shop.list(PurchaseHistoryFragment::class.java)
        idleUntil { history.adapter!!.itemCount == 1 }
        assertEquals(listOf("Private box"), history.rowTexts(R.id.title))
        // Changing the verified purchase's time must not list it twice.
        store.document("users/${auth.currentUser!!.uid}/purchases/GPA.1").update(mapOf("time" to Timestamp(Date(0))))
        idleUntil { true }
        assertEquals(1, history.adapter!!.itemCount)

        val paid = BillingClient.addTestPurchase("ad_free")
        shadowOf(shop).clickMenuItem(R.id.action_restore)
        // Confirming the restore dialog uploads the billing purchase that Firestore lacks, with
        // its token and without a `verified` field.
        latest().press()
        assertEquals(app.getString(R.string.need_restart_app), ShadowToast.getTextOfLatestToast())
        val uploaded = store.document("users/${auth.currentUser!!.uid}/purchases/${paid.orderId}").get().result!!
        assertEquals(paid.purchaseToken, uploaded.getString("token"))
        assertNull(uploaded.getBoolean("verified"))
        // The restored purchase is unverified, so the history still lists only the private box.
        assertEquals(listOf("Private box"), history.rowTexts(R.id.title))
    }

    @Test
    fun taskListShowsAnAdRowUntilAnAdFreePurchase() {
        // One task gives the list a first row to check for an ad.
        realm { it.executeTransaction { r -> r.copyToRealm(DownloadTask(id = 1, url = "http://127.0.0.1/a.zip", name = "a.zip", folder = app.filesDir.path)) } }
        fun firstRow(main: MainActivity): RecyclerView.ViewHolder {
            val list = main.supportFragmentManager.findFragmentByTag("tag_master")!!.requireView().findViewById<RecyclerView>(R.id.recyclerView)
            idleUntil { list.adapter != null }
            return list.laidOut().findViewHolderForAdapterPosition(0)!!
        }
        val free = startMain()
        assertTrue(free.allowAds)
        // While ads are allowed, position 0 of the task list holds a native ad row.
        assertTrue(firstRow(free) is NativeAdViewHolder)
        idleUntil { free.nativeAds.isNotEmpty() }

        BillingClient.addTestPurchase("ad_free")
        // A new `MainActivity` is started because the ad-free purchase is read on start.
        val paid = startMain()
        assertFalse(paid.allowAds)
        assertFalse(firstRow(paid) is NativeAdViewHolder)
    }

    @Test
    fun privateBoxPurchaseLiftsTheTenTaskLimitOnlyOnceVerified() {
        // Ten stored tasks reach the free private-box limit of 10.
        realm { r -> r.executeTransaction { (1..10).forEach { id -> it.copyToRealm(DownloadTask(id = id, url = "http://127.0.0.1/$id.zip", name = "$id.zip", folder = app.filesDir.path, state = 4)) } } }
        newUser(verified = true)
        val main = startMain()
        fun privateBox(): CheckBox {
            // Drawer item 8 shows the "DialogTaskFromTxt" dialog, whose private-box checkbox
            // reflects the limit.
            main.findViewById<MaterialDrawerSliderView>(R.id.mainSlider).setSelection(8L, true)
            idleUntil { true }
            return shown(main, "DialogTaskFromTxt").view(R.id.privateBox)
        }
        val unpaid = privateBox()
        assertFalse(unpaid.isEnabled)
        assertEquals(app.getString(R.string.private_box_reached_max_free, 10), unpaid.text.toString())

        val paid = BillingClient.addTestPurchase("private_box")
        openShop()
        // Opening the shop records the billing purchase in Realm as unverified, which does not yet
        // lift the limit.
        idleUntil { purchases("private_box", false) == 1L }
        assertFalse(privateBox().isEnabled)
        verify(paid.orderId, "private_box")
        idleUntil { purchases("private_box", true) == 1L }
        // Verification turns the same row verified instead of adding another.
        assertEquals(0L, purchases("private_box", false))
        assertTrue(privateBox().isEnabled)
    }

    @Test
    fun browserLockNeedsAVerifiedProtectedWebBrowserPurchase() {
        newUser(verified = true)
        // The lock is on with a stored password, but without a verified purchase the browser opens
        // directly.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("protectWebBrowser", true)
            .putString("password", md5("secret12")).commit()
        fun openBrowser(): MainActivity = startMain().apply {
            findViewById<View>(R.id.btnOpenBrowser).performClick()
            idleUntil { true }
        }
        val unpaid = openBrowser()
        assertTrue(unpaid.supportFragmentManager.findFragmentByTag("BrowserActivity_") != null)
        assertNull(unpaid.supportFragmentManager.findFragmentByTag("dlg_input_pass"))

        openShop()
        verify("GPA.7", "protected_web_browser")
        idleUntil { purchases("protected_web_browser", true) == 1L }
        val paid = openBrowser()
        assertNull(paid.supportFragmentManager.findFragmentByTag("BrowserActivity_"))
        // After a verified protected-browser purchase, opening the browser shows the password
        // dialog instead.
        assertTrue(paid.supportFragmentManager.findFragmentByTag("dlg_input_pass") != null)
    }
}
