/*
 * Wraps the Play Billing client so that the app's paid features can be checked against purchases.
 * `init` builds the client and a local `BillingDb` and then connects. A successful connection
 * starts a purchase refresh every six hours on a shared background `HandlerThread` and prefetches
 * SKU details. Purchases from a query or a purchase flow are filtered by signature and
 * acknowledged when needed, then recorded per SKU and per registered `BillingFunction` in
 * `BillingDb`. `isFunctionSupport` reads that store and, when cross-app sharing is on, also asks
 * other packages' ".billing" providers. Register functions with `addFunction` and callbacks with
 * `addProcessCallback` before `init`, so the prefetch and the setup notifications see them.
 */
package com.renrafen.lib.billing;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.renrafen.lib.billing.callback.CallBackInfo;
import com.renrafen.lib.billing.callback.IBillingCallback;
import com.renrafen.lib.billing.callback.IBillingUpdateListener;
import com.renrafen.lib.billing.callback.IConsumeResponseListener;
import com.renrafen.lib.billing.callback.IPurchaseHistoryRespnseListener;
import com.renrafen.lib.billing.callback.IPurchaseResponseListener;
import com.renrafen.lib.billing.callback.IQueryResponseListener;
import com.renrafen.lib.billing.callback.ISkuDetailsResponseListener;
import com.renrafen.lib.billing.function.BillingFunction;
import com.renrafen.lib.config.GlobalConfig;
import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * Receives both purchase updates and acknowledgement results from the billing client, because
 * `init` and `handlePurchase` pass `this` as the listener.
 */
public class BillingManagerImpl extends BillingManager implements PurchasesUpdatedListener, AcknowledgePurchaseResponseListener {
    /**
     * Sentinel held in `mBillingClientResponseCode` until a setup attempt finishes;
     * `isBillingCanUse` compares against OK, so this value reads as unusable.
     */
    public static final int BILLING_MANAGER_NOT_INITIALIZED = -1;

    /**
     * Only message code the update handler knows; it removes queued copies before rescheduling, so
     * at most one refresh waits in the queue.
     */
    private static final int MSG_UPDATE	= 1;
    private final BillingUpdateHandle mUpdateHandle;
    /**
     * 6 hours, which is 21,600,000 ms, between automatic purchase refreshes.
     */
    private static final long TIME = TimeUnit.HOURS.toMillis(6);    //自动更新周期
    //私有线程，用于定时更新内购数据
    private static final HandlerThread sHandlerThread = new HandlerThread("update_billing_thread");
    static {
        // Started in the static block because `HandlerThread.getLooper` returns null for a thread
        // that is not alive, and the constructor needs its looper.
        sHandlerThread.start();
    }

    private static final String TAG = "BillingManager";
    /**
     * Used to build the client and the database, and to reach the package manager and content
     * resolver for cross-app lookups.
     */
    private Context mApplicationContext;

    private BillingClient mBillingClient;
    private BillingDb mBillingDb;
    /**
     * Set by the single-sku `initiatePurchaseFlow` and cleared at the end of `onPurchasesUpdated`.
     * While it is non-empty, purchase results are reported to the process callbacks.
     */
    private String mCurrentSkuId;
    /**
     * Holds the SKU type string returned by `getBillingTypeById`, not a `BillingFunction` type.
     */
    private String mCurrentFunctionType;
    /**
     * Listener for the one purchase flow in progress; a new flow overwrites it.
     */
    private IPurchaseResponseListener mPurchaseResponseListener;
    private int mBillingClientResponseCode = BILLING_MANAGER_NOT_INITIALIZED;  // mBillingClient 的初始化情况
    /**
     * Empty until `init` sets it; `BillingUtils` uses it to check every purchase signature.
     */
    private String BASE_64_ENCODED_PUBLIC_KEY = "";

    /*Configuration*/
    private boolean needCrossMatrix = true;
    /**
     * Every purchase update recomputes the bought and supported flags for each function in this
     * list.
     */
    private List<BillingFunction> billingFunctions = new ArrayList<>();
    /**
     * Filled by `addFunction` and used both to classify a SKU id as INAPP or SUBS and as the id
     * list for the detail prefetch.
     */
    private List<String> mInAPPSkuIds = new ArrayList<>();
    private List<String> mSubsSkuIds = new ArrayList<>();
    /**
     * Details caches filled by `querySkuDetailAsync`; `getSkuDetailsFromCache` reads them to
     * launch a purchase without another lookup.
     */
    private List<SkuDetails> mSubSkuDetailsList = new ArrayList<>();
    private List<SkuDetails> mInAppSkuDetailList = new ArrayList<>();


