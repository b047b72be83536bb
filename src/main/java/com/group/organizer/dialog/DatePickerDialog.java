/*
 * Date picker limited to the 30 days before now, with a header showing the year and the month-day.
 * A day tap updates the header and records its millis. OK passes that value to OnCallback only if
 * a day was tapped, and every close path resets it to 0. setDate presets the shown date.
 */
package com.group.organizer.dialog;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CalendarView;
import android.widget.ImageView;
import android.widget.TextView;

import com.group.organizer.R;
import com.group.organizer.utils.DateUtil;

import java.util.Calendar;
import java.util.Locale;

public class DatePickerDialog extends BaseDialog implements CalendarView.OnDateChangeListener {

    private TextView mTvYear;
    private TextView mTvMonthDay;
    private CalendarView mCalendarView;

    /**
     * Millis of the last day tapped in the calendar; 0 means no day has been picked since the last
     * close.
     */
    private long mSelectedDateMillis;

    private OnCallback mOnCallback;

    public DatePickerDialog(Context context, int theme) {
        super(context, theme);
    }

    @Override
    protected void onCreateView(Context context) {
        View view = View.inflate(context, R.layout.dialog_date_picker, null);
        mTvYear = findView(view, R.id.tv_year);
        mTvMonthDay = findView(view, R.id.tv_month_day);
        TextView tvCancel = findView(view, R.id.tv_cancel);
        TextView tvOk = findView(view, R.id.tv_ok);

        tvCancel.setOnClickListener(this);
        tvOk.setOnClickListener(this);

        // The header shows the current time in PATTERN_8 and PATTERN_6 until a day is picked.
        long currentMillis = System.currentTimeMillis();
        mTvYear.setText(DateUtil.formatDate(DateUtil.PATTERN_8, currentMillis, Locale.getDefault()));
        mTvMonthDay.setText(DateUtil.formatDate(DateUtil.PATTERN_6, currentMillis, Locale.getDefault()));
        mCalendarView = findView(view, R.id.calendarView);
        Calendar calendar = Calendar.getInstance();
        // The range runs from exactly 30 days before now up to now; the minimum keeps the current
        // time of day.
        calendar.add(Calendar.DAY_OF_MONTH, -30);
        mCalendarView.setMinDate(calendar.getTimeInMillis());
        mCalendarView.setMaxDate(Calendar.getInstance().getTimeInMillis());
        mCalendarView.setOnDateChangeListener(this);

        // Relies on CalendarView's internal layout: its first child is cast to ViewGroup, and each
        // direct ImageView child gets a ripple background and 8dp padding.
        ViewGroup child = (ViewGroup) mCalendarView.getChildAt(0);

        for (int i = 0; i < child.getChildCount(); i++) {
            View childAt = child.getChildAt(i);
            if (childAt instanceof ImageView) {
                ImageView imageView = (ImageView) childAt;
                imageView.setBackgroundResource(R.drawable.ripple_base_25r);
                int value = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8,
                        context.getResources().getDisplayMetrics());
                imageView.setPadding(value, value, value, value);
            }
        }

        setContentView(view);
    }

    @Override
    protected void onSetWindowAttributes(Context context) {
        Window window = getWindow();
        if (window != null) {
            // 30dp of side padding on the decor view insets the MATCH_PARENT window from both
            // screen edges.
            int value = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30,
                    context.getResources().getDisplayMetrics());
            window.getDecorView().setPadding(value, 0, value, 0);
            WindowManager.LayoutParams params = getWindow().getAttributes();
            params.width = ViewGroup.LayoutParams.MATCH_PARENT;
            params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            window.setGravity(Gravity.CENTER);
            window.setAttributes(params);
        }

        setCanceledOnTouchOutside(true);
    }

    /**
     * Moves the header and the calendar (animated, not centered) but leaves mSelectedDateMillis
     * alone, so pressing OK without a tap still sends nothing to the callback.
     */
    public void setDate(long time) {
        mTvYear.setText(DateUtil.formatDate(DateUtil.PATTERN_8, time, Locale.getDefault()));
        mTvMonthDay.setText(DateUtil.formatDate(DateUtil.PATTERN_6, time, Locale.getDefault()));
        if (mCalendarView != null) {
            mCalendarView.setDate(time, true, false);
        }
    }

    @Override
    public void onClick(View v) {
        // Only tv_ok with a picked day reaches the callback; tv_cancel, and OK without a tap, just
        // close the dialog.
        if (v.getId() == R.id.tv_ok) {
            if ((mOnCallback != null) && (mSelectedDateMillis > 0)) {
                mOnCallback.onSelectedDate(mSelectedDateMillis);
            }
        }
        // Reset before dismiss so that a reopened dialog does not reuse the old pick.
        mSelectedDateMillis = 0;
        dismiss();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // An outside tap or back closes without onClick: cleared here too.
        mSelectedDateMillis = 0;
    }

    @Override
    public void onSelectedDayChange(CalendarView view, int year, int month, int dayOfMonth) {
        mTvYear.setText(String.valueOf(year));
        Calendar calendar = Calendar.getInstance();
        // month arrives 0-based from CalendarView, which matches Calendar.set. The hour and minute
        // keep the current time, so the result is not midnight.
        calendar.set(year, month, dayOfMonth);
        String date = DateUtil.formatDate(DateUtil.PATTERN_6, calendar.getTimeInMillis(), Locale.getDefault());
        mTvMonthDay.setText(date);
        // Positive for any date in the allowed range, so the > 0 check in onClick separates picked
        // from not picked.
        mSelectedDateMillis = calendar.getTimeInMillis();
    }

    public void setOnCallback(OnCallback callback) {
        mOnCallback = callback;
    }

    public interface OnCallback {

        void onSelectedDate(long millis);
    }
}
