/*
 * Animates a ProgressBar by moving linearly from a start value to an end value as the animation's
 * interpolated time goes from 0 to 1.
 */
package com.meltalio.birdsoundsringtonesfree;

import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.ProgressBar;

public class ProgressBarAnimation extends Animation {
    private ProgressBar progressBar;
    private float from;
    private float  to;

    public ProgressBarAnimation(ProgressBar progressBar, float from, float to) {
        super();
        this.progressBar = progressBar;
        this.from = from;
        this.to = to;
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation transformation) {
        super.applyTransformation(interpolatedTime, transformation);
        // With from 20, to 80 and interpolatedTime 0.5, value is 20 + 60 * 0.5 = 50.
        float value = from + (to - from) * interpolatedTime;
        // The cast truncates toward zero, so 49.9 is set as 49.
        progressBar.setProgress((int) value);
    }
}
