/*
 * Centered dialog that lists each entry of the reason_content string array as its own text row
 * under ll_content, with an OK button that only closes it. The window fills the width minus 20dp
 * on each side and closes on an outside tap.
 */
package com.group.organizer.dialog;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.group.organizer.R;

public class NoLocationReasonDialog extends BaseDialog {

    public NoLocationReasonDialog(Context context, int theme) {
        super(context, theme);
    }

    @Override
    protected void onCreateView(Context context) {
        View view = View.inflate(context, R.layout.dialog_no_location_reason, null);
        setContentView(view);
        ViewGroup llContent = findView(view, R.id.ll_content);

        TextView tvOk = findView(view, R.id.tv_ok);
        tvOk.setOnClickListener(this);

        // Adds one TextView per array entry, in array order; an empty array leaves the list empty.
        String[] arrayStr = context.getResources().getStringArray(R.array.reason_content);
        for (int i = 0; i < arrayStr.length; i++) {
            // 8dp converted to pixels, recomputed for each row and applied as top and bottom
            // padding.
            int value = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8,
                    context.getResources().getDisplayMetrics());

            TextView tv = new TextView(context);
            tv.setText(arrayStr[i]);
            tv.setTextColor(ContextCompat.getColor(context, R.color.color_333));
            // setTextSize(float) uses sp, so 16 scales with the user's font setting.
            tv.setTextSize(16);
            tv.setPadding(0, value, 0, value);
            llContent.addView(tv);
        }
    }

    @Override
    protected void onSetWindowAttributes(Context context) {
        Window window = getWindow();
        if (window != null) {
            window.setGravity(Gravity.CENTER);
            WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
            layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
            layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            window.setAttributes(layoutParams);
            View decorView = window.getDecorView();
            // 20dp of side padding on the decor view keeps the full-width window off the screen
            // edges.
            int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, context.getResources().getDisplayMetrics());
            decorView.setPadding(padding, 0, padding, 0);
        }
        setCanceledOnTouchOutside(true);
    }

    @Override
    public void onClick(View v) {
        // Any click source closes the dialog, and only tv_ok is wired to it.
        dismiss();
    }
}
