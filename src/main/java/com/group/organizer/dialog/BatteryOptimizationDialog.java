/*
 * Shows a centered, content-sized dialog with one button. Tapping the button dismisses the dialog
 * and then notifies the OnCallback set through setOnCallback, if there is one. An outside tap also
 * closes the dialog, but without any callback.
 */
package com.group.organizer.dialog;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.group.organizer.R;

public class BatteryOptimizationDialog extends BaseDialog {

    private TextView mTvDialogTitle;
    private TextView mTvDialogTips;
    private TextView mTvButton;

    private OnCallback mOnCallback;

    public BatteryOptimizationDialog(Context context, int theme) {
        super(context, theme);
    }

    @Override
    protected void onCreateView(Context context) {
        View view = View.inflate(context, R.layout.dialog_battery_optimization, null);
        mTvDialogTitle = findView(view, R.id.tv_dialog_title);
        mTvDialogTips = findView(view, R.id.tv_dialog_tips);
        mTvButton = findView(view, R.id.tv_button);

        mTvButton.setOnClickListener(this);

        setContentView(view);
    }

    @Override
    protected void onSetWindowAttributes(Context context) {
        Window window = getWindow();
        if (window != null) {
            window.setGravity(Gravity.CENTER);
            // getWindow() is known to be non-null from the check above, and both width and height
            // wrap the content.
            WindowManager.LayoutParams params = getWindow().getAttributes();
            params.width = ViewGroup.LayoutParams.WRAP_CONTENT;
            params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            window.setAttributes(params);
        }

        // Outside taps close the dialog without running onClick, so the callback fires only for
        // the button.
        setCanceledOnTouchOutside(true);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.tv_button) {
            // Dismisses first and then runs the callback; with a null callback the tap only closes
            // the dialog.
            dismiss();
            if (mOnCallback != null) {
                mOnCallback.onCallback();
            }
        }
    }

    /**
     * May be set before or after show(), because it is read only at click time.
     */
    public void setOnCallback(OnCallback callback) {
        mOnCallback = callback;
    }

    /**
     * A single no-argument notification that the button was pressed.
     */
    public interface OnCallback {

        void onCallback();
    }
}
