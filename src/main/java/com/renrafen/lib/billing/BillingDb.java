/*
 * Each SKU and function gets its own boolean under a prefixed key, so a SKU id and a function type
 * with the same text do not collide. Writes go through apply, so they reach disk asynchronously,
 * while a read right after sees the new value in this process.
 */
package com.renrafen.lib.billing;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Local cache of the billing state in SharedPreferences: which SKUs are bought, which functions are
 * unlocked, and whether subscriptions are supported.
 */
public class BillingDb {

    private static final String SP_NAME = "billing_db";
    private static final String KEY_SKU = "sku_";
    private static final String KEY_FUNCTION = "function_";
    private static final String KEY_SUBSCRIPTION_SUPPORTED = "subscription_supported";

    private final SharedPreferences mSp;

    public BillingDb(Context context) {
        mSp = context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
    }

    public void setSkuBought(String skuId, boolean bought) {
        mSp.edit().putBoolean(KEY_SKU + skuId, bought).apply();
    }

    public boolean isSkuBought(String skuId) {
        // A SKU never stored reads as not bought.
        return mSp.getBoolean(KEY_SKU + skuId, false);
    }

    public void setFunctionSupport(String functionType, boolean support) {
        mSp.edit().putBoolean(KEY_FUNCTION + functionType, support).apply();
    }

    public boolean isFunctionSpport(String functionType) {
        // A function never stored reads as unsupported.
        return mSp.getBoolean(KEY_FUNCTION + functionType, false);
    }

    /**
     * @return 0 unknown, 1 supported, 2 not supported
     */
    public int getSubscriptionSupported() {
        // Before any update this is 0, that is unknown.
        return mSp.getInt(KEY_SUBSCRIPTION_SUPPORTED, 0);
    }

    /**
     * Stores the int as given, with no check that it lies in 0 to 2.
     */
    public void updateSubscriptionSupported(int supported) {
        mSp.edit().putInt(KEY_SUBSCRIPTION_SUPPORTED, supported).apply();
    }
}
