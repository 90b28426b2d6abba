/*
 * Wraps one platform AnimatorSet. The play methods pass on the platform animators behind the given
 * wrappers, and bind() routes the set's own callbacks to this object's listeners.
 */
package com.market.market11.compat.animation;

/**
 * Plays animations together or one after another; its end callback comes once, after all of
 * them.
 */
public final class AnimatorSet extends Animator {

    private final android.animation.AnimatorSet mTarget = new android.animation.AnimatorSet();

    public AnimatorSet() {
        // Field initializers run before this body, so mTarget exists when bind() asks getTarget()
        // for it.
        bind();
    }

    @Override
    android.animation.Animator getTarget() {
        return mTarget;
    }

    private static android.animation.Animator[] targets(Animator... items) {
        android.animation.Animator[] targets = new android.animation.Animator[items.length];
        // Keeps the argument order, which playSequentially uses as the play order.
        for (int i = 0; i < items.length; i++) {
            targets[i] = items[i].getTarget();
        }
        return targets;
    }

    public void playTogether(Animator... items) {
        mTarget.playTogether(targets(items));
    }

    public void playSequentially(Animator... items) {
        mTarget.playSequentially(targets(items));
    }

    public void play(Animator item) {
        mTarget.play(item.getTarget());
    }

    @Override
    public AnimatorSet setDuration(long duration) {
        mTarget.setDuration(duration);
        return this;
    }
}
