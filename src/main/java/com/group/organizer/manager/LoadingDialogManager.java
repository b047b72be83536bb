/*
 * Shows at most one loading dialog at a time and closes it either on request or after a
 * sixty-second timeout, which also shows an error toast. show drops any current dialog, creates
 * the new one only on a live activity and arms the timeout. dismiss cancels every pending handler
 * callback before it closes the dialog, and both paths reset the field so the next show starts
 * fresh.
 */
package com.group.organizer.manager;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.group.organizer.BaseApplication;
import com.group.organizer.R;
import com.group.organizer.dialog.LoadingDialog;
import com.group.organizer.utils.ToastUtil;

public class LoadingDialogManager {
    /**
     * 60 * 1000 gives 60000 milliseconds.
     */
    private static final int LOADING_DURATION = 60 * 1000;
    private static LoadingDialogManager mInstance;
    /**
     * Tied to the main looper, so the timeout runnable always runs on the UI thread.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    private LoadingDialog mLoadingDialog;

    public static synchronized LoadingDialogManager getInstance() {
        if (mInstance == null) {
            mInstance = new LoadingDialogManager();
        }
        return mInstance;
    }

    public void show(Context context) {
        if (context == null) {
            return;
        }

        // An existing dialog is always dropped before a new one is made. It is dismissed only when
        // its own activity is still live, and exceptions are ignored.
        if (mLoadingDialog != null) {
            try {
                if (isValidContext(mLoadingDialog.getDialogContext()) && mLoadingDialog.isShowing()) {
                    mLoadingDialog.dismiss();
                }
            } catch (Exception ignored) {

            } finally {
                // Reset even when dismissing throws, so a stale dialog is never reused.
                mLoadingDialog = null;
            }
        }

        // A context that is not an activity, such as the application, shows nothing and arms no
        // timeout.
        if (isValidContext(context)) {
            mLoadingDialog = new LoadingDialog(context, R.style.NewDialogStyle);
            mLoadingDialog.show();
            dismissIfTimeout();
        }
    }

    public void dismiss() {
        // Removing every callback cancels the pending timeout, so a dismiss on request is not
        // followed later by the error toast.
        mHandler.removeCallbacksAndMessages(null);

        if (mLoadingDialog != null) {
            Context context = mLoadingDialog.getDialogContext();
            try {
                if (isValidContext(context) && mLoadingDialog.isShowing()) {
                    mLoadingDialog.dismiss();
                }
            } catch (Exception ignored) {

            } finally {
                mLoadingDialog = null;
            }

        }

    }

    public void setCancelable(boolean cancelable) {
        if (mLoadingDialog != null) {
            mLoadingDialog.setCancelable(cancelable);
        }
    }

    private void dismissIfTimeout() {
        // Clearing first means each show restarts a full sixty seconds instead of stacking several
        // timers.
        mHandler.removeCallbacksAndMessages(null);
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                dismiss();
                // Uses the application instance because the dialog's activity may be gone when the
                // timeout fires.
                ToastUtil.showBottomOnUIThread(BaseApplication.mInstance, R.string.went_wrong);
            }
        }, LOADING_DURATION);
    }

    private boolean isValidContext(Context context) {
        if (context instanceof Activity) {
            Activity activity = (Activity) context;
            // An activity that is finishing or destroyed cannot host the dialog window.
            return !activity.isFinishing() && !activity.isDestroyed();
        }
        return false;
    }
}
