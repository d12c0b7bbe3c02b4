// Stand-in for Play Billing Library 3's BillingClient: connects and knows the SKUs it is asked about, but answers unpaid; only tests add purchases.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

public class BillingClient {
    public @interface BillingResponseCode {
        int SERVICE_DISCONNECTED = -1;
        int OK = 0;
        int USER_CANCELED = 1;
        int BILLING_UNAVAILABLE = 3;
        int ITEM_NOT_OWNED = 8;
    }

    public @interface SkuType {
        String INAPP = "inapp";
    }

    private static final List<JSONObject> ownedPurchases = new ArrayList<>();

    private final Context context;
    private final PurchasesUpdatedListener listener;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private boolean ready;

    private BillingClient(Context context, PurchasesUpdatedListener listener) {
        this.context = context.getApplicationContext();
        this.listener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder(context);
    }

    /** Only tests call this: the store records a purchase of the SKU, as if the user had paid. */
    public static synchronized Purchase addTestPurchase(String sku) {
        try {
            JSONObject json = new JSONObject()
                    .put("orderId", "GPA.test-" + (ownedPurchases.size() + 1))
                    .put("productId", sku)
                    .put("purchaseTime", System.currentTimeMillis())
                    .put("purchaseToken", UUID.randomUUID().toString());
            ownedPurchases.add(json);
            return new Purchase(json.toString(), "");
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Only tests call this: the store forgets every purchase a test added. */
    public static synchronized void clearTestPurchases() { ownedPurchases.clear(); }

    /**
     * Always reports OK on the main looper and never calls onBillingServiceDisconnected; the
     * library binds to Google Play's billing service, which can fail or disconnect.
     */
    public void startConnection(BillingClientStateListener stateListener) {
        ready = true;
        mainHandler.post(() -> stateListener.onBillingSetupFinished(result(BillingResponseCode.OK)));
    }

    public void endConnection() {
        ready = false;
    }

    public boolean isReady() {
        return ready;
    }

    /**
     * Makes up details from each SKU string without asking the store: "pro_version" gets the title
     * "Pro version" and price "N/A", unlike the library, which returns the Google Play listing.
     */
    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener responseListener) {
        if (!ready) {
            mainHandler.post(() -> responseListener.onSkuDetailsResponse(result(BillingResponseCode.SERVICE_DISCONNECTED), null));
            return;
        }
        List<SkuDetails> details = new ArrayList<>();
        try {
            for (String sku : params.getSkusList()) {
                String[] words = sku.split("_");
                StringBuilder title = new StringBuilder();
                for (String word : words)
                    if (!word.isEmpty()) title.append(title.length() == 0 ? word.substring(0, 1).toUpperCase(Locale.US) + word.substring(1) : " " + word);
                details.add(new SkuDetails(new JSONObject()
                        .put("productId", sku)
                        .put("type", params.getSkuType())
                        .put("title", title.toString())
                        .put("description", title.toString())
                        .put("price", "N/A")
                        .toString()));
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        mainHandler.post(() -> responseListener.onSkuDetailsResponse(result(BillingResponseCode.OK), details));
    }

    public Purchase.PurchasesResult queryPurchases(String skuType) {
        if (!ready) return new Purchase.PurchasesResult(null);
        List<Purchase> purchases = new ArrayList<>();
        synchronized (BillingClient.class) {
            try {
                for (JSONObject json : ownedPurchases)
                    purchases.add(new Purchase(new JSONObject(json.toString()).put("packageName", context.getPackageName()).toString(), ""));
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
        return new Purchase.PurchasesResult(purchases);
    }

    /**
     * Shows no purchase screen: each flow ends with USER_CANCELED and null purchases, while the
     * library opens Google Play's purchase dialog.
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (!ready) return result(BillingResponseCode.SERVICE_DISCONNECTED);
        mainHandler.post(() -> listener.onPurchasesUpdated(result(BillingResponseCode.USER_CANCELED), null));
        return result(BillingResponseCode.OK);
    }

    public void consumeAsync(ConsumeParams params, ConsumeResponseListener responseListener) {
        boolean owned;
        synchronized (BillingClient.class) {
            owned = ownedPurchases.removeIf(json -> json.optString("purchaseToken").equals(params.getPurchaseToken()));
        }
        int code = owned ? BillingResponseCode.OK : BillingResponseCode.ITEM_NOT_OWNED;
        mainHandler.post(() -> responseListener.onConsumeResponse(result(code), params.getPurchaseToken()));
    }

    private static BillingResult result(int responseCode) {
        return BillingResult.newBuilder().setResponseCode(responseCode).build();
    }

    public static final class Builder {
        private final Context context;
        private PurchasesUpdatedListener listener;

        private Builder(Context context) {
            this.context = context;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        /**
         * Does nothing here; in the library, build() refuses a client without this call.
         */
        public Builder enablePendingPurchases() {
            return this;
        }

        public BillingClient build() {
            return new BillingClient(context, listener);
        }
    }
}
