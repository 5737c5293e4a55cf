// Stand-in for Google Play Billing's BillingResult (com.android.billingclient.api), which no registry serves.
package com.android.billingclient.api;

/**
 * Outcome of a billing call: a BillingClient.BillingResponseCode and a message for the log.
 */
public final class BillingResult {
    private final int responseCode;
    private final String debugMessage;

    BillingResult(int responseCode, String debugMessage) {
        this.responseCode = responseCode;
        this.debugMessage = debugMessage;
    }

    public int getResponseCode() {
        return responseCode;
    }

    public String getDebugMessage() {
        return debugMessage;
    }
}
