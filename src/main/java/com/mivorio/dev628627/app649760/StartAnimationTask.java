/*
 * Starts the stored animation on the stored view only when run, so it can be handed to a queue to
 * start later.
 */
package com.mivorio.dev628627.app649760;

import android.view.View;
import android.view.animation.Animation;

/**
 * Starts an animation on a view when run.
 */
public class StartAnimationTask implements Runnable {
    private final View view;
    private final Animation animation;

    public StartAnimationTask(View view, Animation animation) {
        this.view = view;
        this.animation = animation;
    }

    @Override
    public void run() {
        view.startAnimation(animation);
    }
}
