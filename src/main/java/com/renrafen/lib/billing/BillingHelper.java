package com.renrafen.lib.billing;

import android.content.Context;
import android.util.Log;

import java.lang.reflect.Method;

/**
 * Asks another app of the same maker whether a function is unlocked there, when it offers no
 * "&lt;package&gt;.billing" content provider.
 */
public class BillingHelper {

    private static final String TAG = "BillingHelper";

    /**
     * Loads the other app's code, takes its BillingManager and calls its
     * {@code isFunctionSupport(Context, String)} with the other app's context, i.e. reads that app's
     * BillingDb. This needs the same signing certificate (and user id) as the other app.
     *
     * @return false when the other app cannot be reached this way
     */
    public static boolean isFunctionSupported(Context context, String pkg, String functionType) {
        try {
            // Only the other app's context reads that app's own SharedPreferences, so this context
            // is the one passed on.
            Context other = context.createPackageContext(pkg,
                    Context.CONTEXT_INCLUDE_CODE | Context.CONTEXT_IGNORE_SECURITY);
            Class<?> managerClass = other.getClassLoader().loadClass(BillingManager.class.getName());
            // getInstance is static, hence the null target; this is the other app's singleton, not
            // ours.
            Object manager = managerClass.getMethod("getInstance").invoke(null);
            // The method is looked up on the runtime class, where the protected method is
            // implemented, not on BillingManager.
            Method method = manager.getClass().getDeclaredMethod("isFunctionSupport", Context.class, String.class);
            // The method is protected, so it cannot be invoked without this.
            method.setAccessible(true);
            return (Boolean) method.invoke(manager, other, functionType);
        } catch (Exception e) {
            Log.w(TAG, pkg + ": " + e);
            return false;
        }
    }
}
