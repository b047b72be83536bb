package com.renrafen.lib.billing.callback;

import com.android.billingclient.api.PurchaseHistoryResponseListener;

/**
 * Result of a purchase history query.
 */
public interface IPurchaseHistoryRespnseListener extends PurchaseHistoryResponseListener {
}
