/*
 * Draws a pulsing ring effect on a Google map. startWave adds three circles with no stroke at one
 * point and gives each its own ValueAnimator, which repeats forever and rewrites that circle's
 * radius and fill colour on every frame. The circles and animators are kept in two parallel lists,
 * and index i in one drives index i in the other. Radii stay at zero until updateAnimatorValues
 * supplies start and end radii scaled to the camera, so camera changes must be fed to it.
 * setWaveCenter moves all rings, and stopWave cancels the animators and removes the circles from
 * the map.
 */
package com.group.organizer.map;

import android.animation.ValueAnimator;
import android.content.Context;
import android.view.animation.LinearInterpolator;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.group.organizer.R;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class CircleWave {

    /**
     * startWave reads circleList.get(0) to get(2) directly, so this count must stay at least 3.
     */
    private static final int circleCount = 3;

    /**
     * Fill colours for the first, second and third ring, read once from resources in the
     * constructor.
     */
    private int innerColor
            , middleColor
            , largeColor;

    /**
     * Length of one radius sweep in milliseconds. It is also the step for the staggered start
     * delays of 0, 3000 and 6000 ms.
     */
    private static long duration = 3000;

    private List<ValueAnimator> animatorList = new ArrayList<>();
    private List<Circle> circleList = new ArrayList<>();

    public CircleWave(Context context) {
        Objects.requireNonNull(context, "context can not null!");
        this.innerColor = context.getResources().getColor(R.color.color_blue);
        this.middleColor = context.getResources().getColor(R.color.color_blue_alpha77);
        this.largeColor = context.getResources().getColor(R.color.color_blue_alpha33);
    }

    private Circle newCircle(GoogleMap googleMap, LatLng latLng) {
        CircleOptions circleOptions = new CircleOptions();
        circleOptions.strokeWidth(0f);
        circleOptions.center(latLng);
        return googleMap.addCircle(circleOptions);
    }

    private void startValueAnimator(float startValue, float endValue, long duration, long delay
            , final Circle circle, final int color) {
        // startWave passes 0 for both values, so the ring has no size until updateAnimatorValues
        // replaces them through setFloatValues.
        ValueAnimator animator = ValueAnimator.ofFloat(startValue, endValue);

        animator.setDuration(duration);
        animator.setStartDelay(delay);
        animator.setInterpolator(new LinearInterpolator());

        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float currentRadius = (float) animation.getAnimatedValue();
                circle.setRadius(currentRadius);
                circle.setFillColor(color);
                circle.setStrokeWidth(0);
            }
        });

        // INFINITE with RESTART jumps back to the start radius after each sweep, so the ring grows
        // outward again from its inner size.
        animator.setRepeatCount(ValueAnimator.INFINITE);

        animator.setRepeatMode(ValueAnimator.RESTART);

        animator.start();

        animatorList.add(animator);
    }

    public void updateAnimatorValues(double latitude, float zoom) {
        if (animatorList != null && animatorList.size() > 0) {
            // Gives metres per screen pixel in the Web Mercator tile scheme at this latitude and
            // zoom. For example, latitude 0 and zoom 16 give 156543.03392 / 65536 ≈ 2.389, which
            // is rounded up to one decimal as 2.4.
            double scale = 156543.03392 * Math.cos(latitude * Math.PI / 180) / Math.pow(2, zoom);
            BigDecimal bigDecimal = new BigDecimal(scale);
            float ratio = bigDecimal.divide(new BigDecimal("1"), 1, BigDecimal.ROUND_UP).floatValue();
            for (int i = 0; i < animatorList.size(); i++) {
                ValueAnimator animator = animatorList.get(i);
                animator.pause();
                // Ring i sweeps from 12(i+1) to 12(i+2) pixels, expressed in metres. At ratio 2.4,
                // ring 0 runs 28.8→57.6 m and ring 2 runs 86.4→115.2 m, so the rings are nested.
                animator.setFloatValues(12f * (i + 1) * ratio, 12f * (i + 2) * ratio);
                animator.resume();
            }
        }
    }

    public boolean isCircleWaving() {
        return animatorList.size() > 0 && circleList.size() > 0;
    }

    public void startWave(GoogleMap googleMap, LatLng latLng) {
        circleList.clear();
        for (int i = 0; i < circleCount; i++) {
            Circle circle = newCircle(googleMap, latLng);
            circleList.add(circle);
        }

        animatorList.clear();
        // Start delays of 0, duration and 2×duration stagger the three rings. A start delay
        // applies only before the first sweep, not before repeats.
        startValueAnimator(0, 0, duration, 0, circleList.get(0), innerColor);
        startValueAnimator(0, 0, duration, duration, circleList.get(1), middleColor);
        startValueAnimator(0, 0, duration, duration * 2
                , circleList.get(2), largeColor);
    }

    public void stopWave() {
        for (int i = 0; i < animatorList.size(); i++) {
            ValueAnimator animator = animatorList.get(i);
            animator.cancel();
        }
        animatorList.clear();

        for (int i = 0; i < circleList.size(); i++) {
            Circle circle = circleList.get(i);
            circle.remove();
        }
        circleList.clear();
    }

    /**
     * A null centre is ignored. Otherwise every ring moves while its animation keeps running.
     */
    public void setWaveCenter(LatLng latLng) {
        if (latLng == null) {
            return;
        }

        for (int i = 0; i < circleList.size(); i++) {
            Circle circle = circleList.get(i);
            circle.setCenter(latLng);
        }
    }
}
