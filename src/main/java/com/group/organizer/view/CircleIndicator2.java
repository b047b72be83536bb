/*
 * Measures and draws the banner's page dots from the shared indicator config. onMeasure sizes the
 * row for one selected circle, count - 1 normal circles and the spacing between them, and onDraw
 * lays the circles out left to right with the same widths, so the two methods must change
 * together. With one page or none the view takes no space and draws nothing.
 */
package com.group.organizer.view;

import android.content.Context;
import android.graphics.Canvas;

import com.youth.banner.indicator.BaseIndicator;

/**
 * Banner indicator: one circle per page in a row, the current page's circle in the selected
 * colour and size of the indicator config, the others in the normal ones.
 */
public class CircleIndicator2 extends BaseIndicator {

    public CircleIndicator2(Context context) {
        super(context);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int count = config.getIndicatorSize();
        if (count <= 1) {
            setMeasuredDimension(0, 0);
            return;
        }
        int normal = config.getNormalWidth();
        int selected = config.getSelectedWidth();
        // Example: 4 pages, normal 10, selected 16 and spacing 8 give 10*3 + 16 + 8*3 = 70 wide;
        // the height is the larger diameter, 16.
        int width = normal * (count - 1) + selected + config.getIndicatorSpace() * (count - 1);
        setMeasuredDimension(width, Math.max(normal, selected));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int count = config.getIndicatorSize();
        if (count <= 1) {
            return;
        }
        float normal = config.getNormalWidth();
        float selected = config.getSelectedWidth();
        float centerY = Math.max(normal, selected) / 2f;
        float left = 0;
        for (int i = 0; i < count; i++) {
            // Each circle is centred half its own diameter past left, so circles of different
            // sizes never overlap, and centerY lines the smaller circles up on the middle of the
            // taller one.
            boolean current = i == config.getCurrentPosition();
            float diameter = current ? selected : normal;
            mPaint.setColor(current ? config.getSelectedColor() : config.getNormalColor());
            canvas.drawCircle(left + diameter / 2f, centerY, diameter / 2f, mPaint);
            left += diameter + config.getIndicatorSpace();
        }
    }
}
