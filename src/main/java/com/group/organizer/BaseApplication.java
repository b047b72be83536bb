package com.group.organizer;

import android.app.Application;

import com.group.organizer.constant.AppConstant;
import com.group.organizer.manager.SpManager;
import com.group.organizer.manager.StatsManager;
import com.group.organizer.notifycation.NotificationHelper;
import com.im.e2ee.E2EEChatManager;
import com.renrafen.lib.billing.BillingManager;
import com.renrafen.lib.billing.function.BillingFunction;
import com.renrafen.lib.config.GlobalConfig;
import com.renrafen.lib.security.NET;

import java.util.Arrays;
import java.util.Collections;

/**
 * The application: holds the single instance for the code that needs a context outside a screen, and starts the
 * libraries: security id, config, IM (connected again when a user is stored), billing, statistics, notification channels.
 */
public class BaseApplication extends Application {

    /**
     * The IM server's host. The system property "im.server" points it at another server (e.g. one on this machine).
     */
    public static final String IM_HOST = "im.service.example";

    public static BaseApplication mInstance;

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before any library starts, so code that reaches the application through it during
        // start-up never finds it null.
        mInstance = this;
        NET.setDefaultId(NET.AppId.LOCATOR);
        GlobalConfig.getInstance().init(this);
        // A stored user id and IM token connect at start; when nobody is signed in they are
        // whatever SpManager returns for a missing value.
        E2EEChatManager.init(this, System.getProperty("im.server", IM_HOST),
                SpManager.getUserId(this), SpManager.getImToken(this));
        // One function, "pro", that all three products unlock; the lifetime product is listed
        // apart from the yearly and monthly ones.
        BillingManager.getInstance().init(AppConstant.BASE_64_ENCODED_PUBLIC_KEY)
                .addFunction(new BillingFunction("pro", Collections.singletonList(AppConstant.sku_lifetime_vip),
                        Arrays.asList(AppConstant.sku_yearly_vip, AppConstant.sku_monthly_vip), new String[0]));
        StatsManager.initAppStatistical(this);
        NotificationHelper.createAllNotificationChannels(this);
    }
}
