/*
 * Base for messages that inflate a layout into a parent view and, when placed at the top or
 * bottom, slide themselves out after a delay. Subclasses say whether the message may appear and
 * which layout to use, and they bind the inflated view in onViewInflated. show must run on a
 * thread with a Looper, because the delayed slide-out is posted on a Handler created for the
 * calling thread.
 */
package com.mivorio.dev628627.app649760;

import android.app.Activity;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.TranslateAnimation;

public abstract class InAppMessage {

    private boolean showing = false;

    MessageCallback callback;

    boolean closed = false;

    protected abstract boolean canShow();

    protected abstract int getLayoutId();

    protected abstract boolean onViewInflated(Activity activity, View view);

    protected void onShow(Activity activity) {
    }


    /**
     * Returns true when the view was added to parent, whether or not a slide-out was scheduled.
     * Returns false for a null activity or parent, when canShow is false, or when inflation gives
     * no view. The animation value is matched against the MessagePresenter.Position constants, and
     * any other value adds the view with no slide-out.
     */
    public boolean show(Activity activity, ViewGroup parent, final int animation) {
        boolean shown = false;

        if (activity != null && parent != null) {

            LayoutInflater inflater = activity.getLayoutInflater();
            int layoutResId = getLayoutId();

            View view = null;
            if (canShow() && inflater != null) {
                // With no root, the layout's own root params are not applied, so addView gives the
                // view the parent's default params.
                view = inflater.inflate(layoutResId, null);
                if (view != null) {
                    onViewInflated(activity, view);
                }
            }

            if (view != null) {
                parent.addView(view);

                // Slide the message out of view after a delay
                switch (animation) {
                    case MessagePresenter.Position.BOTTOM:
                        if (MessagePresenter.Animations.isEnabled(activity)) {
                            // Twenty seconds after the view is added, it slides down by its own
                            // height over 500 ms, and ViewHidingListener receives the animation
                            // events. Nothing is scheduled when animations are disabled.
                            Handler h = new Handler();
                            TranslateAnimation ta = new TranslateAnimation(
                                    TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
                                    TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
                                    TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
                                    TranslateAnimation.RELATIVE_TO_SELF, 1.0f);
                            ta.setDuration(500);
                            ta.setInterpolator(new AccelerateInterpolator(1.0f));
                            ta.setAnimationListener(new ViewHidingListener(view));

                            h.postDelayed(new StartAnimationTask(view, ta), 20000);
                            shown = true;
                        }
                        break;
                    case MessagePresenter.Position.TOP:
                        if (MessagePresenter.Animations.isEnabled(activity)) {
                            Handler h = new Handler();
                            // Same as the bottom case, except that the view slides up by its own
                            // height.
                            TranslateAnimation ta = new TranslateAnimation(
                                    TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
                                    TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
                                    TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
                                    TranslateAnimation.RELATIVE_TO_SELF, -1.0f);
                            ta.setDuration(500);
                            ta.setInterpolator(new AccelerateInterpolator(1.0f));
                            ta.setAnimationListener(new ViewHidingListener(view));

                            h.postDelayed(new StartAnimationTask(view, ta), 20000);
                        }
                        break;
                }

                shown = true;
            }
        }

        return shown;
    }

    protected void onHide(Activity context) {

    }

    protected void onDismiss(Activity context) {
    }

}
