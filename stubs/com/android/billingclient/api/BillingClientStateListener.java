/* Stand-in for the Google Play Billing library (not served by the registries reached): only what the app calls. */
package com.android.billingclient.api;

public interface BillingClientStateListener {
    void onBillingServiceDisconnected();

    void onBillingSetupFinished(BillingResult billingResult);
}
