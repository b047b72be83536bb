/*
 * Base for the dialogs here: the constructor saves the context, then calls onCreateView before
 * onSetWindowAttributes, so subclasses attach their content before they tune the window.
 */
package com.group.organizer.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;

public abstract class BaseDialog extends Dialog implements View.OnClickListener {

    protected Context mContext;

    public BaseDialog(Context context, int theme) {
        super(context, theme);
        mContext = context;
        // Runs inside the superclass constructor, so subclass fields assigned after super() are
        // still null here.
        onCreateView(context);
        onSetWindowAttributes(context);
    }

    public Context getDialogContext() {
        return mContext;
    }

    protected abstract void onCreateView(Context context);

    protected abstract void onSetWindowAttributes(Context context);

    protected <T extends View> T findView(View parent, int id) {
        return parent.findViewById(id);
    }

    @Override
    public void onClick(View v) {

    }
}
