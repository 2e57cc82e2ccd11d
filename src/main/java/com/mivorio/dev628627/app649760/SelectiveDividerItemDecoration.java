/*
 * Linear RecyclerView decoration that reserves space and draws the theme's listDivider before
 * chosen items. A ViewHolder implementing SelectiveItem decides for itself; other holders fall
 * back to showDividerDefault. getItemOffsets adds edge padding at the list ends plus base padding
 * and divider thickness before dividable items, and onDraw paints the divider into the part of
 * that gap next to each dividable child.
 */
package com.mivorio.dev628627.app649760;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;

public class SelectiveDividerItemDecoration extends RecyclerView.ItemDecoration {

  public interface SelectiveItem {

    /**
     * Return true to get a divider and gap before this item.
     */
    boolean shouldDivide();
  }

  private Drawable divider;
  private int orientation;

  /**
   * With true, the leading edge padding goes to position 1; with false, to position 0.
   */
  private boolean includeFirst;

  /**
   * Both come from R.dimen.material_padding; edgePadding pads the list ends and basePadding pads
   * each divider gap.
   */
  private int basePadding;
  private int edgePadding;

  /**
   * Nothing here assigns it, so it stays false and holders not implementing SelectiveItem get no
   * divider.
   */
  private boolean showDividerDefault;

  public SelectiveDividerItemDecoration(Context ctx, AttributeSet attrs, int orientation) {
    TypedArray a = ctx.obtainStyledAttributes(attrs, new int[] {android.R.attr.listDivider});
    divider = a.getDrawable(0);
    a.recycle();

    // Only the two LinearLayoutManager constants are accepted; anything else throws.
    if (orientation != LinearLayoutManager.HORIZONTAL
        && orientation != LinearLayoutManager.VERTICAL) {
      throw new IllegalArgumentException("invalid orientation");
    }

    this.orientation = orientation;
    includeFirst = true;

    basePadding = ctx.getResources().getDimensionPixelOffset(R.dimen.material_padding);
    edgePadding = basePadding;
  }

  private boolean isDividable(View v, RecyclerView parent) {
    RecyclerView.ViewHolder viewHolder = parent.getChildViewHolder(v);
    if (viewHolder instanceof SelectiveItem) {
      return ((SelectiveItem) viewHolder).shouldDivide();
    } else {
      return showDividerDefault;
    }
  }

  @Override public void getItemOffsets(Rect outRect, View view, RecyclerView parent,
      RecyclerView.State state) {
    int itemPosition = parent.getChildLayoutPosition(view);
    int itemCount = parent.getAdapter().getItemCount();

    int leadingPadding = 0;
    int trailingPadding = 0;

    // Example with includeFirst true and 5 items: position 1 gets leading edgePadding and position
    // 4 trailing. Because of the else-if, with only 2 items position 1 gets the leading padding
    // but not the trailing one.
    if (itemPosition == (includeFirst ? 1 : 0)) {
      leadingPadding = edgePadding;
    } else if (itemPosition == (itemCount - 1)) {
      trailingPadding = edgePadding;
    }

    // Position 0 never gets a divider gap. Example, vertical with basePadding 16 and a 2 px
    // divider: a dividable item at position 2 gets a top offset of 16 + 2 = 18 and a bottom offset
    // of 0.
    if (itemPosition > 0 && isDividable(view, parent)) {
      leadingPadding += basePadding;
      if (orientation == LinearLayoutManager.VERTICAL) {
        outRect.set(0, leadingPadding + divider.getIntrinsicHeight(), 0, trailingPadding);
      } else {
        outRect.set(leadingPadding + divider.getIntrinsicWidth(), 0, trailingPadding, 0);
      }
    } else {
      if (orientation == LinearLayoutManager.VERTICAL) {
        outRect.set(0, leadingPadding, 0, trailingPadding);
      } else {
        outRect.set(leadingPadding, 0, trailingPadding, 0);
      }
    }
  }

  /**
   * Loops over visible children, not adapter positions, and draws beneath the items.
   */
  @Override public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
    if (orientation == LinearLayoutManager.VERTICAL) {
      int left = parent.getPaddingLeft();
      int right = parent.getWidth() - parent.getPaddingRight();

      int count = parent.getChildCount();
      int size = divider.getIntrinsicHeight();
      // the first visible child never gets a divider
      for (int i = 1; i < count; ++i) {
        View v = parent.getChildAt(i);
        if (isDividable(v, parent)) {
          RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) v.getLayoutParams();
          // Measures from the child's top minus its margin, with translation rounded by +0.5f (3.6
          // becomes 4), so the divider follows animating items. It fills the size pixels just
          // above, and the padding sits above it.
          int top =
              v.getTop() - params.topMargin + (int) (v.getTranslationY() + 0.5f);

          divider.setBounds(left, top - size, right, top);
          divider.draw(c);
        }
      }
    } else {
      int top = parent.getPaddingTop();
      int bottom = parent.getHeight() - parent.getPaddingBottom();

      int count = parent.getChildCount();
      // Horizontal dividers take their thickness from the intrinsic width, as getItemOffsets
      // reserves it.
      int size = divider.getIntrinsicWidth();
      // the first visible child never gets a divider
      for (int i = 1; i < count; ++i) {
        View v = parent.getChildAt(i);
        if (isDividable(v, parent)) {
          RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) v.getLayoutParams();
          // Mirrors the vertical case along x: the divider occupies the size pixels just left of
          // the child.
          int left =
              v.getLeft() - params.leftMargin + (int) (v.getTranslationX() + 0.5f);

          divider.setBounds(left - size, top, left, bottom);
          divider.draw(c);
        }
      }
    }
  }
}
