package com.renrafen.lib.statistical.privacy;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;

import com.group.organizer.R;

/**
 * Shows the privacy policy and the terms of service, and stores in SharedPreferences the user's
 * consent to data collection and the privacy level.
 * <p>
 * The privacy level is the last answer given in the privacy dialog: {@link #LEVEL_NONE} (never
 * answered), {@link #LEVEL_AGREED} or {@link #LEVEL_REFUSED}. The dialogs report what the user did
 * as opWhat: {@link #OP_CLOSE} (closed without answering, and always for the terms dialog),
 * {@link #OP_AGREE} or {@link #OP_REFUSE}; the values match the levels they lead to.
 */
public class PrivacyManager {

    public static final int OP_CLOSE = 0;
    public static final int OP_AGREE = 1;
    public static final int OP_REFUSE = 2;

    public static final int LEVEL_NONE = 0;
    public static final int LEVEL_AGREED = 1;
    public static final int LEVEL_REFUSED = 2;

    private static final String SP_NAME = "privacy";
    private static final String KEY_AGREE = "agree_data_collection";
    private static final String KEY_LEVEL = "privacy_level";

    private static final PrivacyManager sInstance = new PrivacyManager();

    public interface IPrivacyDialogListener {
        void onShow();

        void onDismissed(int opWhat, int privacyLevel);
    }

    private PrivacyManager() {
    }

    public static PrivacyManager getInstance() {
        return sInstance;
    }

    /**
     * Shows the privacy policy with Agree and Disagree. Agree stores consent and level
     * {@link #LEVEL_AGREED}; Disagree stores the refusal and level {@link #LEVEL_REFUSED}.
     */
    public void showDescOfPrivacyDialog(final Activity activity, final IPrivacyDialogListener listener) {
        // A one-element array, so the button listeners can hand the choice to the dismiss
        // listener. It stays OP_CLOSE when the dialog is closed without a button (back, or a touch
        // outside).
        final int[] opWhat = {OP_CLOSE};
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle(R.string.privacy_policy_title)
                .setMessage(R.string.privacy_policy_text)
                .setPositiveButton(R.string.privacy_agree, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        opWhat[0] = OP_AGREE;
                        // The button's onClick runs before the dialog is dismissed, so onDismissed
                        // already sees the stored level. apply() updates the in-memory values at
                        // once, though the write to disk is asynchronous.
                        setUserAgreeAuthorizeDataCollection(activity, true);
                        setPrivacyLevel(activity, LEVEL_AGREED);
                    }
                })
                .setNegativeButton(R.string.privacy_refuse, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        opWhat[0] = OP_REFUSE;
                        setUserAgreeAuthorizeDataCollection(activity, false);
                        setPrivacyLevel(activity, LEVEL_REFUSED);
                    }
                })
                .create();
        show(activity, dialog, opWhat, listener);
    }

    /**
     * Shows the terms of service with one OK button; it reports {@link #OP_CLOSE}.
     */
    public void showDescOfTermsDialog(Activity activity, IPrivacyDialogListener listener) {
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle(R.string.privacy_terms_title)
                .setMessage(R.string.privacy_terms_text)
                .setPositiveButton(R.string.privacy_ok, null)
                .create();
        // The terms dialog has no choice, so its opWhat is never changed from OP_CLOSE.
        show(activity, dialog, new int[]{OP_CLOSE}, listener);
    }

    /**
     * @return true only after the user declined; false when never asked
     */
    public boolean isUserRefusedAuthorizeDataCollection(Context context) {
        SharedPreferences sp = sp(context);
        // contains tells "never asked" (no key, so false) apart from "declined" (key stored as
        // false).
        return sp.contains(KEY_AGREE) && !sp.getBoolean(KEY_AGREE, false);
    }

    public void setUserAgreeAuthorizeDataCollection(Context context, boolean agree) {
        sp(context).edit().putBoolean(KEY_AGREE, agree).apply();
    }

    public int getPrivacyLevel(Context context) {
        return sp(context).getInt(KEY_LEVEL, LEVEL_NONE);
    }

    private void setPrivacyLevel(Context context, int level) {
        sp(context).edit().putInt(KEY_LEVEL, level).apply();
    }

    private void show(final Activity activity, AlertDialog dialog, final int[] opWhat,
                      final IPrivacyDialogListener listener) {
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface d) {
                // A null listener is allowed; nothing is reported then.
                if (listener != null) {
                    listener.onShow();
                }
            }
        });
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface d) {
                if (listener != null) {
                    // The level is read at dismiss time, so a close without an answer reports the
                    // level stored by an earlier answer, or LEVEL_NONE.
                    listener.onDismissed(opWhat[0], getPrivacyLevel(activity));
                }
            }
        });
        dialog.show();
    }

    private static SharedPreferences sp(Context context) {
        // Consent and level share this one file; clearing it puts both back to "never asked".
        return context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
    }
}
