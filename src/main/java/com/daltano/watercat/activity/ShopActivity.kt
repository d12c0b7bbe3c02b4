/*
 * Hosts the shop screen: a store tab and a purchase-history tab in a view pager, tied to a
 * BillingManager that reports back through this activity as its purchase listener. Billing
 * readiness and purchase updates go to every attached fragment that implements BillingCallback.
 * This happens when billing reconnects (refreshFragments), when a fragment attaches after billing
 * is ready, or when purchases change. Firebase auth state, watched only between onStart and
 * onStop, drives the login menu item and the history tab's subscription. Restore copies verified
 * purchase records from Firestore into Realm, then uploads any billing purchases that Firestore
 * does not hold yet.
 */
package com.daltano.watercat.activity

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.widget.Toast
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import com.afollestad.materialdialogs.MaterialDialog
import com.android.billingclient.api.Purchase
import com.daltano.watercat.R
import com.daltano.watercat.adapter.TabPagerAdapter
import com.daltano.watercat.billing.BillingCallback
import com.daltano.watercat.billing.BillingManager
import com.daltano.watercat.util2.hasPasswordProvider
import com.daltano.watercat.util2.toMap
import com.daltano.watercat.fragment.PurchaseHistoryFragment
import com.daltano.watercat.fragment.ShopSkuFragment
import com.daltano.watercat.model.PurchaseItem
import com.daltano.watercat.model.PurchaseHistory
import com.daltano.watercat.util.NetworkUtils
import com.daltano.watercat.widget.LockableViewPager
import com.google.android.material.tabs.TabLayout
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import io.realm.Realm
import org.koin.android.ext.android.get

