/*
 * Listeners get each step of billing set-up and purchase; onSetUpFinished takes a bare response
 * code, where BillingManager's own method takes a BillingResult.
 */
package com.renrafen.lib.billing.callback;

import com.android.billingclient.api.Purchase;

import java.util.List;

/**
 * Steps of the billing set-up and of each purchase.
 */
public interface IBillingCallback {
    void onBeginSetUp();

    void onRetrySetUp();

    void onPurchaseSuccess(CallBackInfo callbackInfo);

    void onPurchaseFailure(CallBackInfo callbackInfo);

    void startPurchaseFlow(CallBackInfo callbackInfo);

    void onSetUpFinished(boolean isSubscriptionSupport, int responseCode);

    void onFirstQueryResponse(int responseCode, List<Purchase> purchases);
}
