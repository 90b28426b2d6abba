package com.market.market11.compat.animation;

/**
 * Interpolates at a constant rate.
 */
public class LinearInterpolator extends android.view.animation.LinearInterpolator {
}
