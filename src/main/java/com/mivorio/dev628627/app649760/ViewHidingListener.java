/*
 * Sets its view to GONE when the animation it listens to ends, so the view both disappears and
 * stops taking layout space. Start and repeat events are ignored.
 */
package com.mivorio.dev628627.app649760;

import android.view.View;
import android.view.animation.Animation;

/**
 * Hides a view once the animation that moves it out ends.
 */
public class ViewHidingListener implements Animation.AnimationListener {
    private final View view;

    public ViewHidingListener(View view) {
        this.view = view;
    }

    @Override
    public void onAnimationStart(Animation animation) {
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        view.setVisibility(View.GONE);
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }
}
