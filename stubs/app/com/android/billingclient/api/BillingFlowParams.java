// Stand-in for the Play Billing client library. No billing service stands behind it: it answers unpaid.
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.List;

public final class BillingFlowParams {
    final List<ProductDetailsParams> products;
    private BillingFlowParams(List<ProductDetailsParams> products) { this.products = products; }
    public static Builder newBuilder() { return new Builder(); }

    public static final class Builder {
        private List<ProductDetailsParams> products = new ArrayList<>();
        private Builder() {}
        public Builder setProductDetailsParamsList(List<ProductDetailsParams> list) {
            products = new ArrayList<>(list); return this;
        }
        /**
         * Dropped here, unlike the real builder.
         */
        public Builder setObfuscatedAccountId(String id) { return this; }
        public BillingFlowParams build() { return new BillingFlowParams(products); }
    }

    public static final class ProductDetailsParams {
        final ProductDetails productDetails;
        private ProductDetailsParams(ProductDetails productDetails) { this.productDetails = productDetails; }
        public static Builder newBuilder() { return new Builder(); }

        public static final class Builder {
            private ProductDetails productDetails;
            private Builder() {}
            public Builder setProductDetails(ProductDetails details) { productDetails = details; return this; }
            /**
             * Ignored here, so the chosen offer never reaches the flow.
             */
            public Builder setOfferToken(String token) { return this; }
            public ProductDetailsParams build() { return new ProductDetailsParams(productDetails); }
        }
    }
}
