/*
 * Image view that colors its drawable with a tint, read from the tint attribute or set in code,
 * and recolors it when the view's state changes. The tint is applied as a color filter in SRC_IN
 * mode unless setImageTint supplies another mode.
 */
package com.mivorio.dev628627.app649760;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.support.v7.content.res.AppCompatResources;
import android.support.v7.widget.TintTypedArray;
import android.util.AttributeSet;
import android.widget.ImageView;

public class TintableImageView extends ImageView {

    private ColorStateList tintList;
    private PorterDuff.Mode tintMode;

    public TintableImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Set before loadAttributes because applyTint reads it.
        tintMode = PorterDuff.Mode.SRC_IN;
        loadAttributes(context, attrs, defStyle);
    }

    public TintableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        tintMode = PorterDuff.Mode.SRC_IN;
        loadAttributes(context, attrs, 0);
    }

    private void loadAttributes(Context context, AttributeSet attrs, int defStyle) {
        // A missing resource leaves the view untinted instead of making inflation fail.
        try {
            if (context != null) {
                TintTypedArray a = TintTypedArray.obtainStyledAttributes(context, attrs,
                        R.styleable.TintableImageView, defStyle, 0);
                int id = a.getResourceId(R.styleable.TintableImageView_tint, 0);
                // A resource id is loaded through AppCompatResources; otherwise the attribute is
                // read as a direct color value.
                if (id != 0) {
                    tintList = AppCompatResources.getColorStateList(context, id);
                }
                else {
                    tintList = a.getColorStateList(R.styleable.TintableImageView_tint);
                }
                a.recycle();

                applyTint();
            }
        } catch (Resources.NotFoundException ex) {
        }
    }

    public final void setImageTint(ColorStateList tintList, PorterDuff.Mode tintMode) {
        this.tintList = tintList;
        this.tintMode = tintMode;
        if (tintList != null) {
            // Picks the color for the current drawable state, or 0 when the list has no match for
            // that state.
            int color = tintList.getColorForState(getDrawableState(), 0);
            super.setColorFilter(color, tintMode);
            invalidate();
        }
        else {
            // A null list removes any color filter.
            super.clearColorFilter();
        }
    }

    private void applyTint() {
        if (tintList != null) {
            int color = tintList.getColorForState(getDrawableState(), 0);
            setColorFilter(color, tintMode);
        }
    }

    protected void drawableStateChanged() {
        super.drawableStateChanged();

        // Only stateful lists change with state, so other lists are not applied again.
        if (tintList != null && tintList.isStateful()) {
            applyTint();
        }
    }
}
