/*
 * Draws up to four child drawables as one combined icon. One child is drawn whole, two side by
 * side, three in a triangle and four in a two-by-two grid, and each multi-child layout is drawn at
 * half scale. Sizes come from two dimension resources, a total size S and a padding P. The
 * getRadiusPerDrawable helpers derive a radius r for each child from S − 2P, and draw uses r to
 * place the children. draw never sets child bounds, so each child is drawn within whatever bounds
 * it already has. Alpha and colour filters are ignored.
 */
package com.group.organizer.map;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;

import androidx.annotation.NonNull;

import com.group.organizer.R;

import java.util.List;
import java.util.Objects;

/**
 * 图标叠加
 */
public class MultiDrawable extends Drawable {

    private Context mContext;
    /**
     * Kept as given, not copied. An empty or null list draws nothing, and so does a list of five
     * or more.
     */
    private final List<Drawable> mDrawables;

    public MultiDrawable(Context context, List<Drawable> drawables) {
        mContext = context;
        mDrawables = drawables;
    }

    @Override
    public void draw(@NonNull Canvas canvas) {
        if (mContext == null || mDrawables == null || mDrawables.size() == 0) {
            return;
        }
        final float mW = getBounds().width();//total area width
        final float mH = getBounds().height();//total area height
        canvas.save();
        // Clips to this drawable's own width and height from the canvas origin. The outer save and
        // the final restore undo the clip and all translations.
        canvas.clipRect(0, 0, mW, mH);
        if (mDrawables.size() == 1) {
            float dimension_padding = getDimension_padding(mContext);
            canvas.translate(dimension_padding, dimension_padding);
            mDrawables.get(0).draw(canvas);
        } else if (mDrawables.size() == 2) {
            final float dimension_padding = getDimension_padding(mContext);
            float radiusPerDrawable = getRadiusPerDrawable_2(mContext);
            canvas.translate(dimension_padding, dimension_padding);
            canvas.save();
            // Scaling by half before translating means each offset below moves half as far on
            // screen. For example, with S = 84 and P = 12 the radius is 60, so the second child
            // shifts 30 right and both shift 15 down.
            canvas.scale(0.5f, 0.5f);
            canvas.translate(0, radiusPerDrawable / 2f);
            mDrawables.get(0).draw(canvas);
            canvas.restore();
            canvas.save();
            canvas.scale(0.5f, 0.5f);
            canvas.translate(radiusPerDrawable, radiusPerDrawable / 2f);
            mDrawables.get(1).draw(canvas);
            canvas.restore();
        } else if (mDrawables.size() == 3) {
            float dimension_size = getDimension_size(mContext);
            final float radiusPerDrawable = getRadiusPerDrawable_3(mContext);
            float v = dimension_size / 2f;
            // For three circles of radius r, h1 = r·tan30° and h = r + h1. The translate starts
            // the group 2r left of the centre and h above it.
            float h1 = (float) Math.tan(Math.toRadians(30)) * radiusPerDrawable;
            float h = h1 + radiusPerDrawable;
            canvas.translate(v - radiusPerDrawable * 2, v - h);
            canvas.save();
            canvas.scale(0.5f, 0.5f);
            mDrawables.get(0).draw(canvas);
            canvas.restore();
            canvas.save();
            canvas.scale(0.5f, 0.5f);
            canvas.translate(radiusPerDrawable * 4, 0);
            mDrawables.get(1).draw(canvas);
            // Starting from the second child, moving back 2r and down 4r − h1 in half-scale units
            // places the third child below the top two, between them.
            canvas.translate(-(radiusPerDrawable * 4) / 2, (radiusPerDrawable * 4) - h1);
            mDrawables.get(2).draw(canvas);
            canvas.restore();
        } else if (mDrawables.size() == 4) {
            float dimension_size = getDimension_size(mContext);
            float radiusPerDrawable = getRadiusPerDrawable_4(mContext);
            // The radius here is (S − 2P) / 2 / (√2 + 1), which is about 12.4 for S = 84 and P =
            // 12. The grid starts 2r before the centre on each axis.
            float v = dimension_size / 2f - radiusPerDrawable * 2;
            canvas.translate(v, v);
            canvas.save();
            canvas.scale(0.5f, 0.5f);
            canvas.translate(radiusPerDrawable * 4, 0);
            // Translations add up: child 1 goes top right and child 2 below it at bottom right.
            // After restore, child 0 goes top left and child 3 bottom left.
            mDrawables.get(1).draw(canvas);
            canvas.translate(0, radiusPerDrawable * 4);
            mDrawables.get(2).draw(canvas);
            canvas.restore();
            canvas.save();
            canvas.scale(0.5f, 0.5f);
            mDrawables.get(0).draw(canvas);
            canvas.translate(0, radiusPerDrawable * 4);
            mDrawables.get(3).draw(canvas);
            canvas.restore();
        }
        canvas.restore();
    }

    public static float getDimension_size(Context context) {
        Objects.requireNonNull(context, "context can't be null");
        return context.getResources().getDimension(R.dimen.size_84dp);
    }

    public static float getDimension_padding(Context context) {
        Objects.requireNonNull(context, "context can't be null");
        return context.getResources().getDimension(R.dimen.size_12dp);
    }

    public static float getRadiusPerDrawable_2(Context context) {
        Objects.requireNonNull(context, "context can't be null");
        return getDimension_size(context) - 2 * getDimension_padding(context);
    }

    public static float getRadiusPerDrawable_3(Context context) {
        Objects.requireNonNull(context, "context can't be null");
        // (S − 2P) / 2 divided by (1/cos30° + 1). For example, S = 84 and P = 12 give 30 / 2.1547
        // ≈ 13.9.
        return (float) ((getDimension_size(context) - 2 * getDimension_padding(context)) / 2f / (1 / Math.cos(Math.toRadians(30)) + 1));
    }

    public static float getRadiusPerDrawable_4(Context context) {
        Objects.requireNonNull(context, "context can't be null");
        return (float) ((getDimension_size(context) - 2 * getDimension_padding(context)) / 2f / (Math.sqrt(2) + 1));
    }

    @Override
    public void setAlpha(int alpha) {
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
    }

    @Override
    public int getOpacity() {
        // Reports UNKNOWN instead of deriving opacity from the children.
        return PixelFormat.UNKNOWN;
    }
}
