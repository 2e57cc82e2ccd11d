/*
 * FrameLayout that stores the system-window insets passed to fitSystemWindows and paints the
 * insetForeground drawable over the four inset strips after its children are drawn. Drawing stays
 * off until insets arrive and a drawable exists. The drawable's callback follows window attachment
 * so it can request redraws only while attached.
 */
package com.mivorio.dev628627.app649760;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class ScrimInsetsFrameLayout extends FrameLayout
{

    public interface InsetsCallback
    {
    }

    private InsetsCallback insetsCallback;
    /**
     * Null when the insetForeground attribute is absent, which disables the scrim.
     */
    private Drawable scrimDrawable;
    /**
     * Null until the first fitSystemWindows call, so draw paints no scrim before then.
     */
    private Rect insets;
    /**
     * Reused for all four strips on every frame, so draw allocates nothing.
     */
    private Rect scrimBounds = new Rect();

    public ScrimInsetsFrameLayout(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        initAttributes(context, attrs, defStyle);
    }

    public ScrimInsetsFrameLayout(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        initAttributes(context, attrs, 0);
    }

    /**
     * setWillNotDraw(true) makes the view skip its own drawing until fitSystemWindows re-enables
     * it once insets are known.
     */
    private void initAttributes(Context context, AttributeSet attrs, int defStyle)
    {
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ScrimInsetsFrameLayout,
                defStyle, 0);
        if (a != null)
        {
            scrimDrawable = a.getDrawable(R.styleable.ScrimInsetsFrameLayout_insetForeground);
            a.recycle();
            setWillNotDraw(true);
        }
    }

    /**
     * Calls super first so the scrim lies over the children. Translating by the scroll offset
     * keeps the strips fixed to the visible area instead of moving with content.
     */
    @Override
    public void draw(Canvas canvas)
    {
        super.draw(canvas);
        int width = getWidth();
        int height = getHeight();
        if ((insets != null) && (scrimDrawable != null))
        {
            // The save and restore pair keeps the translation from leaking into later drawing on
            // the same canvas.
            int savedCount = canvas.save();
            canvas.translate(getScrollX(), getScrollY());

            // Top
            scrimBounds.set(0, 0, width, insets.top);
            scrimDrawable.setBounds(scrimBounds);
            scrimDrawable.draw(canvas);

            // Bottom
            scrimBounds.set(0, height - insets.bottom, width, height);
            scrimDrawable.setBounds(scrimBounds);
            scrimDrawable.draw(canvas);

            // Left
            scrimBounds.set(0, insets.top, insets.left, height - insets.bottom);
            scrimDrawable.setBounds(scrimBounds);
            scrimDrawable.draw(canvas);

            // Right
            scrimBounds.set(width - insets.right, insets.top, width, height - insets.bottom);
            scrimDrawable.setBounds(scrimBounds);
            scrimDrawable.draw(canvas);

            canvas.restoreToCount(savedCount);
        }
    }

    @Override
    protected boolean fitSystemWindows(Rect insets)
    {
        // Copies the argument so later changes to it do not alter the stored insets. Returning
        // true reports the insets as fully handled.
        this.insets = new Rect(insets);
        setWillNotDraw(scrimDrawable == null);
        // Schedules a redraw on the next animation frame so the new strips appear.
        android.support.v4.view.ViewCompat.postInvalidateOnAnimation(this);
        return (true);
    }

    @Override
    protected void onAttachedToWindow()
    {
        // Setting the callback lets drawable invalidations redraw this view; clearing it on detach
        // drops the drawable's reference to the view.
        super.onAttachedToWindow();
        if (scrimDrawable != null)
        {
            scrimDrawable.setCallback(this);
        }
    }

    @Override
    protected void onDetachedFromWindow()
    {
        super.onDetachedFromWindow();
        if (scrimDrawable != null)
        {
            scrimDrawable.setCallback(null);
        }
    }

    public void setOnInsetsCallback(InsetsCallback callback)
    {
        insetsCallback = callback;
    }
}
