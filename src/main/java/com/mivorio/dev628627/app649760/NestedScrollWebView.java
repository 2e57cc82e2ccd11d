/*
 * A WebView that reports vertical touch drags to a nested-scrolling parent through
 * NestedScrollingChildHelper, so an enclosing layout can take part of each drag. onTouchEvent
 * starts a nested scroll on down. On each move it offers the delta to the parent before and after
 * the WebView's own scroll, then forwards a copy of the event shifted by the parent's movement.
 * The scroll stops on up, cancel or a pointer change. The NestedScrollingChild overrides only
 * delegate to the helper, which must exist before setNestedScrollingEnabled runs.
 */
package com.mivorio.dev628627.app649760;

import android.content.Context;
import android.support.v4.view.MotionEventCompat;
import android.support.v4.view.NestedScrollingChild;
import android.support.v4.view.NestedScrollingChildHelper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.webkit.WebView;

public class NestedScrollWebView extends WebView implements NestedScrollingChild
{
    public static final String TAG = NestedScrollWebView.class.getSimpleName( );
    /**
     * Total vertical distance the parent has shifted this view during the current gesture. It is
     * reset on ACTION_DOWN and added to each forwarded event.
     */
    private int nestedYOffset;
    /**
     * Y of the previous event, corrected for parent shifts; each move's delta is measured from it.
     */
    private int lastMotionY;
    /**
     * Reused out-arrays for the dispatch calls; index 1 holds the vertical value.
     */
    private final int[] scrollOffset = new int[ 2 ];

    private final int[] scrollConsumed = new int[ 2 ];
    private NestedScrollingChildHelper childHelper;

    public NestedScrollWebView( final Context context, final AttributeSet attrs)
    {
        super(context, attrs);
        initNestedScrolling( );
    }


    public NestedScrollWebView( final Context context, final AttributeSet attrs, final int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        initNestedScrolling( );
    }

    /**
     * Both constructors call this. The helper is assigned first because the
     * setNestedScrollingEnabled override delegates to it.
     */
    private void initNestedScrolling( )
    {
        childHelper = new NestedScrollingChildHelper( this );
        setNestedScrollingEnabled( true );
    }

    @Override
    public boolean dispatchNestedFling( final float velocityX, final float velocityY, final boolean consumed)
    {
        return childHelper.dispatchNestedFling( velocityX, velocityY, consumed);
    }


    @Override
    public boolean dispatchNestedPreFling( final float velocityX, final float velocityY)
    {
        return childHelper.dispatchNestedPreFling( velocityX, velocityY);
    }


    @Override
    public boolean dispatchNestedPreScroll( final int dx, final int dy, final int[ ] consumed, final int[ ] offsetInWindow)
    {
        return childHelper.dispatchNestedPreScroll( dx, dy, consumed, offsetInWindow);
    }


    @Override
    public boolean dispatchNestedScroll( final int dxConsumed, final int dyConsumed, final int dxUnconsumed, final int dyUnconsumed, final int[ ] offsetInWindow)
    {
        return childHelper.dispatchNestedScroll( dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed, offsetInWindow);
    }


    @Override
    public boolean hasNestedScrollingParent( )
    {
        return childHelper.hasNestedScrollingParent( );
    }


    @Override
    public boolean isNestedScrollingEnabled( )
    {
        return childHelper.isNestedScrollingEnabled( );
    }


    @Override
    public boolean onTouchEvent( final MotionEvent ev)
    {
        boolean consumed_ = false;

        // The copy, not the caller's event, is shifted by the accumulated offset before being
        // passed to WebView.
        final MotionEvent trackedEv_ = MotionEvent.obtain( ev);

        final int action = MotionEventCompat.getActionMasked( ev);

        if( action == MotionEvent.ACTION_DOWN )
        {
            nestedYOffset = 0;
        }

        // Read from the unshifted event so deltas use the view's current coordinates.
        final int y = (int) ev.getY( );

        trackedEv_.offsetLocation( 0, nestedYOffset);


        switch( action )
        {
            case MotionEvent.ACTION_DOWN :
            {
                lastMotionY = y;

                startNestedScroll( SCROLL_AXIS_VERTICAL );
                consumed_ = super.onTouchEvent( ev);
                break;
            }

            case MotionEvent.ACTION_MOVE :
            {
                // A positive delta means the finger moved up. For example, last 500 and y 470 give
                // deltaY 30.
                int deltaY = lastMotionY - y;

                // The parent gets the first chance at the delta. If it consumes 20 of 30, only 10
                // is left for the WebView.
                if( dispatchNestedPreScroll( 0, deltaY, scrollConsumed, scrollOffset) )
                {
                    deltaY -= scrollConsumed[ 1];
                    trackedEv_.offsetLocation( 0, scrollOffset[ 1]);
                    nestedYOffset += scrollOffset[ 1];
                }

                final int oldY = getScrollY( );
                // Removing the parent's window shift keeps the view's own movement from being read
                // as finger movement on the next event.
                lastMotionY = y - scrollOffset[ 1];
                // Clamped only at 0. Example: oldY 5 and deltaY -12 give newScrollY 0, so -5 is
                // consumed and dyUnconsumed is -12 - (-5) = -7, which is offered to the parent.
                final int newScrollY = Math.max( 0, oldY + deltaY);

                final int dyUnconsumed = deltaY - (newScrollY - oldY);

                // The parent may use the leftover distance and move this view. That shift is
                // folded into lastMotionY, the copy and nestedYOffset.
                if( dispatchNestedScroll( 0, newScrollY - oldY, 0, dyUnconsumed, scrollOffset) )
                {
                    lastMotionY -= scrollOffset[ 1];
                    trackedEv_.offsetLocation( 0, scrollOffset[ 1]);
                    nestedYOffset += scrollOffset[ 1];
                }

                // WebView receives the shifted copy, so its own scrolling accounts for the
                // parent's movement.
                consumed_ = super.onTouchEvent( trackedEv_);
                trackedEv_.recycle( );
                break;
            }

            // A second finger going down or up ends the nested scroll, the same as up or cancel.
            case MotionEvent.ACTION_POINTER_DOWN:
            case MotionEvent.ACTION_POINTER_UP:
            case MotionEvent.ACTION_UP :
            case MotionEvent.ACTION_CANCEL :
            {
                stopNestedScroll( );
                consumed_ = super.onTouchEvent( trackedEv_);
                break;
            }
        }

        return consumed_;
    }

    @Override
    public void setNestedScrollingEnabled( final boolean enabled)
    {
        childHelper.setNestedScrollingEnabled( enabled);
    }

    @Override
    public boolean startNestedScroll( final int axes)
    {
        return childHelper.startNestedScroll( axes);
    }

    @Override
    public void stopNestedScroll( )
    {
        childHelper.stopNestedScroll( );
    }

}