class ShopActivity : ServiceStartingActivity(), BillingManager.PurchaseListener,
    FirebaseAuth.AuthStateListener {

    /**
     * Both are resolved from Koin on first use, not at construction. NONE skips locking, so they
     * must only be touched from the main thread.
     */
    private val authLazy: Lazy<FirebaseAuth> = lazy(LazyThreadSafetyMode.NONE) { get<FirebaseAuth>() }
    private val firestoreLazy: Lazy<FirebaseFirestore> = lazy(LazyThreadSafetyMode.NONE) { get<FirebaseFirestore>() }

    private val auth get() = authLazy.value
    private val firestore get() = firestoreLazy.value

    private lateinit var billingManager: BillingManager

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_shop)

        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar!!)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)

        val tabPagerAdapter = TabPagerAdapter(supportFragmentManager).apply {
            addFragment(ShopSkuFragment.newInstance(), getString(R.string.store))
            addFragment(PurchaseHistoryFragment.newInstance(), getString(R.string.history))
        }

        // The adapter is set first so setupWithViewPager can build one tab per page from it.
        findViewById<LockableViewPager>(R.id.viewPager).adapter = tabPagerAdapter
        findViewById<TabLayout>(R.id.tabs).setupWithViewPager(findViewById<LockableViewPager>(R.id.viewPager))

        // Flushes pending fragment transactions now rather than on a later main-loop pass.
        supportFragmentManager.executePendingTransactions()

        if (!NetworkUtils.isConnected(this)) {
            Toast.makeText(this, R.string.no_network, Toast.LENGTH_LONG).show()
        }

        // Created last. Fragments attached before this line see an uninitialised billingManager in
        // onAttachFragment and depend on a later refreshFragments call instead.
        billingManager = BillingManager(this, this)
    }

    override fun onAttachFragment(fragment: Fragment) {
        super.onAttachFragment(fragment)
        // A tab attached after billing became ready learns it here.
        if (fragment is BillingCallback && ::billingManager.isInitialized && billingManager.responseCode() == 0)
            // Runs only when the manager exists and its response code is 0, the value this class
            // treats as ready throughout.
            fragment.onBillingManagerReady(billingManager)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.shop, menu)
        // The login item shows only while nobody is signed in. The menu is kept so
        // onAuthStateChanged can toggle the item later.
        menu.findItem(R.id.action_login)?.isVisible = auth.currentUser == null
        optionsMenu = menu
        return super.onCreateOptionsMenu(menu)
    }

    override fun onDestroy() {
        billingManager.destroy()
        job.cancel()
        super.onDestroy()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> finish()
            R.id.action_login -> startActivity(Intent(this, LoginActivity::class.java))
            R.id.action_refresh -> {
                // When billing is already connected, only the store tabs re-query. Otherwise both
                // connect callbacks call refreshFragments, so each BillingCallback tab gets
                // onBillingManagerReady or onBillingError whichever way the connection ends.
                if (billingManager.isReady()) {
                    supportFragmentManager.fragments.forEach {
                        if (it is ShopSkuFragment) it.refresh()
                    }
                } else {
                    billingManager.connect(
                        Runnable { refreshFragments() },
                        Runnable { refreshFragments() }
                    )
                }
            }
            // Connectivity is checked only when the user confirms, not when the dialog opens.
            R.id.action_restore -> MaterialDialog(this).show {
                negativeButton(android.R.string.cancel)
                message(R.string.summ_restore_paid)
                positiveButton(R.string.restore) {
                    if (NetworkUtils.isConnected(this@ShopActivity)) {
                        restorePurchases()
                    } else {
                        Toast.makeText(this@ShopActivity, R.string.no_network, Toast.LENGTH_SHORT).show()
                    }
                }
            }
        }
        // Every branch falls through to the base handler, so its result is returned even for items
        // handled here.
        return super.onOptionsItemSelected(item)
    }

    override fun onStart() {
        super.onStart()
        // Registered in onStart and removed in onStop, so auth changes while the screen is stopped
        // are missed. Firebase calls the listener once on registration, so each start re-runs
        // onAuthStateChanged.
        auth.addAuthStateListener(this)
    }

    override fun onStop() {
        auth.removeAuthStateListener(this)
        super.onStop()
    }

    override fun onAuthStateChanged(auth: FirebaseAuth) {
        optionsMenu?.findItem(R.id.action_login)?.isVisible = auth.currentUser == null
        // A password user with an unverified email gets a reload for fresh verification state. If
        // the user is now verified, the activity is recreated so the tabs rebuild; if not, a toast
        // asks for verification. The history tab is not subscribed on this branch.
        if (auth.currentUser.hasPasswordProvider() && !auth.currentUser!!.isEmailVerified) {
            auth.currentUser!!
                .reload()
                .addOnCompleteListener(this) { task ->
                    val user = FirebaseAuth.getInstance().currentUser
                    if (task.isSuccessful && user != null && user.isEmailVerified) {
                        // Posting defers recreate until the completion callback has returned.
                        Handler().post { recreate() }
                    } else {
                        Toast.makeText(this, R.string.please_verify_email_to_buy, Toast.LENGTH_SHORT).show()
                    }
                }
            return
        }
        // Reached whenever the verification branch above was not taken.
        supportFragmentManager.fragments.forEach {
            if (it is PurchaseHistoryFragment) it.subscribeToPurchases()
        }
    }

    override fun onPurchasesUpdated(purchases: List<Purchase>) {
        // Forwards the billing manager's purchase list to every BillingCallback tab, whether store
        // or history.
        supportFragmentManager.fragments.forEach {
            if (it is BillingCallback) it.onPurchasesUpdated(purchases)
        }
    }

    override fun refreshFragments() {
        supportFragmentManager.fragments.forEach {
            if (it is BillingCallback) {
                // Each tab gets the ready callback for response code 0; any other code is passed
                // on to onBillingError unchanged.
                if (billingManager.responseCode() == 0) {
                    it.onBillingManagerReady(billingManager)
                } else {
                    it.onBillingError(billingManager.responseCode())
                }
            }
        }
    }

    private fun restorePurchases() {
        // The checks run in order: billing usable, user signed in, email verified. Each failure
        // ends in a toast or the login screen.
        if (billingManager.responseCode() != 0) {
            Toast.makeText(this, R.string.error_billing_unavailable, Toast.LENGTH_LONG).show()
            return
        }

        val user = auth.currentUser
        if (user == null) {
            startActivity(Intent(this, LoginActivity::class.java))
            return
        }

        if (user.isEmailVerified) {
            // Read here, before the asynchronous query, so the upload step works from the
            // purchases known when the user tapped restore.
            val purchases = billingManager.getPurchases()
            val purchaseCollection = "users/${user.uid}/purchases"
            firestore.collection(purchaseCollection)
                .whereEqualTo("verified", true)
                .get()
                .addOnCompleteListener { task ->
                    val restoredRecords = ArrayList<String>()

                    // Verified records are written to Realm in one transaction. Each record is
                    // linked to the PurchaseItem with the same sku, which is then marked purchased
                    // according to the record's verified flag. A failed or empty query leaves
                    // restored false.
                    var restored = if (task.isSuccessful && task.result != null && !task.result!!.isEmpty) {
                        val snap = task.result!!
                        Realm.getDefaultInstance().use { realm ->
                            realm.executeTransaction {
                                snap.documents.forEach { doc ->
                                    val record = PurchaseHistory(doc)
                                    // findFirst gives null when no item has this sku. The ?. on
                                    // readPurchaseItem then skips marking, but the record is still
                                    // saved.
                                    val item = it.where(PurchaseItem::class.java).equalTo("sku", doc.getString("sku")).findFirst()
                                    record.linkPurchaseItem(item)
                                    record.readPurchaseItem()?.assignPurchased(record.readVerified())
                                    it.copyToRealmOrUpdate(record)
                                }
                            }
                        }
                        // Document ids are collected so the upload below can skip them, matched
                        // against order ids. For example, local purchases A and B with a stored
                        // document A upload only B.
                        restoredRecords.addAll(snap.documents.map { it.id })
                        true
                    } else {
                        false
                    }

                    if (purchases != null && purchases.isNotEmpty()) {
                        purchases
                            .filter { it.orderId !in restoredRecords }
                            .associateBy({ it.orderId }, { it.toMap() })
                            .forEach { (key, value) ->
                                firestore.document("$purchaseCollection/$key").set(value)
                                // Set as soon as a write is started, not when it succeeds.
                                restored = true
                            }
                    }

                    // The message counts either source: records restored into Realm or an upload
                    // that was started.
                    Toast.makeText(this, if (restored) R.string.need_restart_app else R.string.no_items_bought, Toast.LENGTH_SHORT).show()
                    Log.d("ShopActivity", "PURCHASE RESTORATION: $restored")
                }
            return
        }

        Toast.makeText(this, R.string.please_verify_email, Toast.LENGTH_SHORT).show()
    }
}
