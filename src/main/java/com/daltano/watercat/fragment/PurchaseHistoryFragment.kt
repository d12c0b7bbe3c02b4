/*
 * Shows the user's purchase history in a list read from the local Realm, and keeps that Realm data
 * in step with the user's verified purchases in Firestore. onViewCreated opens a Realm query
 * sorted newest first and attaches this fragment as its change listener, then starts the Firestore
 * snapshot listener. Each server snapshot is written into Realm in one transaction. That write
 * fires onChange, which refreshes the adapter and picks the empty-state text from the billing
 * state. onDestroyView removes both listeners and closes the Realm.
 */
package com.daltano.watercat.fragment

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.android.billingclient.api.BillingClient.BillingResponseCode
import com.android.billingclient.api.Purchase
import com.daltano.watercat.R
import com.daltano.watercat.billing.BillingCallback
import com.daltano.watercat.billing.BillingManager
import com.daltano.watercat.model.PurchaseItem
import com.daltano.watercat.model.PurchaseHistory
import com.daltano.watercat.util2.setVisible
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.DocumentChange
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.ListenerRegistration
import io.realm.Realm
import io.realm.RealmChangeListener
import io.realm.RealmResults
import io.realm.Sort
import kotlinx.android.synthetic.main.content_recycler_view.*
import org.koin.android.ext.android.inject

