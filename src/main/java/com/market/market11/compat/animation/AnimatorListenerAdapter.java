package com.market.market11.compat.animation;

/**
 * An animation listener that does nothing; subclasses override the callbacks they need.
 */
public abstract class AnimatorListenerAdapter implements Animator.AnimatorListener {

    public void onAnimationStart(Animator animation) {
    }

    public void onAnimationEnd(Animator animation) {
    }

    public void onAnimationCancel(Animator animation) {
    }

    public void onAnimationRepeat(Animator animation) {
    }
}
