package com.market.market11.compat.animation;

import java.util.ArrayList;
import java.util.List;

/**
 * An animation that runs on the UI thread, handed on to the platform's animator. Listeners get
 * this object, so callers can compare it with the animator they started.
 */
public abstract class Animator {

    /**
     * Callbacks of an animation. cancel() calls onAnimationCancel and then onAnimationEnd.
     */
    public static interface AnimatorListener {
        void onAnimationStart(Animator animation);

        void onAnimationEnd(Animator animation);

        void onAnimationCancel(Animator animation);

        void onAnimationRepeat(Animator animation);
    }

    /**
     * The bridge reads this list on every event, so listeners added after bind() still get
     * callbacks.
     */
    private final List<AnimatorListener> mListeners = new ArrayList<AnimatorListener>();

    /** The platform animator that does the work. */
    abstract android.animation.Animator getTarget();

    protected Animator() {
    }

    /** Connects the platform animator's callbacks to this animator's listeners. */
    void bind() {
        // Each subclass constructor calls this once, after its target exists. A second call would
        // add a second bridge and double every callback.
        getTarget().addListener(new android.animation.Animator.AnimatorListener() {
            public void onAnimationStart(android.animation.Animator animation) {
                // Iterates a copy, so a listener may add listeners during a callback. Listeners
                // added that way are called from the next event on.
                for (AnimatorListener l : new ArrayList<AnimatorListener>(mListeners)) {
                    l.onAnimationStart(Animator.this);
                }
            }

            public void onAnimationEnd(android.animation.Animator animation) {
                for (AnimatorListener l : new ArrayList<AnimatorListener>(mListeners)) {
                    l.onAnimationEnd(Animator.this);
                }
            }

            public void onAnimationCancel(android.animation.Animator animation) {
                for (AnimatorListener l : new ArrayList<AnimatorListener>(mListeners)) {
                    l.onAnimationCancel(Animator.this);
                }
            }

            public void onAnimationRepeat(android.animation.Animator animation) {
                for (AnimatorListener l : new ArrayList<AnimatorListener>(mListeners)) {
                    l.onAnimationRepeat(Animator.this);
                }
            }
        });
    }

    /**
     * There is no removal, and a listener added twice is called twice per event.
     */
    public void addListener(AnimatorListener listener) {
        mListeners.add(listener);
    }

    public Animator setDuration(long duration) {
        getTarget().setDuration(duration);
        return this;
    }

    public void start() {
        getTarget().start();
    }

    public void cancel() {
        getTarget().cancel();
    }

    public void end() {
        getTarget().end();
    }

    public boolean isRunning() {
        return getTarget().isRunning();
    }
}
