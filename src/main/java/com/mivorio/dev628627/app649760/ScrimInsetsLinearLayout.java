/*
 * LinearLayout version of the inset scrim. It reads the same ScrimInsetsFrameLayout styleable,
 * keeps the last insets from fitSystemWindows, and paints the drawable over the four edge strips
 * once both are present. The drawable is linked to the view only while it is attached to a window.
 */
package com.mivorio.dev628627.app649760;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * Linear layout that draws a scrim in the insets it receives.
 */
public class ScrimInsetsLinearLayout extends LinearLayout {

  public interface InsetsCallback {

  }

  private InsetsCallback insetsCallback;

  private Drawable scrimDrawable;  // the shade drawable
  private Rect insets;  // window insets
  private Rect scrimBounds = new Rect();  // rect for calculating the scrim bounds

  public ScrimInsetsLinearLayout(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    initAttributes(context, attrs, defStyle);
  }

  public ScrimInsetsLinearLayout(Context context, AttributeSet attrs) {
    super(context, attrs);
    initAttributes(context, attrs, 0);
  }

  /**
   * Initialize styling attributes.
   */
  private void initAttributes(Context context, AttributeSet attrs, int defStyle) {
    // Shares the ScrimInsetsFrameLayout styleable, so the same insetForeground attribute
    // configures every scrim layout.
    TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ScrimInsetsFrameLayout,
        defStyle, 0);
    if (a != null) {
      scrimDrawable = a.getDrawable(R.styleable.ScrimInsetsFrameLayout_insetForeground);
      a.recycle();
      // Own drawing stays off until fitSystemWindows turns it on, and only if a drawable was
      // found.
      setWillNotDraw(true);
    }
  }

  @Override
  public void draw(Canvas canvas) {
    // The scrim goes on after the children so it covers them. The scroll translation pins the
    // strips to the visible area.
    super.draw(canvas);

    int width = getWidth();
    int height = getHeight();
    if (insets != null && scrimDrawable != null) {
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

      // Restores exactly the state saved above, undoing the translation.
      canvas.restoreToCount(savedCount);
    }
  }

  @Override
  protected boolean fitSystemWindows(Rect insets) {
    // Keeps its own copy and consumes the insets by returning true; the redraw is posted for the
    // next animation frame.
    this.insets = new Rect(insets);
    setWillNotDraw(scrimDrawable == null);
    android.support.v4.view.ViewCompat.postInvalidateOnAnimation(this);
    return (true);
  }

  @Override
  protected void onAttachedToWindow() {
    // The drawable may call back into this view only while it is attached; the detach path clears
    // that link.
    super.onAttachedToWindow();
    if (scrimDrawable != null) {
      scrimDrawable.setCallback(this);
    }
  }

  @Override
  protected void onDetachedFromWindow() {
    super.onDetachedFromWindow();
    if (scrimDrawable != null) {
      scrimDrawable.setCallback(null);
    }
  }


  public void setOnInsetsCallback(InsetsCallback callback) {
    insetsCallback = callback;
  }
}
