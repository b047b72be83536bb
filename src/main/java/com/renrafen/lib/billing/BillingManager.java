package com.renrafen.lib.billing;

import android.app.Activity;
import android.content.Context;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.renrafen.lib.billing.callback.CallBackInfo;
import com.renrafen.lib.billing.callback.IBillingCallback;
import com.renrafen.lib.billing.callback.IBillingUpdateListener;
import com.renrafen.lib.billing.callback.IConsumeResponseListener;
import com.renrafen.lib.billing.callback.IPurchaseHistoryRespnseListener;
import com.renrafen.lib.billing.callback.IPurchaseResponseListener;
import com.renrafen.lib.billing.callback.IQueryResponseListener;
import com.renrafen.lib.billing.callback.ISkuDetailsResponseListener;
import com.renrafen.lib.billing.function.BillingFunction;

import java.lang.reflect.Constructor;
import java.util.List;

/**
 * Google Play billing for the app: one {@link BillingManagerImpl}, made on first use. It reads the
 * application context from {@link com.renrafen.lib.config.GlobalConfig}, so that must be set first.
 */
public abstract class BillingManager {

    private static BillingManager sInstance;

    /**
     * Creates the single BillingManagerImpl (its constructor is private) and keeps it.
     */
    public static synchronized BillingManager getInstance() {
        // The lock makes sure only one BillingManagerImpl is ever created, even when several
        // threads call this at once.
        if (sInstance == null) {
            try {
                Constructor<BillingManagerImpl> constructor = BillingManagerImpl.class.getDeclaredConstructor();
                // The constructor is private, so reflection is the only way to create the instance
                // from this class.
                constructor.setAccessible(true);
                sInstance = constructor.newInstance();
            } catch (ReflectiveOperationException e) {
                // Rethrown unchecked, so getInstance never returns null.
                throw new IllegalStateException("cannot create BillingManagerImpl", e);
            }
        }
        return sInstance;
    }

    public abstract BillingManager init(String googleApiKey);

    /**
     * Like the one-argument init, with an extra flag for needCrossMatrix.
     */
    public abstract BillingManager init(String googleApiKey, boolean needCrossMatrix);

    public abstract void queryPurchases(IQueryResponseListener listener);

    public abstract BillingManager addProcessCallback(IBillingCallback callback);

    public abstract List<IBillingCallback> getProcessCallback();

    public abstract void querySkuDetailsAsync(String itemType, List<String> skuList, ISkuDetailsResponseListener listener);

    public abstract void querySkuDetailsAsync(String skuId, ISkuDetailsResponseListener listener);

    public abstract void consumPurchases(String purchaseToken, IConsumeResponseListener listener);

    public abstract void queryPurchaseHistoryAsync(String skuType, IPurchaseHistoryRespnseListener listener);

    public abstract boolean isSubscriptionSupported();

    public abstract void registerBillingUpdatesListener(IBillingUpdateListener updateListener);

    public abstract void unregisterBillingUpdatesListener(IBillingUpdateListener updateListener);

    public abstract void initiatePurchaseFlow(Activity activity, String skuId, IPurchaseResponseListener listener);

    public abstract BillingManager addFunction(BillingFunction billingFunction);

    public abstract boolean isFunctionSupport(String functionType);

    /**
     * @return true when any of the given SKUs is bought
     */
    public abstract boolean isSkuBought(String... skuId);

    /**
     * Reads the cached state of a function from the BillingDb of the given context; another app of
     * the same maker calls this by reflection ({@link BillingHelper}).
     */
    protected abstract boolean isFunctionSupport(Context context, String functionType);

    /**
     * Package-private steps mirroring IBillingCallback; only classes of this package can call
     * them.
     */
    abstract void onBeginSetUp();

    abstract void onRetrySetUp();

    abstract void onPurchaseSuccess(CallBackInfo callbackInfo);

    abstract void onPurchaseFailure(CallBackInfo callbackInfo);

    abstract void startPurchaseFlow(CallBackInfo callbackInfo);

    /**
     * Gets the full BillingResult, whereas IBillingCallback.onSetUpFinished gets only its response
     * code.
     */
    abstract void onSetUpFinished(boolean isSubscriptionSupport, BillingResult billingResult);

    abstract void onFirstQueryResponse(int responseCode, List<Purchase> purchases);

    abstract void querySkuDetailAsync();
}
