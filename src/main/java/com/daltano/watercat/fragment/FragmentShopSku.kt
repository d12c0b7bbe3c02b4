/*
 * Shows the in-app purchase items stored in Realm, fills that store from a remote JSON catalogue,
 * enriches it with Google Play billing details and records completed purchases. The view
 * subscribes to an async Realm query of unpurchased, named items, and each change redraws the
 * list. Once a billing manager is available and the store is empty or holds unnamed items, refresh
 * downloads the catalogue on the activity's IO scope and inserts the new items. On the UI scope it
 * then asks billing for SKU details, which are written back into the items before queryPurchases
 * is called. Purchases reported back are saved as PurchaseHistory rows and mirrored to Firestore
 * under the signed-in user.
 */
package com.daltano.watercat.fragment

import android.content.Intent
import android.content.SharedPreferences
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.afollestad.materialdialogs.MaterialDialog
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ConsumeResponseListener
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsResponseListener
import com.daltano.watercat.R
import com.daltano.watercat.activity.LoginActivity
import com.daltano.watercat.activity.ShopActivity
import com.daltano.watercat.billing.BillingCallback
import com.daltano.watercat.billing.BillingManager
import com.daltano.watercat.util2.exists
import com.daltano.watercat.util2.isAlive
import com.daltano.watercat.util2.noData
import com.daltano.watercat.util2.setVisible
import com.daltano.watercat.util2.toMap
import com.daltano.watercat.model.PurchaseHistory
import com.daltano.watercat.model.PurchaseItem
import com.daltano.watercat.preferences.VersionInfo
import com.daltano.watercat.util.NetworkUtils
import com.daltano.watercat.util.ViewUtils
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import io.realm.Realm
import io.realm.RealmChangeListener
import io.realm.RealmResults
import kotlinx.android.synthetic.main.content_recycler_view.*
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONException
import org.koin.android.ext.android.get
import org.koin.android.ext.android.inject
import java.io.IOException
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

typealias ShopSkuFragment = FragmentShopSku

/**
 * Gets billing events through BillingCallback and listens to its own Realm query so the list
 * redraws whenever matching items change.
 */
class FragmentShopSku : Fragment(), BillingCallback, RealmChangeListener<RealmResults<PurchaseItem>> {

    /**
     * Stays null until onBillingManagerReady and is set back to null by onBillingError; while
     * null, buySku refuses to buy and querySkuDetails sends no query.
     */
    private var billingManager: BillingManager? = null
    /**
     * Backs the adapter; it is null before onViewCreated, so getItemCount reports 0 until then.
     */
    private var purchaseItemResults: RealmResults<PurchaseItem>? = null

    private val auth by inject<FirebaseAuth>()
    private val firestore by inject<FirebaseFirestore>()
    /**
     * Opened on first use from the main thread and closed in onDestroyView; refresh opens its own
     * instance on the IO thread because a Realm instance belongs to the thread that opened it.
     */
    private val realm: Realm by lazy { Realm.getDefaultInstance() }

    private var progressDialog: MaterialDialog? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.content_recycler_view, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        recyclerView.layoutManager = LinearLayoutManager(context!!)
        recyclerView.adapter = SkuAdapter()

        // findAllAsync returns results that load in the background, so the list stays empty until
        // the first onChange delivers them.
        purchaseItemResults = realm.where(PurchaseItem::class.java)
            .equalTo("purchased", false)
            .isNotNull("name")
            .findAllAsync().apply {
                addChangeListener(this@FragmentShopSku)
            }

