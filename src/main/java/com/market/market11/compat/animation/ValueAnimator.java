package com.market.market11.compat.animation;

import android.animation.TimeInterpolator;

/**
 * Animates between values over its duration; update listeners get every frame's value.
 */
public class ValueAnimator extends Animator {

    /**
     * Gets each frame of a running animation.
     */
    public static interface AnimatorUpdateListener {
        void onAnimationUpdate(ValueAnimator animation);
    }

    private final android.animation.ValueAnimator mTarget;

    /**
     * bind() needs mTarget, so the assignment must come first. Instances come only from ofInt and
     * ofFloat.
     */
    private ValueAnimator(android.animation.ValueAnimator target) {
        mTarget = target;
        bind();
    }

    @Override
    android.animation.Animator getTarget() {
        return mTarget;
    }

    /** Animates between ints; getAnimatedValue() gives an Integer. */
    public static ValueAnimator ofInt(int... values) {
        return new ValueAnimator(android.animation.ValueAnimator.ofInt(values));
    }

    /** Animates between floats; getAnimatedValue() gives a Float. */
    public static ValueAnimator ofFloat(float... values) {
        return new ValueAnimator(android.animation.ValueAnimator.ofFloat(values));
    }

    @Override
    public ValueAnimator setDuration(long duration) {
        mTarget.setDuration(duration);
        return this;
    }

    /**
     * Cast the value to Integer or Float, depending on which factory made this animator.
     */
    public Object getAnimatedValue() {
        return mTarget.getAnimatedValue();
    }

    public void setInterpolator(TimeInterpolator interpolator) {
        mTarget.setInterpolator(interpolator);
    }

    public void addUpdateListener(final AnimatorUpdateListener listener) {
        // Each call adds another platform listener that cannot be removed through this class. The
        // callback passes this wrapper, not the platform animator.
        mTarget.addUpdateListener(new android.animation.ValueAnimator.AnimatorUpdateListener() {
            public void onAnimationUpdate(android.animation.ValueAnimator animation) {
                listener.onAnimationUpdate(ValueAnimator.this);
            }
        });
    }
}
