package com.renrafen.lib.billing.callback;

/**
 * Registered with the billing manager to hear of purchase updates.
 */
public interface IBillingUpdateListener {
}
