/*
 * Checks that when no store connection is possible, as under Robolectric, the billing manager
 * reports no pro SKU as bought and the pro function as unsupported.
 */
package com.renrafen.lib.billing;

import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.group.organizer.constant.AppConstant;
import com.renrafen.lib.billing.function.BillingFunction;
import com.renrafen.lib.config.GlobalConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class BillingManagerImplTest {

    @Test
    public void unreachableStoreLeavesProUnbought() {
        // GlobalConfig is given the application before the billing manager is set up.
        GlobalConfig.getInstance().init(RuntimeEnvironment.getApplication());
        // Registers a function "pro" backed by the lifetime SKU in one list and the yearly and
        // monthly SKUs in the other.
        BillingManager manager = BillingManager.getInstance()
                .init(AppConstant.BASE_64_ENCODED_PUBLIC_KEY)
                .addFunction(new BillingFunction("pro", Collections.singletonList(AppConstant.sku_lifetime_vip),
                        Arrays.asList(AppConstant.sku_yearly_vip, AppConstant.sku_monthly_vip), null));
        // Running the main looper lets any posted setup callbacks finish before the asserts.
        shadowOf(Looper.getMainLooper()).idle();

        // None of the three SKUs counts as bought.
        assertFalse(manager.isSkuBought(AppConstant.sku_lifetime_vip, AppConstant.sku_yearly_vip, AppConstant.sku_monthly_vip));
        assertFalse(manager.isFunctionSupport("pro"));
    }
}