class PurchaseHistoryFragment : Fragment(),
        BillingCallback, RealmChangeListener<RealmResults<PurchaseHistory>> {

    companion object {
        fun newInstance(): PurchaseHistoryFragment {
            return PurchaseHistoryFragment().apply {
                arguments = Bundle()
            }
        }
    }

    /**
     * Live results with one row per orderId, newest time first; null until onViewCreated runs, and
     * the adapter reads it directly.
     */
    private var purchaseHistories: RealmResults<PurchaseHistory>? = null
    /**
     * At most one registration is kept, because it is removed before any new subscription and
     * again in onDestroyView.
     */
    private var purchaseListener: ListenerRegistration? = null
    private val auth: FirebaseAuth by inject()
    private val firestore: FirebaseFirestore by inject()
    /**
     * Opened on first access in onViewCreated and closed in onDestroyView; the snapshot callback
     * uses its own instance.
     */
    private val realm by lazy { Realm.getDefaultInstance() }

    // Mirrors the user's verified purchases from Firestore into the local Realm
    fun subscribeToPurchases() {
        // Without this removal, calling the method twice would leave two listeners writing the
        // same changes.
        purchaseListener?.remove()
        val firebaseUser = auth.currentUser
        // Signed-out or unverified users get no new listener, so the list shows only what Realm
        // already holds.
        if (firebaseUser != null && firebaseUser.isEmailVerified)
            purchaseListener = firestore.collection("users/" + firebaseUser.uid + "/purchases")
                    .whereEqualTo("verified", true)
                    .addSnapshotListener {
                        snapshot, e ->
                        if (e != null) {
                            Log.w("FragmentPurchaseHistory", e)
                        } else if (snapshot != null && !snapshot.metadata.isFromCache &&
                                !snapshot.isEmpty) {
                            // Only non-empty snapshots from the server reach here, and the `use`
                            // block closes this separate instance after the transaction.
                            Realm.getDefaultInstance().use {
                                it.executeTransaction { transaction ->
                                    snapshot.documentChanges.forEach { change ->
                                        val purchased = PurchaseHistory(change.document)
                                        // The PurchaseItem is found by the document's sku; when no
                                        // row matches, findFirst gives null and the history has no
                                        // item.
                                        purchased.linkPurchaseItem(
                                                transaction
                                                        .where(PurchaseItem::class.java)
                                                        .equalTo("sku", change.document
                                                                .getString("sku"))
                                                        .findFirst())
                                        // Copies the history's verified value onto the linked
                                        // item; this does nothing when no item was found.
                                        purchased.readPurchaseItem()?.assignPurchased(
                                                purchased.readVerified())
                                        // A removed document clears the item's purchased flag and
                                        // deletes the stored row whose orderId equals the document
                                        // id.
                                        if (change.type == DocumentChange.Type.REMOVED) {
                                            purchased.readPurchaseItem()?.assignPurchased(false)
                                            transaction.where(PurchaseHistory::class.java)
                                                    .equalTo(
                                                            "orderId", change.document.id)
                                                    .findFirst()
                                                    ?.deleteFromRealm()
                                        } else {
                                            // Rows with an empty orderId are never stored; any
                                            // other row is inserted, or updates the existing row.
                                            if (purchased.readOrderId().isNotEmpty()) {
                                                transaction.copyToRealmOrUpdate(purchased)
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
    }

    /**
     * The Realm listener is detached before realm.close(), since the results belong to that
     * instance.
     */
    override fun onDestroyView() {
        purchaseListener?.remove()
        purchaseHistories?.removeChangeListener(this)
        realm.close()
        super.onDestroyView()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?): View? = inflater.inflate(
            R.layout.content_recycler_view, container, false
    )

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        recyclerView.layoutManager = LinearLayoutManager(context!!)
        recyclerView.adapter = PurchaseAdapter()
        // If two rows share orderId "A1", the list shows only one of them.
        purchaseHistories = realm.where(PurchaseHistory::class.java)
                .distinct("orderId")
                .sort("time", Sort.DESCENDING)
                .findAll()
                .also { it.addChangeListener(this) }
        // This subscription starts after the change listener is attached, so rows written from
        // Firestore trigger onChange.
        subscribeToPurchases()
    }

    override fun onChange(results: RealmResults<PurchaseHistory>) {
        tvEmpty.setVisible(results.isEmpty())
        if (results.isEmpty()) {
            // With no billing manager the fallback 3 is BILLING_UNAVAILABLE, so an empty list then
            // shows the billing-unavailable message. With a manager reporting OK, the list shows
            // the plain empty text.
            val responseCode = billingManager?.responseCodeAsBillingResult ?: 3
            if (responseCode != BillingResponseCode.OK)
                onBillingError(responseCode)
            else tvEmpty.text = getString(R.string.empty)
        }
        recyclerView.adapter?.notifyDataSetChanged()
    }

    private var billingManager: BillingManager? = null

    /**
     * Replays onChange once the results are loaded, so the empty text reflects the billing state
     * that is now known.
     */
    override fun onBillingManagerReady(billingManager: BillingManager) {
        this.billingManager = billingManager
        val results = purchaseHistories
        if (results?.isLoaded == true) {
            onChange(results)
        }
    }

    override fun onBillingError(responseCode: Int) {
        // Dropping the manager makes later empty onChange calls use the fallback code 3.
        billingManager = null
        tvEmpty.visibility = View.VISIBLE
        when (responseCode) {
            BillingResponseCode.OK -> tvEmpty.text = getString(R.string.empty)
            BillingResponseCode.BILLING_UNAVAILABLE ->
                tvEmpty.text = getString(R.string.error_billing_unavailable)
            else -> tvEmpty.text = getString(R.string.error_billing_default)
        }
    }

    override fun onPurchasesUpdated(purchases: List<Purchase>) { }

    private inner class PurchaseAdapter : RecyclerView.Adapter<PurchaseAdapter.ViewHolder>() {

        inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            val titleView: TextView = itemView.findViewById(R.id.title)
            val descriptionView: TextView = itemView.findViewById(R.id.description)
            val priceView: TextView = itemView.findViewById(R.id.price)
            val dateView: TextView = itemView.findViewById(R.id.datePurchased)
        }

        private val dateFormat = java.text.DateFormat.getDateInstance()
        private val timeFormat = android.text.format.DateFormat.getTimeFormat(context)

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            // Indexes the live results directly; getItemCount keeps the position inside its size.
            val item = purchaseHistories!![position]!!
            holder.run {
                titleView.text = item.readPurchaseItem()?.readName()
                priceView.text = item.readPurchaseItem()?.readPriceText()
                // The description line shows readPrice, while the price line shows readPriceText.
                descriptionView.text = item.readPurchaseItem()?.readPrice()
                // Both formats get the same timestamp, the time first and then the date, for the
                // formatted_date_time string.
                dateView.text = getString(R.string.formatted_date_time, timeFormat.format(item.readTime()), dateFormat.format(item.readTime()))
            }
        }

        /**
         * Reports zero items until onViewCreated has run the query.
         */
        override fun getItemCount() = if (purchaseHistories == null) 0 else purchaseHistories!!.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val view = LayoutInflater.from(parent.context)
                    .inflate(R.layout.model_sku_purchased, parent, false)
            return ViewHolder(view)
        }
    }
}