    private ReadWriteLock mFeatureTypeLock = new ReentrantReadWriteLock();
    /**
     * Package list for cross-app lookups, loaded on a background thread in `init`. It stays null
     * until that thread finishes.
     */
    private List<String> mBillingPackages = null;
    /**
     * Count of one, released when the package list has been loaded; `isFunctionSupport` waits on
     * it.
     */
    private CountDownLatch mCountDownLatch;
    private boolean queryBillingPkgFinished;
    private final List<IBillingCallback> mBillingCallbacks = new ArrayList<>();
    private final List<IBillingUpdateListener> mBillingUpdateListeners = new ArrayList<>();
    /**
     * Lets `onFirstQueryResponse` fire for the first completed purchase query only.
     */
    private boolean isFirstQuery = true;
    private ReadWriteLock mCallbackLock = new ReentrantReadWriteLock();
    private ReadWriteLock mBillingUpdatelistenerLock = new ReentrantReadWriteLock();
    private final int TYPE_SUBSCRIPTION_SUPPORTED = 1;
    private final int TYPE_SUBSCRIPTION_UNSUPPORTED = 2;
    private final  int TYPE_SUBSCRIPTION_UNKNOWN = 0;
    /**
     * Tri-state cache of subscription support. 0 means unknown, and the database also returns 0
     * when it holds no stored value.
     */
    private int mIsSubscriptionSupported = TYPE_SUBSCRIPTION_UNKNOWN;
    /**
     * Makes `startAutoUpdate` and `stopAutoUpdate` idempotent.
     */
    private boolean mStarted = false;

    private BillingManagerImpl() {
        // Binds the handler to the shared thread, so the periodic `queryPurchases` runs off the
        // caller's thread.
        mUpdateHandle = new BillingUpdateHandle(sHandlerThread.getLooper());
        mApplicationContext = GlobalConfig.getInstance().getGlobalContext();
    }

    /**
     *
     * @param GoogleApiKey 用于验证购买信息的key
     * @return 实例对象
     */
    @Override
    public BillingManager init(String GoogleApiKey) {
        // Defaults to sharing purchase state across packages.
        return init(GoogleApiKey,true);
    }

