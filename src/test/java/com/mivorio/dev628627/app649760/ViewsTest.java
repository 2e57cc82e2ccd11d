package com.mivorio.dev628627.app649760;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class ViewsTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void repeatingTaskRunsEveryPeriodUntilStopped() {
        final int[] runs = new int[1];
        RepeatingTask task = new RepeatingTask(new Runnable() {
            @Override
            public void run() {
                runs[0]++;
            }
        });
        task.start();
        task.start(); // a second start posts no second chain
        ShadowLooper.idleMainLooper(1500, java.util.concurrent.TimeUnit.MILLISECONDS);
        assertEquals(3, runs[0]);
        task.stop();
        ShadowLooper.idleMainLooper(1500, java.util.concurrent.TimeUnit.MILLISECONDS);
        assertEquals(3, runs[0]);
    }

    @Test
    public void scrollingTextViewStaysFocusedForItsMarquee() {
        ScrollingTextView view = new ScrollingTextView(context);
        view.onWindowFocusChanged(false);
        assertTrue(view.isFocused());
    }

    /** A parent that takes part in vertical nested scrolling and records what it is offered. */
    static class NestedParent extends FrameLayout {
        final List<int[]> scrolls = new ArrayList<>();

        NestedParent(Context context) {
            super(context);
        }

        @Override
        public boolean onStartNestedScroll(View child, View target, int axes) {
            return true;
        }

        @Override
        public void onNestedScroll(View target, int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed) {
            scrolls.add(new int[] {dyConsumed, dyUnconsumed});
        }
    }

    @Test
    public void webViewOffersAnOverscrollAtTheTopToItsNestedScrollingParent() {
        NestedParent parent = new NestedParent(context);
        NestedScrollWebView webView = new NestedScrollWebView(context, null);
        parent.addView(webView);
        long now = SystemClock.uptimeMillis();
        webView.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 0, 100, 0));
        assertTrue(webView.hasNestedScrollingParent());
        // the finger moves down by 30 while the page is at its top: nothing is consumed, 30 is left
        webView.onTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_MOVE, 0, 130, 0));
        assertEquals(1, parent.scrolls.size());
        assertEquals(0, parent.scrolls.get(0)[0]);
        assertEquals(-30, parent.scrolls.get(0)[1]);
        webView.onTouchEvent(MotionEvent.obtain(now, now + 20, MotionEvent.ACTION_UP, 0, 130, 0));
        assertTrue(!webView.hasNestedScrollingParent());
    }
}
