package com.group.organizer.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.group.organizer.R;
import com.group.organizer.utils.SystemUtil;

/**
 * A row of one-character boxes for a code. Typing moves to the next box; deleting in an empty box
 * moves back. The number of boxes comes from app:vcv_et_number (default 6), the keyboard from
 * android:inputType (default number).
 */
public class VerificationCodeView extends LinearLayout {

    public interface OnVerificationCodeListener {
        /** A box was emptied. */
        void onBack();

        /** Every box holds a character; content is the whole code. */
        void onComplete(View v, String content);
    }

    /**
     * The length is fixed by count at construction. setContent, setEmpty and focus index the first
     * or last box, so count must be at least 1.
     */
    private final EditText[] mBoxes;
    private OnVerificationCodeListener mListener;
    /** Set while boxes are filled or cleared in code, so the watchers stay quiet. */
    private boolean mFilling;

    public VerificationCodeView(Context context) {
        this(context, null);
    }

    public VerificationCodeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.VerificationCodeView);
        int count = a.getInt(R.styleable.VerificationCodeView_vcv_et_number, 6);
        int inputType = a.getInt(R.styleable.VerificationCodeView_android_inputType, InputType.TYPE_CLASS_NUMBER);
        a.recycle();

        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER);
        int width = SystemUtil.dip2px(context, 40);
        int margin = SystemUtil.dip2px(context, 4);
        mBoxes = new EditText[count];
        for (int i = 0; i < count; i++) {
            EditText box = new EditText(context);
            LayoutParams params = new LayoutParams(width, SystemUtil.dip2px(context, 48));
            params.setMargins(margin, 0, margin, 0);
            box.setLayoutParams(params);
            box.setGravity(Gravity.CENTER);
            box.setPadding(0, 0, 0, 0);
            box.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
            box.setInputType(inputType);
            // Each box holds at most one character. Longer input keeps only what fits.
            box.setFilters(new InputFilter[]{new InputFilter.LengthFilter(1)});
            box.setBackgroundResource(R.drawable.verification_code_box_normal);
            // Each box's listeners capture their own index.
            final int index = i;
            box.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    // Changes made by setContent and setEmpty are skipped here, so they neither
                    // move focus nor report per box.
                    if (!mFilling) {
                        onBoxChanged(index, s.length() > 0);
                    }
                }
            });
            // Delete in an empty box moves to the previous box. In the first box the key falls
            // through to the default handling.
            box.setOnKeyListener((v, keyCode, event) -> {
                if (keyCode == KeyEvent.KEYCODE_DEL && event.getAction() == KeyEvent.ACTION_DOWN
                        && mBoxes[index].length() == 0 && index > 0) {
                    mBoxes[index - 1].requestFocus();
                    // Clearing the previous box runs its watcher with "not filled", so onBack
                    // fires for that box.
                    mBoxes[index - 1].setText("");
                    return true;
                }
                return false;
            });
            mBoxes[i] = box;
            addView(box);
        }
    }

    /**
     * An emptied box only reports onBack. A filled box moves focus on, except the last box, which
     * keeps it.
     */
    private void onBoxChanged(int index, boolean filled) {
        if (!filled) {
            if (mListener != null) {
                mListener.onBack();
            }
            return;
        }
        if (index + 1 < mBoxes.length) {
            mBoxes[index + 1].requestFocus();
        }
        notifyIfComplete();
    }

    private void notifyIfComplete() {
        String result = getResult();
        // The result is complete only when every box holds exactly one character.
        if (result.length() == mBoxes.length && mListener != null) {
            mListener.onComplete(this, result);
        }
    }

    public void setOnCodeFinishListener(OnVerificationCodeListener listener) {
        mListener = listener;
    }

    /** The characters of all boxes, in order. */
    public String getResult() {
        StringBuilder sb = new StringBuilder();
        for (EditText box : mBoxes) {
            sb.append(box.getText());
        }
        return sb.toString();
    }

    /** Fills the boxes with the first characters of content and reports it when complete. */
    public void setContent(String content) {
        // The watchers are silenced so the boxes do not jump focus while being set. Completion is
        // checked once afterwards.
        mFilling = true;
        for (int i = 0; i < mBoxes.length; i++) {
            // Characters past the number of boxes are dropped, and null clears every box.
            mBoxes[i].setText(content != null && i < content.length() ? String.valueOf(content.charAt(i)) : "");
        }
        mFilling = false;
        int length = content == null ? 0 : Math.min(content.length(), mBoxes.length);
        // Focus goes to the box after the last one filled, or to the last box when all are filled.
        // For example, 6 boxes and "123" focus index 3.
        mBoxes[Math.min(length, mBoxes.length - 1)].requestFocus();
        notifyIfComplete();
    }

    /** Clears every box and puts the focus on the first. */
    public void setEmpty() {
        // No onBack fires for the boxes cleared here.
        mFilling = true;
        for (EditText box : mBoxes) {
            box.setText("");
        }
        mFilling = false;
        mBoxes[0].requestFocus();
    }

    /** Focuses the first empty box (the last when all are full) and shows the keyboard. */
    public void focus() {
        // With every box full, the last box is the target.
        EditText target = mBoxes[mBoxes.length - 1];
        for (EditText box : mBoxes) {
            if (box.length() == 0) {
                target = box;
                break;
            }
        }
        SystemUtil.showInputMethod(getContext(), target);
    }

    /** The normal box background. */
    public void resetEtBg() {
        setBoxBackground(R.drawable.verification_code_box_normal);
    }

    /** The error box background, for a wrong code. */
    public void setEtBgRed() {
        setBoxBackground(R.drawable.verification_code_box_error);
    }

    private void setBoxBackground(int resId) {
        for (EditText box : mBoxes) {
            box.setBackgroundResource(resId);
        }
    }
}
