// Stand-in for the Play Billing client library. No billing service stands behind it: it answers unpaid.
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.List;

public final class QueryProductDetailsParams {
    final List<Product> products;
    private QueryProductDetailsParams(List<Product> products) { this.products = products; }
    public static Builder newBuilder() { return new Builder(); }

    public static final class Builder {
        private List<Product> products = new ArrayList<>();
        private Builder() {}
        public Builder setProductList(List<Product> list) { products = new ArrayList<>(list); return this; }
        public QueryProductDetailsParams build() { return new QueryProductDetailsParams(products); }
    }

    public static final class Product {
        final String productId;
        private Product(String productId) { this.productId = productId; }
        public static Builder newBuilder() { return new Builder(); }

        public static final class Builder {
            private String productId;
            private Builder() {}
            public Builder setProductId(String id) { productId = id; return this; }
            /**
             * The product type is ignored and never stored here, while the library's builder
             * records it and sends it with the query.
             */
            public Builder setProductType(String type) { return this; }
            public Product build() { return new Product(productId); }
        }
    }
}
