package com.renrafen.lib.billing.callback;

import com.android.billingclient.api.ConsumeResponseListener;

/**
 * Result of consuming a purchase.
 */
public interface IConsumeResponseListener extends ConsumeResponseListener {
}
