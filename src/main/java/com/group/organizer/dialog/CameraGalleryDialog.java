/*
 * Bottom-anchored, full-width chooser with camera, gallery and cancel entries. Every tap dismisses
 * the dialog. Camera and gallery then call the matching method of the Callback given to
 * setCallback, while cancel only closes the dialog. The window uses animations from the BottomAnim
 * style.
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

public class CameraGalleryDialog extends BaseDialog implements View.OnClickListener {

    private Callback mCallback;

    public CameraGalleryDialog(Context context, int theme) {
        super(context, theme);
    }

    @Override
    protected void onCreateView(Context context) {
        View view = View.inflate(context, R.layout.dialog_camera_gallery, null);
        TextView tvCamera = findView(view, R.id.tv_camera);
        TextView tvGallery = findView(view, R.id.tv_gallery);
        TextView tvCancel = findView(view, R.id.tv_cancel);

        tvCamera.setOnClickListener(this);
        tvGallery.setOnClickListener(this);
        tvCancel.setOnClickListener(this);

        setContentView(view);
    }

    @Override
    protected void onSetWindowAttributes(Context context) {
        Window window = getWindow();
        if (window != null) {
            // Clears the decor view padding so the MATCH_PARENT width spans edge to edge.
            window.getDecorView().setPadding(0, 0, 0, 0);
            WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
            layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
            layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            window.setAttributes(layoutParams);
            // Anchors the window to the bottom of the screen and applies window animations from
            // the BottomAnim style.
            window.setGravity(Gravity.BOTTOM);
            window.setWindowAnimations(R.style.BottomAnim);
        }
    }

    @Override
    public void onClick(View v) {
        // Dismisses for every clicked id, including tv_cancel, which has no case below and so only
        // closes the dialog.
        dismiss();
        switch (v.getId()) {
            case R.id.tv_gallery:
                if (mCallback != null) {
                    mCallback.onGallery();
                }
                break;
            case R.id.tv_camera:
                if (mCallback != null) {
                    mCallback.onCamera();
                }
                break;
        }
    }

    /**
     * Null is allowed; taps then just close the dialog.
     */
    public void setCallback(Callback callback) {
        mCallback = callback;
    }

    /**
     * onCamera or onGallery is called at most once per tap, and always after dismiss.
     */
    public interface Callback {

        void onCamera();

        void onGallery();
    }
}
