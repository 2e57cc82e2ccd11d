/*
 * Layout that can fade itself out and then become GONE, and that keeps this hidden state when its
 * instance state is saved. The fade length comes from the android:duration attribute. hide starts
 * the shared fade animation, and hideListener completes the hide when the fade ends.
 */
package com.mivorio.dev628627.app649760;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

public class SlidingPanel extends LinearLayout {

    private int duration = 300;
    private boolean hidden = false;
    private Animation fadeAnimation = null;

    public SlidingPanel(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SlidingPanel, 0, 0);
        // 300 is used when the duration attribute is not set.
        duration = a.getInt(R.styleable.SlidingPanel_android_duration, 300);
        a.recycle();

        fadeAnimation = AnimationUtils.loadAnimation(context, R.anim.fade);
    }

    /**
     * Hides the panel with the fade animation; hideListener makes it GONE once the fade ends.
     */
    public void hide() {
        // hidden stays true until the fade ends, so a state save during the fade already records
        // GONE.
        hidden = true;
        // The same animation object is reused for every call, so its duration and listener are set
        // again each time.
        fadeAnimation.setDuration(duration);
        fadeAnimation.setAnimationListener(hideListener);
        startAnimation(fadeAnimation);
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        SavedState state = new SavedState(super.onSaveInstanceState());
        // Saves GONE while a fade is running so the restored panel does not reappear half hidden;
        // otherwise saves the current visibility.
        state.visibility = hidden ? GONE : getVisibility();
        return state;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        // Assumes the state came from onSaveInstanceState above; any other Parcelable type throws
        // ClassCastException here.
        SavedState savedState = (SavedState) state;
        super.onRestoreInstanceState(savedState.getSuperState());
        setVisibility(savedState.visibility);
    }

    /**
     * State persistence
     */

    static class SavedState extends BaseSavedState {

        int visibility;

        SavedState(Parcelable superState) {
            super(superState);
        }

        private SavedState(Parcel in) {
            super(in);
            this.visibility = in.readInt();
        }

        /**
         * Writes the base state first and visibility after it; the Parcel constructor must read
         * them back in the same order.
         */
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            out.writeInt(this.visibility);
        }

        /**
         * Parcelable uses this to rebuild SavedState from a Parcel.
         */
        public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>() {
            public SavedState createFromParcel(Parcel in) {
                return new SavedState(in);
            }
            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };
    }

    Animation.AnimationListener hideListener = new Animation.AnimationListener() {
        @Override
        public void onAnimationStart(Animation animation) {

        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            hidden = false;
            setVisibility(GONE);
        }
    };

}
