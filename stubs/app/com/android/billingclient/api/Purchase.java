// Stand-in for the Play Billing client library. No billing service stands behind it: it answers unpaid.
package com.android.billingclient.api;

import java.util.Collections;
import java.util.List;

/** Only made through BillingClient.testPurchaseToken: purchased, not acknowledged. */
public final class Purchase {
    public static final class PurchaseState {
        public static final int PURCHASED = 1;
        public static final int PENDING = 2;
        private PurchaseState() {}
    }

    private final String packageName, productId, token;

    Purchase(String packageName, String productId, String token) {
        this.packageName = packageName; this.productId = productId; this.token = token;
    }

    public String getPackageName() { return packageName; }
    public List<String> getProducts() { return Collections.singletonList(productId); }
    public String getPurchaseToken() { return token; }
    public int getPurchaseState() { return PurchaseState.PURCHASED; }
}
