// Stand-in for Google Play Billing's SkuDetails (com.android.billingclient.api). No store is asked: the
// description and price are worked out from the SKU name alone (see BillingClient.querySkuDetailsAsync).
package com.android.billingclient.api;

/**
 * Store entry of one SKU: its id, a description for the buy button and a formatted price.
 */
public final class SkuDetails {
    private final String sku;
    private final String description;
    private final String price;

    SkuDetails(String sku, String description, String price) {
        this.sku = sku;
        this.description = description;
        this.price = price;
    }

    public String getSku() {
        return sku;
    }

    public String getDescription() {
        return description;
    }

    public String getPrice() {
        return price;
    }

    @Override
    public String toString() {
        return "SkuDetails: " + sku + " " + price;
    }
}
