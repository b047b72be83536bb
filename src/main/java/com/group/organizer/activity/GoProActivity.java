/*
 * Shows the upgrade offer: yearly and monthly subscriptions plus a lifetime purchase. Prices start
 * as "--". Two asynchronous queries fill them in: one for both subscriptions and one for the
 * lifetime item. Each posts message 0 to a main-thread handler, which fills the combined price
 * line only once all three details are known. buyPro refuses a product whose details have not
 * arrived, and otherwise starts the purchase flow. Success logs an event, updates the pro
 * properties, opens ProMembershipActivity and finishes. Failure only logs. onNewIntent reruns
 * initData, so the page-view event and the queries repeat.
 */
package com.group.organizer.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.method.LinkMovementMethod;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;

import com.renrafen.lib.billing.BillingManager;
import com.renrafen.lib.billing.callback.IPurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.group.organizer.R;
import com.group.organizer.adapter.GoProBannerAdapter;
import com.group.organizer.manager.StatsManager;
import com.group.organizer.utils.CompatUtil;
import com.group.organizer.view.CircleIndicator2;
import com.luck.picture.lib.tools.SPUtils;
import com.youth.banner.Banner;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class GoProActivity extends BaseActivity {
    private GoProActivity mActivtiy;

    private long createTime = System.currentTimeMillis();

    private TextView tvYearPrice;
    private TextView tvMonthPrice;
    private TextView tvLifetimePrice;
    private TextView tvPriceDesc;

    /**
     * The ids are set in initView, which must run before initData because the queries and buyPro
     * read them.
     */
    private String yearlyId;
    private String monthlyId;
    private String lifetimeId;
    /**
     * Null means the query has not returned that product yet. buyPro uses this as its "still
     * loading" test.
     */
    private SkuDetails yearlyDetail;
    private SkuDetails monthlyDetail;
    private SkuDetails lifetimeDetail;

    /**
     * Message 0 means a price arrived. Whichever query answers last fills the line. For example,
     * if the subscriptions return first, lifetimeDetail is still null and nothing happens; the
     * lifetime answer then finds all three set.
     */
    private Handler mHanlder = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(@NonNull Message msg) {
            super.handleMessage(msg);
            if (msg.what == 0) {
                if (yearlyDetail != null && monthlyDetail != null && lifetimeDetail != null) {
                    // The format arguments go in the order yearly, monthly, lifetime.
                    tvPriceDesc.setText(String.format(getString(R.string.price_desc),
                            yearlyDetail.getPrice(), monthlyDetail.getPrice(), lifetimeDetail.getPrice()));
                }
            }
        }
    };
    /**
     * Value of the "from" extra. It is replaced on each initData and reported with page-view and
     * purchase events.
     */
    private String from;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mActivtiy = this;
        setContentView(R.layout.activity_go_pro);
        CompatUtil.compat(this, 0);
        CompatUtil.setStatusTextColor(true, this);
        // initView must come first, because initData uses the ids and text views it sets up.
        initView();
        initData(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A fresh intent re-logs the page view and re-queries. Details already loaded stay until
        // they are overwritten.
        initData(intent);
    }

    private void initView() {
        yearlyId = "sub_1_year";
        monthlyId = "sub_1_month";
        lifetimeId = "lifetime";
        findViewById(R.id.btn_back).setOnClickListener(v -> {
            finish();
        });

        findViewById(R.id.buy_yearly).setOnClickListener(v -> {
            buyPro(yearlyId);
        });
        findViewById(R.id.buy_monthly).setOnClickListener(v -> {
            buyPro(monthlyId);
        });
        findViewById(R.id.buy_lifetime).setOnClickListener(v -> {
            buyPro(lifetimeId);
        });

        TextView tvPolicy = findViewById(R.id.tv_policy);
        tvPolicy.setMovementMethod(LinkMovementMethod.getInstance());

        Banner banner = findViewById(R.id.banner);
        banner.setBannerGalleryEffect(0, 0, 0.0f);
        ArrayList<Integer> resList = new ArrayList<>();
        resList.add(0);
        resList.add(1);
        banner.setAdapter(new GoProBannerAdapter(resList));
        banner.setIndicator(new CircleIndicator2(mActivtiy));

        tvYearPrice = findViewById(R.id.tv_year_price);
        tvMonthPrice = findViewById(R.id.tv_month_price);
        tvLifetimePrice = findViewById(R.id.tv_lifetime_price);
        tvPriceDesc = findViewById(R.id.tv_price_desc);

        // Placeholders stay in place if a query returns nothing.
        tvYearPrice.setText(String.format(getString(R.string.price_yearly), "--"));
        tvMonthPrice.setText(String.format(getString(R.string.price_monthly), "--"));
        tvLifetimePrice.setText("--");
        tvPriceDesc.setText(String.format(getString(R.string.price_desc), "--", "--", "--"));
    }

    private void initData(Intent intent) {
        from = intent.getStringExtra("from");
        HashMap<String, String> map = new HashMap<>();
        map.put("from", from);
        StatsManager.sendEvent(mActivtiy, "pro_unlock_pv", map);

        // Only the two subscriptions go in this query. The lifetime item uses the separate
        // overload below.
        List<String> skuList = new ArrayList<>();
        skuList.add(yearlyId);
        skuList.add(monthlyId);
        BillingManager.getInstance().querySkuDetailsAsync(BillingClient.SkuType.SUBS, skuList, (billingResult, skuDetailsList) -> {
            // With a null list the prices stay "--", but the handler is still messaged.
            if (skuDetailsList != null) {
                for (SkuDetails skuDetails : skuDetailsList) {
                    if (yearlyId.equals(skuDetails.getSku())) {
                        yearlyDetail = skuDetails;
                        String price = yearlyDetail.getPrice();
                        tvYearPrice.setText(String.format(getString(R.string.price_yearly), price));
                    } else if (monthlyId.equals(skuDetails.getSku())) {
                        monthlyDetail = skuDetails;
                        String price = monthlyDetail.getPrice();
                        tvMonthPrice.setText(String.format(getString(R.string.price_monthly), price));
                    }
                }
            }
            // The handler is nulled in onDestroy, so a late callback posts nothing after the
            // screen is gone.
            if (mHanlder != null) {
                mHanlder.sendEmptyMessage(0);
            }
        });

        BillingManager.getInstance().querySkuDetailsAsync(lifetimeId, (billingResult, skuDetailsList) -> {
            // Only the first result is used. A null or empty list sends no message, and the
            // combined line keeps its placeholders.
            if (skuDetailsList != null && skuDetailsList.size() > 0) {
                lifetimeDetail = skuDetailsList.get(0);
                tvLifetimePrice.setText(skuDetailsList.get(0).getPrice());
                if (mHanlder != null) {
                    mHanlder.sendEmptyMessage(0);
                }
            }
        });
    }

    private void buyPro(final String skuid) {
        // Tapping monthly before the subscription query answers shows the toast and starts no
        // purchase. Each button passes one of the three ids.
        if ((yearlyId.equals(skuid) && yearlyDetail == null) ||
                (monthlyId.equals(skuid) && monthlyDetail == null) ||
                (lifetimeId.equals(skuid) && lifetimeDetail == null)) {
            Toast.makeText(GoProActivity.this, "Loading prices...", Toast.LENGTH_SHORT).show();
            return;
        }
        // The flow is started by id string, not with the SkuDetails object.
        BillingManager.getInstance().initiatePurchaseFlow(mActivtiy, skuid, new IPurchaseResponseListener() {
            @Override
            public void onSuccess(int i, List<Purchase> list) {
                HashMap<String, String> map = new HashMap<>();
                map.put("pay_id", skuid);
                map.put("from", from);
                map.put("status", "sucess");
                // The count stored under "overlimit_count", or 0 if none is stored, goes out with
                // every purchase result.
                map.put("overlimit", String.valueOf(SPUtils.getInstance().getInt("overlimit_count", 0)));
                StatsManager.sendEvent(mActivtiy, "pro_buy_click", map);
                StatsManager.updatePropertiesPro();
                Intent intent1 = new Intent(mActivtiy, ProMembershipActivity.class);
                intent1.putExtra("from", "bought");
                startActivity(intent1);
                // Finishing keeps back from the membership screen from returning to the offer.
                finish();
            }

            @Override
            public void onFailure(int i) {
                HashMap<String, String> map = new HashMap<>();
                map.put("pay_id", skuid);
                map.put("from", from);
                map.put("status", "failure");
                map.put("overlimit", String.valueOf(SPUtils.getInstance().getInt("overlimit_count", 0)));
                StatsManager.sendEvent(mActivtiy, "pro_buy_click", map);
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clearing pending messages and nulling the field works with the null checks in the query
        // callbacks.
        mHanlder.removeCallbacksAndMessages(null);
        mHanlder = null;
    }

}
