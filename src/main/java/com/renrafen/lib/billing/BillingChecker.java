package com.renrafen.lib.billing;

import com.android.billingclient.api.Purchase;

/**
 * Keeps the last purchase whose signature was checked.
 */
public class BillingChecker {

    /**
     * Volatile so a purchase set on one thread is seen by readers on other threads.
     */
    private static volatile Purchase sLastPurchase;

    public static void setLastPurchase(Purchase purchase) {
        sLastPurchase = purchase;
    }
}
