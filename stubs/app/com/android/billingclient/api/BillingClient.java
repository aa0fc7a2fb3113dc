// Stand-in for the Play Billing client library. No billing service stands behind it: it answers unpaid.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class BillingClient {
    /**
     * Test hook, set by tests only. While non-null the account counts as paid: queryPurchasesAsync
     * and launchBillingFlow report one purchased, unacknowledged subscription with this token for
     * the product last asked about on the client.
     */
    public static volatile String testPurchaseToken;

    public static final class BillingResponseCode {
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int ERROR = 6;
        public static final int ITEM_ALREADY_OWNED = 7;
        private BillingResponseCode() {}
    }

    public static final class ProductType {
        public static final String SUBS = "subs";
        private ProductType() {}
    }

    public static final class Builder {
        private final Context context;
        private PurchasesUpdatedListener listener;
        private Builder(Context context) { this.context = context; }
        public Builder setListener(PurchasesUpdatedListener listener) { this.listener = listener; return this; }
        public Builder enablePendingPurchases(PendingPurchasesParams params) { return this; }
        public Builder enableAutoServiceReconnection() { return this; }
        public BillingClient build() { return new BillingClient(context, listener); }
    }

    public static Builder newBuilder(Context context) { return new Builder(context); }

    private final Context context;
    private final PurchasesUpdatedListener listener;
    private final Handler main = new Handler(Looper.getMainLooper());
    private volatile boolean ready;
    private volatile String productId;

    private BillingClient(Context context, PurchasesUpdatedListener listener) {
        this.context = context; this.listener = listener;
    }

    public boolean isReady() { return ready; }

    /**
     * Always reports OK on the next main-looper turn here; the real client binds to the Play
     * Store's billing service and can fail or disconnect.
     */
    public void startConnection(final BillingClientStateListener state) {
        main.post(new Runnable() { public void run() {
            ready = true; state.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK));
        } });
    }

    public void endConnection() { ready = false; main.removeCallbacksAndMessages(null); }

    /**
     * Details are built from each asked id here, not fetched from Play.
     */
    public void queryProductDetailsAsync(QueryProductDetailsParams params,
            final ProductDetailsResponseListener answer) {
        final List<ProductDetails> list = new ArrayList<>();
        for (QueryProductDetailsParams.Product product : params.products) {
            productId = product.productId; list.add(new ProductDetails(product.productId));
        }
        main.post(new Runnable() { public void run() {
            answer.onProductDetailsResponse(new BillingResult(BillingResponseCode.OK),
                    new QueryProductDetailsResult(list));
        } });
    }

    /**
     * No purchase screen opens here: without testPurchaseToken the listener gets USER_CANCELED and
     * null, otherwise OK and the fake purchase, where the real client shows Google Play's purchase
     * flow.
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        productId = params.products.get(0).productDetails.getProductId();
        final List<Purchase> owned = owned();
        main.post(new Runnable() { public void run() {
            if (owned.isEmpty()) listener.onPurchasesUpdated(
                    new BillingResult(BillingResponseCode.USER_CANCELED), null);
            else listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.OK), owned);
        } });
        return new BillingResult(BillingResponseCode.OK);
    }

    public void queryPurchasesAsync(QueryPurchasesParams params, final PurchasesResponseListener answer) {
        final List<Purchase> owned = owned();
        main.post(new Runnable() { public void run() {
            answer.onQueryPurchasesResponse(new BillingResult(BillingResponseCode.OK), owned);
        } });
    }

    private List<Purchase> owned() {
        String token = testPurchaseToken, product = productId;
        if (token == null || product == null) return new ArrayList<>();
        return new ArrayList<>(Collections.singletonList(
                new Purchase(context.getPackageName(), product, token)));
    }
}
