// Stand-in for Google Play Billing's SkuDetailsParams (com.android.billingclient.api).
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.List;

/**
 * The SKUs (and their BillingClient.SkuType) that BillingClient.querySkuDetailsAsync describes.
 */
public final class SkuDetailsParams {
    final String skuType;
    final List<String> skus;

    private SkuDetailsParams(String skuType, List<String> skus) {
        this.skuType = skuType;
        this.skus = skus;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static final class Builder {
        private String skuType;
        private List<String> skus = new ArrayList<>();

        private Builder() {
        }

        public Builder setType(String skuType) {
            this.skuType = skuType;
            return this;
        }

        public Builder setSkusList(List<String> skus) {
            this.skus = new ArrayList<>(skus);
            return this;
        }

        /**
         * Unlike the library, whose build() throws IllegalArgumentException without a SKU type,
         * this stub accepts a null type.
         */
        public SkuDetailsParams build() {
            return new SkuDetailsParams(skuType, skus);
        }
    }
}
