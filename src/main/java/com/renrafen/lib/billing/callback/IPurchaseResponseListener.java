package com.renrafen.lib.billing.callback;

import com.android.billingclient.api.Purchase;

import java.util.List;

/**
 * Result of a purchase flow; onSuccess gets only the purchases whose signature is valid.
 */
public interface IPurchaseResponseListener {
    void onSuccess(int responseCode, List<Purchase> purchases);

    /**
     * Only the response code; no purchases are passed on failure.
     */
    void onFailure(int responseCode);
}
