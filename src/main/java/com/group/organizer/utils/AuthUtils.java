package com.group.organizer.utils;

import android.content.Context;
import android.text.TextUtils;

import com.group.organizer.constant.AppConstant;
import com.group.organizer.manager.SpManager;
import com.group.organizer.manager.StatsManager;
import com.luck.picture.lib.tools.SPUtils;
import com.renrafen.lib.billing.BillingManager;

/**
 * Pro gates.
 * <p>
 * Pro (VIP) = a Pro SKU (lifetime, yearly or monthly) bought, as the billing manager reports it.
 * <p>
 * Free rule for the locations of other members: a free user is shown other members' locations
 * {@link AppConstant#LOCATOR_FREE_COUNT} times in all (each {@link #canShowLocation} answer true for
 * another member counts one, in SPUtils key "locator_count"). After that they are hidden: each hidden
 * location adds one to "overlimit_count" (reported with purchases), and the first one sends
 * {@link StatsManager#PRO_OVERLIMIT_COUNT} and sets "showContinueLocating" so the Locator screen
 * offers Pro once. The user's own location is always shown.
 */
public class AuthUtils {

    private static final String KEY_LOCATOR_COUNT = "locator_count";
    private static final String KEY_OVERLIMIT_COUNT = "overlimit_count";
    private static final String KEY_SHOW_CONTINUE_LOCATING = "showContinueLocating";

    /**
     * Asked of the billing manager on every call; nothing is cached here.
     */
    public static boolean isVip() {
        return BillingManager.getInstance().isSkuBought(AppConstant.sku_lifetime_vip,
                AppConstant.sku_yearly_vip, AppConstant.sku_monthly_vip);
    }

    /**
     * @return true for Pro users, for the current user's own location, and within the free count
     */
    public static synchronized boolean canShowLocation(Context context, String userId) {
        // Pro users and the user's own location return before the counters, so they never use up a
        // free view.
        if (isVip() || TextUtils.equals(userId, SpManager.getUserId(context))) {
            return true;
        }
        SPUtils sp = SPUtils.getInstance();
        // synchronized makes this read and the put below one step, so two threads cannot both take
        // the last free view.
        int shown = sp.getInt(KEY_LOCATOR_COUNT, 0);
        // With a free count of 3, the first three calls for other members store 1, 2, 3 and return
        // true; the fourth returns false.
        if (shown < AppConstant.LOCATOR_FREE_COUNT) {
            sp.put(KEY_LOCATOR_COUNT, shown + 1);
            return true;
        }
        int overLimit = sp.getInt(KEY_OVERLIMIT_COUNT, 0);
        sp.put(KEY_OVERLIMIT_COUNT, overLimit + 1);
        // overLimit is the count before this call, so the flag and the event happen only on the
        // first hidden location.
        if (overLimit == 0) {
            sp.put(KEY_SHOW_CONTINUE_LOCATING, true);
            StatsManager.sendEvent(context, StatsManager.PRO_OVERLIMIT_COUNT);
        }
        return false;
    }
}
