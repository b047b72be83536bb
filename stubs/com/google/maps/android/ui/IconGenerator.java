// Stand-in for android-maps-utils' com.google.maps.android.ui.IconGenerator (its map renderer, Play services, is absent here).
package com.google.maps.android.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * Draws marker icons: a content view on a background, measured at its wanted size, laid out and
 * drawn onto a new Bitmap. By default the content is a text view on a white rounded box. makeIcon
 * with text puts the text into the content view if it is a TextView, or into its descendant with the
 * id named "amu_text".
 */
public class IconGenerator {
    private final Context mContext;
    private final FrameLayout mContainer;
    private TextView mTextView;

    public IconGenerator(Context context) {
        mContext = context;
        mContainer = new FrameLayout(context);
        float density = context.getResources().getDisplayMetrics().density;
        // This is a plain white rounded box, unlike the default bubble with a pointer in
        // android-maps-utils.
        GradientDrawable box = new GradientDrawable();
        box.setColor(Color.WHITE);
        box.setCornerRadius(4 * density);
        mContainer.setBackground(box);
        TextView text = new TextView(context);
        int padding = (int) (6 * density);
        text.setPadding(padding, padding, padding, padding);
        text.setTextColor(Color.BLACK);
        setContentView(text);
    }

    public void setBackground(Drawable background) {
        mContainer.setBackground(background);
    }

    public void setContentView(View contentView) {
        mContainer.removeAllViews();
        mContainer.addView(contentView);
        if (contentView instanceof TextView) {
            mTextView = (TextView) contentView;
        } else {
            int id = mContext.getResources().getIdentifier("amu_text", "id", mContext.getPackageName());
            mTextView = id != 0 ? contentView.findViewById(id) : null;
        }
    }

    public Bitmap makeIcon(CharSequence text) {
        if (mTextView != null) {
            mTextView.setText(text);
        }
        return makeIcon();
    }

    /** Draws the content as it is now; a new Bitmap each call. */
    public Bitmap makeIcon() {
        int unspecified = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        mContainer.measure(unspecified, unspecified);
        int width = Math.max(1, mContainer.getMeasuredWidth());
        int height = Math.max(1, mContainer.getMeasuredHeight());
        mContainer.layout(0, 0, width, height);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.TRANSPARENT);
        mContainer.draw(new Canvas(bitmap));
        return bitmap;
    }
}
