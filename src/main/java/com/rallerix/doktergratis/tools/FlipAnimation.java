/*
 * Animates a flip between two views by rotating them around the Y axis through the view's centre,
 * and switches which view is visible at the halfway point.
 */
package com.rallerix.doktergratis.tools;

import android.graphics.Camera;
import android.graphics.Matrix;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Turns a card over around its vertical axis: fromView shows for the first half, toView for the
 * second. reverse() swaps the two for the way back.
 */
public class FlipAnimation extends Animation {

    private final Camera camera = new Camera();
    private View fromView;
    private View toView;
    private float centerX;
    private float centerY;
    private boolean forward = true;

    public FlipAnimation(View fromView, View toView) {
        this.fromView = fromView;
        this.toView = toView;
        setDuration(700);
        setFillAfter(false);
        setInterpolator(new AccelerateDecelerateInterpolator());
    }

    public void reverse() {
        forward = false;
        View switchView = toView;
        toView = fromView;
        fromView = switchView;
    }

    @Override
    public void initialize(int width, int height, int parentWidth, int parentHeight) {
        super.initialize(width, height, parentWidth, parentHeight);
        // Integer division: a width of 301 gives a centre of 150.
        centerX = width / 2;
        centerY = height / 2;
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        double radians = Math.PI * interpolatedTime;
        // Converting to radians and back cancels out, so degrees = 180 × interpolatedTime. At 0.75
        // that is 135, which the next step moves to -45, and the forward flip then negates to 45.
        float degrees = (float) (180.0 * radians / Math.PI);
        // Halfway the card is edge-on: the other face takes its place.
        if (interpolatedTime >= 0.5f) {
            degrees -= 180.f;
            fromView.setVisibility(View.GONE);
            toView.setVisibility(View.VISIBLE);
        }
        if (forward) {
            degrees = -degrees;
        }
        Matrix matrix = t.getMatrix();
        // save and restore keep each frame's rotation from adding onto the one before.
        camera.save();
        camera.rotateY(degrees);
        camera.getMatrix(matrix);
        camera.restore();
        // Shift to the centre, rotate, then shift back, so the turn happens about the middle
        // rather than the left edge.
        matrix.preTranslate(-centerX, -centerY);
        matrix.postTranslate(centerX, centerY);
    }
}
