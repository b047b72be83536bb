package com.renrafen.lib.billing.callback;

import com.android.billingclient.api.Purchase;

import java.util.List;

/**
 * Result of a purchase query: the valid purchases.
 */
public interface IQueryResponseListener {
    /**
     * Purchases failing the signature check are left out.
     */
    void onSkuListResponse(int responseCode, List<Purchase> purchases);
}
