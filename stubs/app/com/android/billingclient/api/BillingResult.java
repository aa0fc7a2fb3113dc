// Stand-in for the Play Billing client library. No billing service stands behind it: it answers unpaid.
package com.android.billingclient.api;

public final class BillingResult {
    private final int responseCode;
    BillingResult(int responseCode) { this.responseCode = responseCode; }
    public int getResponseCode() { return responseCode; }
}