    /**
     *
     * @param GoogleApiKey 用于验证购买信息的key
     * @param needCrossMatrix 是否需要跨Matrix应用共享购买信息
     * @return 实例对象
     */
    @Override
    public BillingManager init(String GoogleApiKey, boolean needCrossMatrix){
        this.BASE_64_ENCODED_PUBLIC_KEY = GoogleApiKey;
        this.needCrossMatrix = needCrossMatrix;
        // The client reports purchase changes to this object's `onPurchasesUpdated`.
        mBillingClient = BillingClient.newBuilder(mApplicationContext).enablePendingPurchases().setListener(this).build();
        mBillingDb  = new BillingDb(mApplicationContext);

        // Created before the loader thread starts, so `isFunctionSupport` always finds a latch to
        // wait on once `init` has run.
        mCountDownLatch = new CountDownLatch(1);
        // Callbacks added after this line miss the begin-setup notification.
        onBeginSetUp();
        // The runnable runs only when setup returns OK. It runs inside `onBillingSetupFinished`,
        // before `mBillingClientResponseCode` is updated.
        startServiceConnection(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "startServiceConnection: ");
                // The first message is sent at once, so a purchase query starts right after
                // connecting and then repeats every `TIME`.
                startAutoUpdate();
                // Runs at connection time with whatever SKU ids `addFunction` has collected so
                // far.
                querySkuDetailAsync();
            }
        });
        if (needCrossMatrix){
            // The package scan runs on its own thread so `init` returns without waiting; callers
            // that need the result block on the latch instead.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    mBillingPackages = BillingUtils.getBillingPackages(mApplicationContext);
                    // The list is assigned before the latch is released, so a waiter sees the
                    // loaded list.
                    mCountDownLatch.countDown();
                    queryBillingPkgFinished = true;
                }
            }).start();
        }
        return this;
    }

    @Override
    public void queryPurchases(final IQueryResponseListener listener){
        // Runs at once if the client is ready, otherwise after a reconnect. INAPP is queried
        // synchronously and, when subscriptions are supported and the SUBS query returns OK, the
        // SUBS purchases are appended to the INAPP list. For example, INAPP [A] and SUBS [B]
        // become [A, B], reported with the INAPP response code.
        executeServiceRequest(new Runnable() {
            @Override
            public void run() {
                Purchase.PurchasesResult querySync = mBillingClient.queryPurchases(BillingClient.SkuType.INAPP);
                if(isSubscriptionSupported()){
                    Purchase.PurchasesResult subscription = mBillingClient.queryPurchases(BillingClient.SkuType.SUBS);
                    if (subscription.getResponseCode() == BillingResponseCode.OK) {
                        List<Purchase> queryList = querySync.getPurchasesList();
                        if (queryList != null && subscription.getPurchasesList() != null){
                            queryList.addAll(subscription.getPurchasesList());
                        }
                    }
                }
                // The merged INAPP result carries both kinds of purchase into validation and the
                // database update.
                onQueryPurchasesFinished(querySync,listener);
            }
        });
    }

    private void startAutoUpdate() {
        if (mStarted) {
            return;
        }
        Log.d(TAG, "startAutoUpdate: ");
        mStarted = true;
        mUpdateHandle.startAuto();
    }

    private void stopAutoUpdate() {
        if (!mStarted) {
            return;
        }
        Log.d(TAG, "stopAutoUpdate: ");
        mStarted = false;
        mUpdateHandle.stopAuto();
    }

    /**
     * Self-rescheduling handler: each update message runs a query and then queues the next one
     * `TIME` later.
     */
    private class BillingUpdateHandle extends Handler{
        private BillingUpdateHandle(Looper looper) {
            super(looper);
        }

        public void startAuto() {
            startQuery();
        }

        public void stopAuto() {
            removeMessages(MSG_UPDATE);
        }

        void startQuery() {
            Message msg = new Message();
            msg.what = MSG_UPDATE;
            sendMessage(msg);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg == null) return;
            switch (msg.what) {
                case MSG_UPDATE:
                    Log.d(TAG, "开始更新内购数据: ");
                    // A null listener means the refresh only updates the database and, on the
                    // first run, fires `onFirstQueryResponse`.
                    queryPurchases(null);
                    // Removing queued copies before queuing a delayed one keeps a single refresh
                    // cycle even if `startQuery` ran more than once.
                    removeMessages(MSG_UPDATE);
                    sendEmptyMessageDelayed(MSG_UPDATE,TIME);
            }
        }
    }

    @Override
    public BillingManager addProcessCallback(IBillingCallback callback){
        // Adds each callback at most once, compared by `equals`.
        mCallbackLock.writeLock().lock();
        if(!mBillingCallbacks.contains(callback)){
            mBillingCallbacks.add(callback);
        }
        mCallbackLock.writeLock().unlock();
        return this;
    }

    @Override
    public List<IBillingCallback> getProcessCallback() {
        mCallbackLock.readLock().lock();
        // Returns a copy taken under the read lock, so the caller can iterate it while other
        // threads add callbacks.
        ArrayList<IBillingCallback> database = new ArrayList<>(mBillingCallbacks);
        mCallbackLock.readLock().unlock();
        return database;
    }

    /**
     * Keeps only purchases that pass `BillingUtils.isValidPurchase` with the configured key, then
     * acknowledges them and updates the database before notifying anyone. Returns null without
     * touching the database when no client exists.
     */
    private List<Purchase> onQueryPurchasesFinished(Purchase.PurchasesResult query,IQueryResponseListener listener){
        if (mBillingClient == null) {
            return null;
        }
        List<Purchase> purchase = new ArrayList<>();
        if(query != null){
            List<Purchase> purchasesList = query.getPurchasesList();
            if (purchasesList !=null){
                for (Purchase purchase1 : purchasesList) {
                    if(!BillingUtils.isValidPurchase(purchase1,BASE_64_ENCODED_PUBLIC_KEY))
                        continue;
                    purchase.add(purchase1);
                }
            }
        }
        updatePurchaseInfo(purchase);
        if(listener != null) {
            listener.onSkuListResponse(query.getResponseCode(), purchase);
        }
        // Whichever query completes first, periodic or requested, triggers `onFirstQueryResponse`;
        // later ones do not.
        if (isFirstQuery){
            isFirstQuery = false;
            onFirstQueryResponse(query.getResponseCode(), purchase);
        }
        return purchase;
    }


    @Override
    public void querySkuDetailsAsync(final String itemType, final List<String> skuList, final ISkuDetailsResponseListener listener) {
        executeServiceRequest(new Runnable() {
            @Override
            public void run() {
                SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
                params.setSkusList(skuList).setType(itemType);
                mBillingClient.querySkuDetailsAsync(params.build(),
                        new SkuDetailsResponseListener() {
                            @Override
                            public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
                                listener.onSkuDetailsResponse(billingResult,skuDetailsList);
                            }
                        });
            }
        });
    }
    @Override
    public void querySkuDetailsAsync(String skuId, final ISkuDetailsResponseListener listener) {
        Log.d(TAG, "querySkuDetailsAsync: ");
        List<String> skuList = new ArrayList<>();
        skuList.add(skuId);
        // The type comes from the configured id lists; an id that no function registered gives a
        // null type.
        querySkuDetailsAsync(getBillingTypeById(skuId),skuList,listener);
    }

    @Override
    public void consumPurchases(final String purchaseToken, final IConsumeResponseListener listener) {
        executeServiceRequest(new Runnable() {
            @Override
            public void run() {
                ConsumeParams params = ConsumeParams.newBuilder().setPurchaseToken(purchaseToken).build();
                // The caller's listener is handed to `consumeAsync` as is, so it receives the
                // library's consume result directly.
                mBillingClient.consumeAsync(params,listener);
            }
        });
    }

    @Override
    public void queryPurchaseHistoryAsync(final String skuType, final IPurchaseHistoryRespnseListener listener) {
        executeServiceRequest(new Runnable() {
            @Override
            public void run() {
                // As with the other requests, nothing is reported if reconnecting fails.
                mBillingClient.queryPurchaseHistoryAsync(skuType,listener);
            }
        });
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {  // 内购发生状态变化 回调 查看官方doc
        int responseCode = billingResult.getResponseCode();
        Log.d(TAG, "DebugMessage--onPurchasesUpdated: " + billingResult.getDebugMessage());
        // Captures the current flow state before it is cleared at the end of this method.
        CallBackInfo callbackInfo = new CallBackInfo();
        callbackInfo.setSkuId(mCurrentSkuId);
        callbackInfo.setResponseCode(responseCode);
        callbackInfo.setFunctionType(mCurrentFunctionType);
        if (responseCode == BillingResponseCode.OK) {
            Log.i(TAG, "onPurchasesUpdated() - success - BillingResponse.OK");
            // 服务收到购买请求
            List<Purchase> validPurchases = new ArrayList<>();
            // An OK result without a purchase list is reported to the flow listener as a failure
            // carrying the OK code.
            if (purchases == null) {
                if (mPurchaseResponseListener != null) {
                    mPurchaseResponseListener.onFailure(responseCode);
                }
                return;
            }
            for (Purchase purchase : purchases) {
                // Purchases whose signature does not verify against `BASE_64_ENCODED_PUBLIC_KEY`
                // are dropped without notice.
                if (BillingUtils.verifyValidSignature(BASE_64_ENCODED_PUBLIC_KEY, purchase.getOriginalJson(), purchase.getSignature())) {
                    validPurchases.add(purchase);
                }
            }
            // Process callbacks hear only about updates that follow a flow started with a SKU id;
            // updates arriving with no current SKU skip them.
            if (!TextUtils.isEmpty(mCurrentSkuId)) {
                onPurchaseSuccess(callbackInfo);
            }
            // Acknowledges the new purchases and rewrites the SKU and function flags in
            // `BillingDb` from this list.
            updatePurchaseInfo(validPurchases);
            if (!validPurchases.isEmpty()) {
                // Only the first verified purchase is recorded as the last purchase.
                BillingChecker.setLastPurchase(validPurchases.get(0));
            }

            if (mPurchaseResponseListener != null) {
                mPurchaseResponseListener.onSuccess(responseCode, validPurchases);
            }
        } else {
            // Handle any other error codes.
            Log.i(TAG, "onPurchasesUpdated() - failure - " + responseCode);
            if (mPurchaseResponseListener != null) {
                mPurchaseResponseListener.onFailure(responseCode);
            }
            if (!TextUtils.isEmpty(mCurrentSkuId)) {
                onPurchaseFailure(callbackInfo);
            }
        }
        // Clears the flow state so a later update is not attributed to this flow or sent to its
        // listener.
        mPurchaseResponseListener = null;
        mCurrentSkuId = null;
        mCurrentFunctionType = null;
    }

    private void handlePurchase(final Purchase purchase) {
        // Acknowledged purchases need no further call; the null check also covers list entries.
        if(purchase == null || purchase.isAcknowledged())return;
        int purchaseState = purchase.getPurchaseState();
        Log.d(TAG, "purchaseState=: "+purchaseState);

        // Only PURCHASED is acknowledged; other states, such as pending, are left until a later
        // update or refresh shows them as purchased.
        if (purchaseState == Purchase.PurchaseState.PURCHASED){
            // Acknowledge the purchase if it hasn't already been acknowledged
            AcknowledgePurchaseParams acknowledgePurchaseParams =
                    AcknowledgePurchaseParams.newBuilder()
                            .setPurchaseToken(purchase.getPurchaseToken())
                            .build();
            Log.d(TAG, "acknowledgePurchase");
            mBillingClient.acknowledgePurchase(acknowledgePurchaseParams, this);
        }

    }

    @Override
    public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
        // The acknowledgement result is logged only; no callback or listener hears of it.
        Log.d(TAG, "onAcknowledgePurchaseResponse: "+billingResult.getResponseCode());
    }

    /**
     * Every purchase is passed to `handlePurchase` first, then each registered function's flags
     * are recomputed from the same list.
     */
    private void updatePurchaseInfo(List<Purchase> purchases) {
        // Purchase 需要 进行确认否则会被退款
        for (Purchase purchase: purchases){
            handlePurchase(purchase);
        }

        if (billingFunctions == null) return;

        for (BillingFunction function : billingFunctions) {
            updateFunctionState(purchases, function);
        }
    }

    /**
     * For each SKU of the function, records bought if any purchase lists it; the function is
     * supported if any of its SKUs is bought. For example, SKUs [a, b] with a purchase of b store
     * a=false, b=true and the function as supported. An empty purchase list sets all of them to
     * false.
     */
    private void updateFunctionState(List<Purchase> purchases, BillingFunction function) {
        String functionType = function.getFunctionType();
        List<String> skuIds = function.getSkuIds();

        if (purchases == null || skuIds == null) return;

        boolean isAvailable = false;
        boolean isSubBought;
        for (String skuid : skuIds) {
            isSubBought = false;
            for (Purchase hasPurchase : purchases) {
                if (hasPurchase.getSkus().contains(skuid)){
                    isAvailable = true;
                    isSubBought = true;
                    break;
                }
            }
            mBillingDb.setSkuBought(skuid, isSubBought);
        }
        mBillingDb.setFunctionSupport(functionType, isAvailable);
    }

    /**
     * 启动服务连接，连接成功后回调executeOnSuccess对象,Google内购连接服务
     * @param executeOnSuccess
     */
    private void startServiceConnection(final Runnable executeOnSuccess){
        // Creates a client when none exists, so requests made before `init` can still connect.
        if(mBillingClient == null){
            mBillingClient = BillingClient.newBuilder(mApplicationContext).setListener(this).build();

        }
        mBillingClient.startConnection(new BillingClientStateListener(){
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                Log.d(TAG, "Setup finished. Response code: " + billingResult.getResponseCode());
                Log.d(TAG, "DebugMessage--onBillingSetupFinished: " + billingResult.getDebugMessage());

                int responseCode = billingResult.getResponseCode();
                if (responseCode == BillingResponseCode.OK) {
                    if (executeOnSuccess != null) {
                        executeOnSuccess.run();
                    }
                }
                // Records the latest setup code, including failures, for `isBillingCanUse`.
                mBillingClientResponseCode = responseCode;
                // Calling `isSubscriptionSupported` here also refreshes the cached subscription
                // flag right after setup.
                onSetUpFinished(isSubscriptionSupported(), billingResult);
            }
            @Override
            public void onBillingServiceDisconnected() {
            }
        });
    }


    /**
     * 启动服务连接请求，如果未连接会重新连接后执行
     *
     * @param runnable Runnable
     */
    private void executeServiceRequest(Runnable runnable) {
        // When ready, the request runs synchronously on the caller's thread; otherwise it runs
        // later on the setup callback, and only if setup returns OK.
        if (mBillingClient != null && mBillingClient.isReady()) {
            runnable.run();
        } else {
            // Callbacks are told about every reconnect, one for each request that finds the client
            // not ready.
            onRetrySetUp();
            startServiceConnection(runnable);
        }
    }

    @Override
    public boolean isSubscriptionSupported(){
        // Without a client, the answer is false and neither the cache nor the field changes.
        if(mBillingClient == null) return false;
        BillingResult billingResult = mBillingClient.isFeatureSupported(BillingClient.FeatureType.SUBSCRIPTIONS);
        int responseCode = billingResult.getResponseCode();
        //只有这里拿到的值可以确定，其他情况下的说法都不确定
        if (billingResult.getResponseCode() == BillingResponseCode.OK) {
            // An OK answer and the two definite refusals are the only results written to the
            // database cache.
            mIsSubscriptionSupported = TYPE_SUBSCRIPTION_SUPPORTED;
        } else if (responseCode == BillingResponseCode.BILLING_UNAVAILABLE
                || responseCode == BillingResponseCode.FEATURE_NOT_SUPPORTED){
            Log.w(TAG, "areSubscriptionsSupported() got an error response: " + responseCode);
            mIsSubscriptionSupported = TYPE_SUBSCRIPTION_UNSUPPORTED;
        } else {
            // For other codes, such as a disconnected service, the last known value stands. The
            // database is read only while the state is still unknown, and nothing is written back.
            if (mIsSubscriptionSupported == TYPE_SUBSCRIPTION_UNKNOWN){
                //读取缓存
                mIsSubscriptionSupported = mBillingDb.getSubscriptionSupported();
                // 0 equals `TYPE_SUBSCRIPTION_UNKNOWN`, meaning the database has never stored an
                // answer.
                if (mIsSubscriptionSupported == 0){ //如果无缓存 默认为不支持
                    mIsSubscriptionSupported = TYPE_SUBSCRIPTION_UNSUPPORTED;
                }
            }
            return mIsSubscriptionSupported == TYPE_SUBSCRIPTION_SUPPORTED;
        }
        // 更新缓存
        mBillingDb.updateSubscriptionSupported(mIsSubscriptionSupported);

        return mIsSubscriptionSupported == TYPE_SUBSCRIPTION_SUPPORTED;
    }

    @Override
    public void registerBillingUpdatesListener(IBillingUpdateListener updateListener) {
        mBillingUpdatelistenerLock.writeLock().lock();
        // Keeps each listener once; removing a listener that is not registered does nothing.
        if(!mBillingUpdateListeners.contains(updateListener)){
            mBillingUpdateListeners.add(updateListener);
        }
        mBillingUpdatelistenerLock.writeLock().unlock();
    }

    @Override
    public void unregisterBillingUpdatesListener(IBillingUpdateListener updateListener) {
        mBillingUpdatelistenerLock.writeLock().lock();
        if(mBillingUpdateListeners.contains(updateListener)){
            mBillingUpdateListeners.remove(updateListener);
        }
        mBillingUpdatelistenerLock.writeLock().unlock();
    }

    // 通过这个判断 商业是否可用
    private boolean isBillingCanUse(){
        // True only after the latest setup attempt returned OK.
        return mBillingClientResponseCode == BillingResponseCode.OK;
    }


    private String getBillingTypeById(String skuId) {
        // Null or empty ids return null before any list is scanned.
        if (TextUtils.isEmpty(skuId)) {
            return null;
        }
        // INAPP ids are checked first, so an id configured in both lists is treated as INAPP.
        if (mInAPPSkuIds != null) {
            for (String sku : mInAPPSkuIds) {
                if (skuId.equals(sku)){
                    return BillingClient.SkuType.INAPP;
                }
            }
        }
        if (mSubsSkuIds != null) {
            for (String sku : mSubsSkuIds) {
                if (skuId.equals(sku)){
                    return BillingClient.SkuType.SUBS;
                }
            }
        }
        Log.e(TAG, "商品Id配置错误");
        return null;
    }


    /**
     * 用户选择某个套餐
     *
     * @param skuId                     用户选择的SkuId
     * @param purchaseResponseListener  用户回调发起的
     */
    @Override
    public void initiatePurchaseFlow(Activity act, final String skuId, IPurchaseResponseListener purchaseResponseListener) {
        // The listener, SKU id and type are stored before the request runs, because
        // `onPurchasesUpdated` reads them when the library reports back.
        this.mPurchaseResponseListener = purchaseResponseListener;
        String type = getBillingTypeById(skuId);
        mCurrentSkuId = skuId;
        mCurrentFunctionType = type;
        // When the client is ready and the details are cached, the purchase screen launches before
        // `startPurchaseFlow` callbacks run.
        initiatePurchaseFlow(act,skuId,null,type);

        CallBackInfo callbackInfo = new CallBackInfo();
        callbackInfo.setSkuId(skuId);
        startPurchaseFlow(callbackInfo);
    }

    public void initiatePurchaseFlow(final Activity activity, final String skuId, final String oldSkuPurchaseToken, final @BillingClient.SkuType String billingType) {
        executeServiceRequest(new Runnable() {
            @Override
            public void run() {
                // Cached details avoid a lookup. If there are none, the single SKU is queried and
                // the first result is launched; a failed or empty lookup launches nothing and
                // tells no listener.
                SkuDetails skuDetails = getSkuDetailsFromCache(billingType,skuId);
                if (skuDetails != null){
                    Log.d(TAG, "商品缓存不为空，直接启动");
                    launchBillingFlow(activity,skuDetails);
                } else {
                    //如果没有，则重新查询商品信息
                    Log.d(TAG, "商品缓存为空,需要重新查询");
                    List<String> skuList = new ArrayList<>();
                    skuList.add(skuId);
                    SkuDetailsParams skuDetailsParams = SkuDetailsParams
                            .newBuilder().setSkusList(skuList).setType(billingType)
                            .build();
                    mBillingClient.querySkuDetailsAsync(skuDetailsParams,
                            new SkuDetailsResponseListener() {
                                @Override
                                public void onSkuDetailsResponse(BillingResult billingResult,
                                                                 List<SkuDetails> skuDetailsList) {
                                    if (billingResult.getResponseCode() == BillingResponseCode.OK && skuDetailsList != null &&  skuDetailsList.size() > 0) {
                                        launchBillingFlow(activity,skuDetailsList.get(0));
                                    }
                                }
                            });
                }
            }
        });
    }

    private SkuDetails getSkuDetailsFromCache(String type,String skuId) {
        // The type is matched by identity against the library's constant strings, which are the
        // values `getBillingTypeById` returns. Any other type, including null, finds nothing.
        if(type == BillingClient.SkuType.SUBS){
            if (mSubSkuDetailsList == null || mSubSkuDetailsList.size() == 0) return null;
            for (SkuDetails detail :  mSubSkuDetailsList){
                if (detail.getSku().equals(skuId)) {
                    return detail;
                }
            }
        } else if (type == BillingClient.SkuType.INAPP){
            if (mInAppSkuDetailList == null || mInAppSkuDetailList.size() == 0) return null;
            for (SkuDetails detail :  mInAppSkuDetailList){
                if (detail.getSku().equals(skuId)) {
                    return detail;
                }
            }
        }
        return null;
    }

    private void launchBillingFlow(Activity activity, SkuDetails skuDetails) {
        // The launch result is not checked; the outcome arrives later in `onPurchasesUpdated`.
        BillingFlowParams flowParams = BillingFlowParams.newBuilder()
                .setSkuDetails(skuDetails)
                .build();
        if (mBillingClient != null) {
            mBillingClient.launchBillingFlow(activity, flowParams);
        }
    }

    /**
     * 添加消费功能
     * @param billingFunction 消费功能
     * @return 当前实例对象
     */
    @Override
    public BillingManager addFunction(BillingFunction billingFunction) {
        // The function object is added only once, but its SKU ids are appended on every call, so
        // repeated calls leave duplicate ids in the lists.
        mFeatureTypeLock.writeLock().lock();
        if(!billingFunctions.contains(billingFunction)){
            billingFunctions.add(billingFunction);
        }
        if (billingFunction.getInAppSkuIds() != null) {
            mInAPPSkuIds.addAll(billingFunction.getInAppSkuIds());
        }
        if (billingFunction.getSubsSkuIds() != null) {
            mSubsSkuIds.addAll(billingFunction.getSubsSkuIds());
        }
        mFeatureTypeLock.writeLock().unlock();
        return this;
    }


    /**
     * 判断是否支持某项消费功能
     * @param functionType 消费功能
     * @return 是否支持
     */
    @Override
    public boolean isFunctionSupport(String functionType) {
        // Answers false when there is no application context.
        if (mApplicationContext == null){
            Log.d(TAG, "mApplicationContext为空: " );
            return false;
        }
        // A null latch means `init` never ran, so there is no loader thread to wait for and
        // sharing cannot be checked.
        if (needCrossMatrix && !queryBillingPkgFinished && mCountDownLatch == null){
            return false;
        }
        if (mBillingDb == null){
            mBillingDb = new BillingDb(mApplicationContext);
        }


        // Blocks the calling thread until the package list has been loaded. If the wait is
        // interrupted, the lookup goes ahead with whatever `mBillingPackages` holds.
        if (needCrossMatrix && !queryBillingPkgFinished){
            try {
                mCountDownLatch.await();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        // Checks the function itself first, then each bound function in order; the first that is
        // supported ends the search.
        boolean support = queryFunctionSupported(functionType);
        if (!support){
            String[] bindFunctions = getBindFunction(functionType);
            if (bindFunctions != null){
                for(String binderFunc : bindFunctions){
                    support = queryFunctionSupported(binderFunc);
                    if (support){
                        break;
                    }
                }
            }
        }
        return support;
    }

    private String[] getBindFunction(String func) {
        // Returns the bound list of the first registered function whose type matches, or null if
        // none does.
        for(BillingFunction billingFunction : billingFunctions) {
            if (billingFunction.getFunctionType().equals(func)) {
                return billingFunction.getBindFunctions();
            }
        }
        return null;
    }

    private boolean queryFunctionSupported(String functionType) {
        // The local database decides when sharing is off or when it already answers true; only a
        // false answer goes on to other packages.
        boolean support = mBillingDb.isFunctionSpport(functionType);
        if (!needCrossMatrix || support){
            return support;
        }
        String[] columns = {functionType};
        // A package list that is missing because loading is unfinished or was interrupted leaves
        // only the local answer.
        if (mBillingPackages == null)
            return support;
        for (String packageName : mBillingPackages){
            // Skips the app's own package, since the local database already answered for it.
            if(packageName.equals(mApplicationContext.getPackageName())){
                continue;
            }
            Cursor cursor = null;
            String authority = packageName + ".billing";
            String target = "content://" + authority;
            try {
                // Queries the ".billing" authority only when the package manager resolves it to
                // that same package.
                if (isProviderOwnedBy(authority, packageName)) {
                    cursor = mApplicationContext.getContentResolver().query(Uri.parse(target),
                            columns, null, null, null);
                }
            } catch(Exception e){
                e.printStackTrace();
            }

            String method;
            if(cursor != null) {
                // The column is named after the function type. The value of the last row wins, and
                // `Boolean.valueOf` gives true only for "true" in any case, so null reads as
                // false.
                while (cursor.moveToNext()) {
                    String string = cursor.getString(cursor.getColumnIndex(functionType));
                    support = Boolean.valueOf(string);
                }
                cursor.close();

                method = "contentProvider";
            } else {
                // Without a cursor (no matching provider, wrong owner or a failed query),
                // `BillingHelper` is asked directly for that package's answer.
                support = BillingHelper.isFunctionSupported(mApplicationContext,packageName,functionType);
                method = "反射";
            }

            Log.d(TAG, packageName + "包通过: " + method + "查询，结果为" + support);
            // Stops at the first package that reports support. For example, with packages [self,
            // p1, p2], self is skipped, p1 returns "false" and p2's fallback says true, so the
            // result is true.
            if (support){
                return support;
            }
        }
        return support;
    }


    private boolean isProviderOwnedBy(String authority, String packageName) {
        // A provider that another package registered under this authority name is not read.
        ProviderInfo info = mApplicationContext.getPackageManager().resolveContentProvider(authority, 0);
        return info != null && packageName.equals(info.packageName);
    }


    private String[] getBindFunctions(String func) {
        // Same lookup as `getBindFunction`: the first function with a matching type supplies the
        // bound list.
        for(BillingFunction billingFunction : billingFunctions){
            if (billingFunction.getFunctionType().equals(func)) {
                return billingFunction.getBindFunctions();
            }
        }
        return null;
    }


    /**
     * 判断商品是否已购买
     * @param skuId 商品Id
     * @return 是否已购买
     */
    @Override
    public boolean isSkuBought(String... skuId) {
        // True if any given id is marked bought in the local database. This checks only the local
        // database, not other packages, and a null array or missing database gives false.
        if (skuId == null){
            return false;
        }
        for (String skuItem: skuId){
            if (mBillingDb != null && BillingManagerImpl.this.mBillingDb.isSkuBought(skuItem)){
                return true;
            }
        }
        return false;
    }

    @Override
    protected boolean isFunctionSupport(Context context,String functionType){
        // Checks only the local database, with no cross-app lookup and no bound functions. A
        // database is created from the given context if none exists yet.
        if(mBillingDb == null){
            mBillingDb  = new BillingDb(context);
        }
        return  mBillingDb.isFunctionSpport(functionType);
    }


    @Override
    void onBeginSetUp(){
        // Each dispatch helper runs on the caller's thread and holds the read lock while callbacks
        // run. A callback must not call `addProcessCallback`, because `ReentrantReadWriteLock`
        // cannot grant the write lock to a thread holding the read lock.
        mCallbackLock.readLock().lock();
        for(IBillingCallback call : mBillingCallbacks){
            if(call == null) continue;
            call.onBeginSetUp();
        }
        mCallbackLock.readLock().unlock();
    }

    @Override
    void onRetrySetUp(){
        mCallbackLock.readLock().lock();
        for(IBillingCallback call : mBillingCallbacks){
            if(call == null) continue;
            call.onRetrySetUp();
        }
        mCallbackLock.readLock().unlock();
    }

    @Override
    void onPurchaseSuccess(CallBackInfo callbackInfo){
        mCallbackLock.readLock().lock();
        for(IBillingCallback call : mBillingCallbacks){
            if(call == null) continue;
            call.onPurchaseSuccess(callbackInfo);
        }
        mCallbackLock.readLock().unlock();
    }

    @Override
    void onPurchaseFailure(CallBackInfo callbackInfo) {
        mCallbackLock.readLock().lock();
        for(IBillingCallback call : mBillingCallbacks){
            if(call == null) continue;
            call.onPurchaseFailure(callbackInfo);
        }
        mCallbackLock.readLock().unlock();
    }

    @Override
    void startPurchaseFlow(CallBackInfo callbackInfo){
        mCallbackLock.readLock().lock();
        for(IBillingCallback call : mBillingCallbacks){
            if(call == null) continue;
            call.startPurchaseFlow(callbackInfo);
        }
        mCallbackLock.readLock().unlock();
    }

    @Override
    void onSetUpFinished(boolean isSubscriptionSupport,BillingResult billingResult){
        mCallbackLock.readLock().lock();
        for(IBillingCallback call : mBillingCallbacks){
            if(call == null) continue;
            // Callbacks receive only the response code, not the whole `BillingResult`.
            call.onSetUpFinished(isSubscriptionSupport,billingResult.getResponseCode());
        }
        mCallbackLock.readLock().unlock();
    }

    @Override
    void onFirstQueryResponse(int responseCode, List<Purchase> purchases){
        mCallbackLock.readLock().lock();
        for(IBillingCallback call : mBillingCallbacks){
            if(call == null) continue;
            call.onFirstQueryResponse(responseCode, purchases);
        }
        mCallbackLock.readLock().unlock();
    }

    @Override
    void querySkuDetailAsync(){
        // Called from the setup success runnable. A successful response replaces the whole cache,
        // while a failed one leaves the previous contents in place.
        if(mSubsSkuIds != null && mSubsSkuIds.size() > 0){
            SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
            params.setSkusList(mSubsSkuIds).setType(BillingClient.SkuType.SUBS);
            // The live SKU id list is handed to the library, so the query covers the ids collected
            // by `addFunction` up to this point.
            mBillingClient.querySkuDetailsAsync(params.build(),
                    new SkuDetailsResponseListener() {
                        @Override
                        public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
                            if(billingResult.getResponseCode() != BillingResponseCode.OK){
                                return;
                            }
                            if(mSubSkuDetailsList == null){
                                mSubSkuDetailsList = new ArrayList<>();
                            }
                            mSubSkuDetailsList.clear();
                            mSubSkuDetailsList.addAll(skuDetailsList);

                            Log.d(TAG, "获取订阅商品详情: size="+skuDetailsList.size());
                        }
                    });
        }
        if (mInAPPSkuIds != null && mInAPPSkuIds.size() > 0){
            SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
            params.setSkusList(mInAPPSkuIds).setType(BillingClient.SkuType.INAPP);
            mBillingClient.querySkuDetailsAsync(params.build(),
                    new SkuDetailsResponseListener() {
                        @Override
                        public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
                            if(billingResult.getResponseCode() != BillingResponseCode.OK){
                                return;
                            }
                            if(mInAppSkuDetailList == null){
                                mInAppSkuDetailList = new ArrayList<>();
                            }
                            mInAppSkuDetailList.clear();
                            mInAppSkuDetailList.addAll(skuDetailsList);
                            Log.d(TAG, "获取应用内购买商品详情: size="+skuDetailsList.size());
                        }
                    });
        }

    }
}
