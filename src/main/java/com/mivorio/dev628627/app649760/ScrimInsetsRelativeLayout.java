/*
 * RelativeLayout version of the inset scrim. Insets stored by fitSystemWindows and the
 * insetForeground drawable together drive draw, which paints the top, bottom, left and right
 * strips over the children. The drawable's callback is set on attach and cleared on detach.
 */
package com.mivorio.dev628627.app649760;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class ScrimInsetsRelativeLayout extends RelativeLayout {

  public interface InsetsCallback {

  }

  private InsetsCallback insetsCallback;

  private Drawable scrimDrawable;
  private Rect insets;
  private Rect scrimBounds = new Rect();

  public ScrimInsetsRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    initAttributes(context, attrs, defStyle);
  }

  public ScrimInsetsRelativeLayout(Context context, AttributeSet attrs) {
    super(context, attrs);
    initAttributes(context, attrs, 0);
  }

  private void initAttributes(Context context, AttributeSet attrs, int defStyle) {
    TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ScrimInsetsFrameLayout,
        defStyle, 0);
    if (a != null) {
      scrimDrawable = a.getDrawable(R.styleable.ScrimInsetsFrameLayout_insetForeground);
      a.recycle();
      // Drawing starts disabled; fitSystemWindows enables it only when a drawable exists.
      setWillNotDraw(true);
    }
  }

  @Override
  public void draw(Canvas canvas) {
    // Strips are drawn after super so they overlay the children, with the canvas shifted by the
    // scroll offset.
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

      canvas.restoreToCount(savedCount);
    }
  }

  @Override
  protected boolean fitSystemWindows(Rect insets) {
    // Stores a copy, enables drawing if there is a drawable, schedules a frame, and consumes the
    // insets.
    this.insets = new Rect(insets);
    setWillNotDraw(scrimDrawable == null);
    android.support.v4.view.ViewCompat.postInvalidateOnAnimation(this);
    return (true);
  }

  @Override
  protected void onAttachedToWindow() {
    // Drawable invalidations reach this view only between attach and detach.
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
