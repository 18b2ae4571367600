package com.welvador.fuse;

import android.graphics.Camera;
import android.graphics.Matrix;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/* Turns the view it runs on half a turn about its vertical centre line, as a card flips.
 * Half-way it swaps the two cards; at the end it hides the card again and brings the overlay
 * pager back.
 */
public class FlipAnimation extends Animation {

    View fromView;
    View toView;
    final View overlay;
    /**
     * 1 turns one way (first card to second), -1 the other way after reverse().
     */
    int direction = 1;
    Camera camera = new Camera();
    float centerX = 0;
    float centerY = 0;

    public FlipAnimation(View cardFace, View cardBack, View overlayView) {
        fromView = cardFace;
        toView = cardBack;
        overlay = overlayView;
        setDuration(500);
    }

//Flip from the second card to the first one, the other way round
    public void reverse() {
        View first = fromView;
        fromView = toView;
        toView = first;
        // Calling reverse again swaps the views back, but direction stays -1.
        direction = -1;
    }

    @Override
    public void initialize(int width, int height, int parentWidth, int parentHeight) {
        super.initialize(width, height, parentWidth, parentHeight);
        centerX = width / 2f;
        centerY = height / 2f;
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        float degrees = 180 * interpolatedTime;

//Half-way the card is edge-on: swap the cards and show the other side turning in
        if (interpolatedTime >= 0.5f) {
            // At 0.75 this gives 135 - 180 = -45, so the incoming card turns from -90 (edge-on) to
            // 0 and is never shown mirrored.
            degrees -= 180;
            fromView.setVisibility(View.GONE);
            toView.setVisibility(View.VISIBLE);
        }

//When the flip is over, hide the card and let the pager take gestures again
        if (interpolatedTime >= 1) {
            // At the end both branches run, so toView is made visible and then gone in the same
            // call.
            toView.setVisibility(View.GONE);
            overlay.setVisibility(View.VISIBLE);
        }

        Matrix matrix = t.getMatrix();
        camera.save();
        camera.rotateY(direction * degrees);
        camera.getMatrix(matrix);
        camera.restore();
        // The two translations put the pivot at the view's centre; without them the view would
        // turn about its left edge.
        matrix.preTranslate(-centerX, -centerY);
        matrix.postTranslate(centerX, centerY);
    }
}
