/*
 * Checks that a non-pro user may always see their own location but only a limited number of other
 * users' locations, and that a refused look is recorded in shared preferences. The signed-in user
 * id and a stored locator count set the starting state before any check runs.
 */
package com.group.organizer.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.group.organizer.constant.AppConstant;
import com.group.organizer.manager.SpManager;
import com.luck.picture.lib.tools.SPUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AuthUtilsTest {

    @Test
    public void nonProUserSeesOthersOnlyWithinTheFreeCount() {
        Context context = RuntimeEnvironment.getApplication();
        SpManager.setUserId(context, "me");
        // Starting one below the free limit leaves room for exactly one look at another user.
        SPUtils.getInstance().put("locator_count", AppConstant.LOCATOR_FREE_COUNT - 1);

        assertFalse(AuthUtils.isVip());
        assertTrue(AuthUtils.canShowLocation(context, "me"));
        assertTrue(AuthUtils.canShowLocation(context, "other"));
        // The second look at another user is past the limit and is expected to be refused.
        assertFalse(AuthUtils.canShowLocation(context, "other"));
        // The user's own location stays visible even after the limit is reached.
        assertTrue(AuthUtils.canShowLocation(context, "me"));
        // Only the one refused request is expected to be counted.
        assertEquals(1, SPUtils.getInstance().getInt("overlimit_count", 0));
        assertTrue(SPUtils.getInstance().getBoolean("showContinueLocating", false));
    }
}
