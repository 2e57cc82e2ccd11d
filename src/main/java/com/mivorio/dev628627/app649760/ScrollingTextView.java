/*
 * TextView that always reports itself focused and ignores losing focus, so focus-dependent
 * TextView behaviour such as marquee scrolling stays active.
 */
package com.mivorio.dev628627.app649760;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.TextView;

public class ScrollingTextView extends TextView {

    public ScrollingTextView(Context context) {
        super(context);
    }

    public ScrollingTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ScrollingTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public boolean isFocused() {
        return true;
    }

    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
        // Only gains of focus are passed on; dropping the loss keeps the view's focused state from
        // being undone.
        if (focused) super.onFocusChanged(focused, direction, previouslyFocusedRect);
    }

    @Override
    public void onWindowFocusChanged(boolean focused) {
        // Window focus loss is likewise swallowed so scrolling continues when another window takes
        // focus.
        if (focused) super.onWindowFocusChanged(focused);
    }
}
