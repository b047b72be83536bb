/*
 * Checks under Robolectric that the app's string resources match what the library R classes refer
 * to. Each billing text and the app name must read the same through both R classes.
 */
package com.group.organizer;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The library R classes hold some resource ids as numbers; the compiled resources must keep them. */
@RunWith(RobolectricTestRunner.class)
public class ResourceIdsTest {

    @Test
    public void numericIdsNameTheirStrings() {
        Context context = RuntimeEnvironment.getApplication();
        assertEquals(context.getString(R.string.app_name), context.getString(com.renrafen.lib.security.R.string.app_name));
        assertEquals(context.getString(R.string._billing_error_fix_cancel), context.getString(com.renrafen.lib.billing.impl.R.string._billing_error_fix_cancel));
        assertEquals(context.getString(R.string._billing_error_fix_info), context.getString(com.renrafen.lib.billing.impl.R.string._billing_error_fix_info));
        assertEquals(context.getString(R.string._billing_error_fix_ok), context.getString(com.renrafen.lib.billing.impl.R.string._billing_error_fix_ok));
        // Beyond equal texts, the app-name id itself must be the same number in both R classes.
        assertEquals(R.string.app_name, com.renrafen.lib.security.R.string.app_name);
    }
}