        val realm = realm
        // Covers the case where billing became ready before this view existed: refresh only if
        // there are no items at all or some item still has a null name.
        if (billingManager != null && (noData(realm.where(PurchaseItem::class.java)) || exists(realm.where(PurchaseItem::class.java).isNull("name"))))
            refresh()
    }

    /**
     * Runs on every change to the query, including the first async load, so the empty message also
     * appears when nothing matches.
     */
    override fun onChange(t: RealmResults<PurchaseItem>) {
        tvEmpty.setVisible(t.isEmpty())
        if (t.isEmpty()) tvEmpty.text = getString(R.string.error_no_skus)
        recyclerView.adapter?.notifyDataSetChanged()
    }

    override fun onDestroyView() {
        purchaseItemResults?.removeChangeListener(this)
        realm.close()
        super.onDestroyView()
    }

    /**
     * Uses the same condition as onViewCreated, so whichever of the two runs while the other's
     * precondition holds triggers the refresh.
     */
    override fun onBillingManagerReady(billingManager: BillingManager) {
        this.billingManager = billingManager

        if (noData(realm.where(PurchaseItem::class.java)) || exists(realm.where(PurchaseItem::class.java).isNull("name")))
            refresh()
    }

    fun refresh() {
        // Throws ClassCastException if the host is not a ShopActivity, since uiScope and ioScope
        // come from that type.
        val activity = activity as ShopActivity

        if (!NetworkUtils.isConnected(activity)) {
            Toast.makeText(activity, R.string.no_network, Toast.LENGTH_SHORT).show()
            return
        }

        progressDialog?.dismiss()
        // Any earlier loading dialog is dismissed first, so repeated refresh calls leave only one
        // on screen.
        progressDialog = ViewUtils.showLoadingDialog(activity)

        val uiScope = activity.uiScope
        val activityCtx = activity.ioScope
        activityCtx.launch {
            try {
                // fetchShopItems throws on any failure, and the catch below turns that into a
                // toast.
                val shopItems = fetchShopItems().toMutableList()

                val realm = Realm.getDefaultInstance()
                realm.use {
                    // skip items that are already stored
                    it.where(PurchaseItem::class.java).isNotNull("name").findAll().forEach {
                        // Removal relies on PurchaseItem equality, so only downloaded items that
                        // compare equal to a stored named item are dropped before the insert.
                        shopItems.remove(it)
                    }

                    realm.beginTransaction()
                    realm.insert(shopItems)
                    realm.commitTransaction()
                }

                uiScope.launch {
                    // SKU details are queried only when something new was inserted: if the server
                    // returns 3 items and all 3 are already stored, the list ends empty and no
                    // query is made.
                    if (shopItems.isNotEmpty() && NetworkUtils.isConnected(activity))
                        querySkuDetails()
                    progressDialog?.dismiss()
                    progressDialog = null
                }

            } catch (e: Throwable) {
                uiScope.launch {
                    progressDialog?.dismiss()
                    progressDialog = null
                    Toast.makeText(activity, R.string.failed, Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    /**
     * Runs the HTTP call synchronously on the calling thread, so it is meant to be called from the
     * IO scope. The URL comes from the purchaseItemsUrl preference or falls back to a string
     * resource. A non-success status, an empty body, an IOException or zero parsable items all end
     * in the exception at the bottom.
     */
    suspend fun fetchShopItems(): List<PurchaseItem> = suspendCancellableCoroutine { continuation ->
        try {
            val request = Request.Builder().url(get<SharedPreferences>().getString("purchaseItemsUrl", null) ?: getString(R.string.purchase_items_url)).build()
            val client = get<OkHttpClient>()
            client.newCall(request).execute().use { response ->
                if (response.isSuccessful) {
                    val jsonStr = response.body()?.string() ?: ""
                    if (jsonStr.isNotEmpty()) {
                        val purchaseItems = ArrayList<PurchaseItem>()
                        val jsonArray = JSONArray(jsonStr)
                        // Elements that fail to parse are skipped: an array of 4 objects with 1
                        // malformed yields 3 items.
                        for (j in 0 until jsonArray.length()) {
                            try {
                                val jsonObject = jsonArray.getJSONObject(j)
                                val purchaseItem = PurchaseItem.fromJson(jsonObject)
                                purchaseItems.add(purchaseItem)
                            } catch (e: JSONException) {
                            }

                        }
                        if (purchaseItems.isNotEmpty()) {
                            continuation.resume(purchaseItems)
                            // Returning here keeps the final resumeWithException from resuming the
                            // continuation a second time.
                            return@suspendCancellableCoroutine
                        }
                    }
                }
            }
        } catch (e: IOException) {
            e.printStackTrace()
        }

        continuation.resumeWithException(Exception("Failed to get shop items"))
    }

    private fun querySkuDetails() {
        val activity = activity

        if (activity == null || !activity.isAlive()) return

        // Collects the SKU of every stored item, purchased or not; readSku()!! throws if any item
        // has a null SKU.
        val skuList = mutableListOf<String>().apply {
            for (purchaseItem in realm.where(PurchaseItem::class.java).findAll()) {
                add(purchaseItem.readSku()!!)
            }
        }
        billingManager?.querySkuDetailsAsync(BillingClient.SkuType.INAPP, skuList, object : SkuDetailsResponseListener {
            override fun onSkuDetailsResponse(result: BillingResult, skuDetailsList: List<SkuDetails>?) {
                val activity1 = this@FragmentShopSku.activity
                // The response arrives asynchronously, so the fragment may already be detached and
                // its views gone by then.
                if (activity1 == null || !activity1.isAlive()) {
                    Log.i("FragmentShopSku", "No need to show an error - activity is finishing already")
                    return
                }

                if (result.responseCode == BillingClient.BillingResponseCode.OK) {
                    if (skuDetailsList == null || skuDetailsList.isEmpty()) {
                        Log.d("FragmentShopSku", "NULL SKUS from " + skuList.toTypedArray().contentToString())
                        tvEmpty.text = getString(R.string.error_no_skus)
                        tvEmpty.visibility = View.VISIBLE
                    } else {
                        // Details are matched to stored items by SKU and written on a background
                        // transaction; queryPurchases runs only after that write succeeds.
                        realm.executeTransactionAsync(Realm.Transaction { realm ->
                            skuDetailsList.forEach {
                                realm.where(PurchaseItem::class.java)
                                    .equalTo("sku", it.sku)
                                    .findFirst()?.assignDetails(it)
                            }
                            realm.commitTransaction()
                            realm.beginTransaction()
                            // Items whose name is still null are deleted so the null-name check in
                            // onViewCreated and onBillingManagerReady does not trigger another
                            // refresh for them.
                            realm.where(PurchaseItem::class.java).isNull("name").findAll().deleteAllFromRealm()
                        }, Realm.Transaction.OnSuccess { billingManager?.queryPurchases() })

                        // Hidden right away, before the async transaction has finished writing the
                        // details.
                        tvEmpty.visibility = View.INVISIBLE
                    }
                } else
                    onBillingError(result.responseCode)

                recyclerView.adapter?.notifyDataSetChanged()
            }
        })
    }

    /**
     * Binds rows straight from purchaseItemResults; one click listener serves every buy button,
     * and the button tag carries the row's SKU.
     */
    private inner class SkuAdapter : RecyclerView.Adapter<SkuAdapter.SkuViewHolder>(), View.OnClickListener {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SkuViewHolder {
            return SkuViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.model_sku, parent, false))
        }

        override fun onBindViewHolder(holder: SkuViewHolder, position: Int) {
            val skuDetails = purchaseItemResults!![position]!!
            holder.buyButton.tag = skuDetails.readSku()
            holder.titleView.text = skuDetails.readName()
            holder.priceView.text = skuDetails.readPriceText()
            holder.descriptionView.text = skuDetails.readPrice()
            holder.freeDescriptionView.text = skuDetails.readFreeDescription()
            holder.freeDescriptionView.setVisible(!skuDetails.readFreeDescription().isNullOrBlank())

            // the app's own version code and name
            if (skuDetails.readMinVersionCode()!! > 40) {
                holder.minVersionView.text = getString(R.string.available_in_version_,
                    skuDetails.readMinVersionName(), skuDetails.readMinVersionCode(),
                    "1.2.8", 40)
            } else
                holder.minVersionView.visibility = View.GONE

            // On an API 26 device, an item with minimum API 28 shows both Android version names
            // and both numbers; otherwise the label is hidden.
            if (Build.VERSION.SDK_INT < skuDetails.readMinApi()!!) {
                holder.minApiView.text = getString(R.string.requires_api_,
                    VersionInfo.androidVersionName(skuDetails.readMinApi()!!), skuDetails.readMinApi(),
                    VersionInfo.androidVersionName(Build.VERSION.SDK_INT), Build.VERSION.SDK_INT)
            } else
                holder.minApiView.visibility = View.GONE
        }

        override fun getItemCount(): Int {
            return if (purchaseItemResults == null) 0 else purchaseItemResults!!.size
        }

        override fun onClick(v: View?) {
            // The tag was set to the SKU in onBindViewHolder, so it identifies which item to buy.
            buySku(v!!.tag.toString())
        }

        inner class SkuViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

            val titleView = itemView.findViewById<TextView>(R.id.title)
            val descriptionView = itemView.findViewById<TextView>(R.id.description)
            val freeDescriptionView = itemView.findViewById<TextView>(R.id.freeDescription)
            val priceView = itemView.findViewById<TextView>(R.id.price)
            val minApiView = itemView.findViewById<TextView>(R.id.minAPI)
            val minVersionView = itemView.findViewById<TextView>(R.id.minVersion)
            val buyButton = itemView.findViewById<Button>(R.id.btnBuy).apply {
                setOnClickListener(this@SkuAdapter)
            }
        }
    }

    /**
     * The checks run in this order: network, then a billing manager whose client reports OK, then
     * a signed-in user (otherwise the login screen opens), then a verified email; any failure
     * stops the purchase.
     */
    private fun buySku(sku: String) {
        if (!NetworkUtils.isConnected(context!!)) {
            Toast.makeText(context, R.string.no_network, Toast.LENGTH_SHORT).show()
            return
        } else if (billingManager == null || billingManager!!.getBillingClientResponseCode() != BillingClient.BillingResponseCode.OK) {
            Toast.makeText(context, R.string.error_billing_unavailable, Toast.LENGTH_LONG).show()
            return
        }

        val user = auth.currentUser
        if (user == null) {
            startActivity(Intent(context, LoginActivity::class.java))
            return
        } else if (!user.isEmailVerified) {
            Toast.makeText(context, R.string.please_verify_email_to_buy, Toast.LENGTH_SHORT).show()
            return
        }

        val purchase = billingManager!!.findPurchase(sku)
        // An owned purchase of this SKU with no verified PurchaseHistory row is consumed first,
        // and the purchase flow starts in the consume callback whatever the consume result;
        // otherwise the flow starts at once.
        if (purchase != null && noData(realm.where(PurchaseHistory::class.java).equalTo("purchase.sku", sku).equalTo("verified", true))) {
            billingManager?.consumeAsync(purchase.purchaseToken, ConsumeResponseListener { _, _ ->
                billingManager?.initiatePurchaseFlow(sku, BillingClient.SkuType.INAPP)
            })
        } else {
            billingManager?.initiatePurchaseFlow(sku, BillingClient.SkuType.INAPP)
        }
    }

    override fun onPurchasesUpdated(purchases: List<Purchase>) {
        if (purchases.isEmpty())
            return

        // Without a signed-in user nothing is recorded, because the Firestore path needs the uid.
        val uid = auth.currentUser?.uid ?: return
        // Runs synchronously on the fragment's Realm, so all history rows and purchased flags are
        // written together. The Firestore writes only start here and finish later.
        realm.executeTransaction { realm ->
            for (purchase in purchases) {
                val purchaseHistory = PurchaseHistory(purchase)
                // The linked item is null when no stored item has this SKU, and then no purchased
                // flag is set.
                purchaseHistory.linkPurchaseItem(realm.where(PurchaseItem::class.java).equalTo("sku", purchase.sku).findFirst())
                purchaseHistory.readPurchaseItem()?.assignPurchased(purchaseHistory.readPurchased())

                realm.copyToRealmOrUpdate(purchaseHistory)

                // Each purchase is written to its own document keyed by order id, so a repeated
                // update for the same order overwrites it.
                firestore.document("users/$uid/purchases/${purchaseHistory.readOrderId()}")
                    .set(purchase.toMap())
                    .addOnCompleteListener { task ->
                        if (activity == null || !activity!!.isAlive())
                            return@addOnCompleteListener
                        else if (task.isSuccessful)
                            MaterialDialog(activity!!).show {
                                title(R.string.success)
                                message(R.string.purchase_thanks)
                                positiveButton(android.R.string.ok)
                            }
                        else
                            Toast.makeText(activity, R.string.no_items_bought, Toast.LENGTH_SHORT).show()
                    }
            }
        }
    }

    override fun onBillingError(errCode: Int) {
        // Dropping the manager makes buySku report billing as unavailable until
        // onBillingManagerReady supplies a new one.
        billingManager = null
        when (errCode) {
            BillingClient.BillingResponseCode.BILLING_UNAVAILABLE -> {
                tvEmpty.text = getString(R.string.error_billing_unavailable)
                tvEmpty.visibility = View.VISIBLE
            }
            else -> {
                tvEmpty.text = getString(R.string.error_billing_default)
                tvEmpty.visibility = View.VISIBLE
            }
        }
    }

    companion object {

        /**
         * Passes an empty arguments bundle; the fragment reads no arguments.
         */
        fun newInstance(): FragmentShopSku {
            val fragment = FragmentShopSku()
            val args = Bundle()
            fragment.arguments = args
            return fragment
        }
    }
}
