/*
 * Centered, content-sized progress dialog that neither the back key nor an outside tap can close,
 * so the caller must close it with dismiss().
 */
package com.group.organizer.dialog;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ProgressBar;

import com.group.organizer.R;

public class LoadingDialog extends BaseDialog {

    public LoadingDialog(Context context, int theme) {
        super(context, theme);
    }

    @Override
    protected void onCreateView(Context context) {
        // Inflated with no parent; the window sizing comes from onSetWindowAttributes.
        View view = View.inflate(context, R.layout.dialog_loading, null);
        ProgressBar progressBar = view.findViewById(R.id.progress_bar);

        setContentView(view);
    }

    @Override
    protected void onSetWindowAttributes(Context context) {
        Window window = getWindow();
        if (window != null) {
            window.setGravity(Gravity.CENTER);
            WindowManager.LayoutParams params = getWindow().getAttributes();
            params.width = ViewGroup.LayoutParams.WRAP_CONTENT;
            params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            window.setAttributes(params);
        }

        // Both flags are off, so only code can close the dialog; every show needs a matching
        // dismiss, including on failure paths.
        setCanceledOnTouchOutside(false);
        setCancelable(false);
    }
}
