/*
 * Checks that refusing in the privacy dialog reports the refuse operation and level to the
 * listener and stores the refusal for later queries. The dialog is found through Robolectric's
 * latest-dialog shadow, and the looper is run so the dismissal callback fires before the asserts.
 */
package com.renrafen.lib.statistical.privacy;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class PrivacyManagerTest {

    @Test
    public void refusingInPrivacyDialogIsStored() {
        // A created and resumed activity is needed to show the dialog.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        PrivacyManager manager = PrivacyManager.getInstance();
        // Nothing is stored yet, so no refusal is reported.
        assertFalse(manager.isUserRefusedAuthorizeDataCollection(activity));

        // An array lets the anonymous listener hand back both values.
        int[] dismissed = new int[2];
        manager.showDescOfPrivacyDialog(activity, new PrivacyManager.IPrivacyDialogListener() {
            @Override
            public void onShow() {
            }

            @Override
            public void onDismissed(int opWhat, int privacyLevel) {
                dismissed[0] = opWhat;
                dismissed[1] = privacyLevel;
            }
        });
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // The negative button is the refuse choice.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Running the main looper delivers the posted dismissal to the listener.
        shadowOf(Looper.getMainLooper()).idle();

        assertArrayEquals(new int[]{PrivacyManager.OP_REFUSE, PrivacyManager.LEVEL_REFUSED}, dismissed);
        assertTrue(manager.isUserRefusedAuthorizeDataCollection(activity));
        // The stored level matches the level passed to the listener.
        assertEquals(PrivacyManager.LEVEL_REFUSED, manager.getPrivacyLevel(activity));
    }
}
