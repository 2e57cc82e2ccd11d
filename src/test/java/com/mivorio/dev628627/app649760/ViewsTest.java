/*
 * Builds each of the app's small view and helper classes directly on the application context, with
 * attribute sets made by Robolectric, and checks one behaviour of each through its public calls.
 * Two test doubles record what the views hand them: NestedParent records nested scroll offers, and
 * RecordingCanvas records drawn rectangles while reporting hardware acceleration and fixed bitmap
 * limits. Timed behaviour is driven by idling the main looper by a set number of milliseconds.
 */
package com.mivorio.dev628627.app649760;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Parcelable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;
import java.lang.reflect.Field;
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
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class ViewsTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void repeatingTaskRunsEveryPeriodUntilStopped() {
        // A one-element array lets the anonymous Runnable change a count that the test then reads.
        final int[] runs = new int[1];
        RepeatingTask task = new RepeatingTask(new Runnable() {
            @Override
            public void run() {
                runs[0]++;
            }
        });
        task.start();
        // One chain gives three runs in 1500 ms, so a second chain would push the count to six.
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
        // Losing window focus must not take the view's own focus away.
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
            // Accepting every offer makes this view the web view's nested scrolling parent.
            return true;
        }

        @Override
        public void onNestedScroll(View target, int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed) {
            // Each call records the vertical amounts that were consumed and left over.
            scrolls.add(new int[] {dyConsumed, dyUnconsumed});
        }
    }

    @Test
    public void webViewOffersAnOverscrollAtTheTopToItsNestedScrollingParent() {
        NestedParent parent = new NestedParent(context);
        NestedScrollWebView webView = new NestedScrollWebView(context, null);
        parent.addView(webView);
        long now = SystemClock.uptimeMillis();
        // The down event at y = 100 starts the nested scroll.
        webView.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 0, 100, 0));
        assertTrue(webView.hasNestedScrollingParent());
        // the finger moves down by 30 while the page is at its top: nothing is consumed, 30 is left
        webView.onTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_MOVE, 0, 130, 0));
        assertEquals(1, parent.scrolls.size());
        assertEquals(0, parent.scrolls.get(0)[0]);
        // The scroll amount is the previous y minus the current y: 100 − 130 = −30.
        assertEquals(-30, parent.scrolls.get(0)[1]);
        webView.onTouchEvent(MotionEvent.obtain(now, now + 20, MotionEvent.ACTION_UP, 0, 130, 0));
        // Lifting the finger ends the nested scroll.
        assertTrue(!webView.hasNestedScrollingParent());
    }

    /** A canvas that records the rectangles drawn on it and reports itself hardware accelerated. */
    static class RecordingCanvas extends Canvas {
        final List<Rect> rects = new ArrayList<>();

        RecordingCanvas() {
            // The 100 × 200 bitmap matches the size of the layout in the scrim test.
            super(android.graphics.Bitmap.createBitmap(100, 200, android.graphics.Bitmap.Config.ARGB_8888));
        }

        @Override
        public void drawRect(RectF rect, Paint paint) {
            Rect r = new Rect();
            // Rounding to an integer Rect lets the rectangle be compared with Rect.equals.
            rect.round(r);
            rects.add(r);
        }

        @Override
        public void drawRect(Rect r, Paint paint) {
            rects.add(new Rect(r));
        }

        @Override
        public boolean isHardwareAccelerated() {
            // Reporting hardware acceleration is what lets MaxTextureSizeLinearLayout take its
            // limits from this canvas.
            return true;
        }

        @Override
        public int getMaximumBitmapWidth() {
            return 4096;
        }

        @Override
        public int getMaximumBitmapHeight() {
            return 2048;
        }
    }

    @Test
    public void scrimIsDrawnOverTheInsetStrips() {
        ScrimInsetsFrameLayout layout = new ScrimInsetsFrameLayout(context, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.insetForeground, "#80000000").build());
        layout.layout(0, 0, 100, 200);
        // On a 100 × 200 layout, a top inset of 24 gives the strip 0..24, and a bottom inset of 48
        // gives the strip from 200 − 48 = 152 down to 200.
        layout.fitSystemWindows(new Rect(0, 24, 0, 48));
        RecordingCanvas canvas = new RecordingCanvas();
        layout.draw(canvas);
        assertTrue(canvas.rects.contains(new Rect(0, 0, 100, 24)));
        assertTrue(canvas.rects.contains(new Rect(0, 152, 100, 200)));
    }

    @Test
    public void tintableImageViewTintsWithItsAttribute() {
        TintableImageView view = new TintableImageView(context, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.tint, "#ff00ff00").build());
        // The tint attribute becomes the colour of a PorterDuffColorFilter.
        assertEquals(0xff00ff00, ((PorterDuffColorFilter) view.getColorFilter()).getColor());
    }

    @Test
    public void slidingPanelHidesWithItsDurationAndKeepsItHidden() {
        SlidingPanel panel = new SlidingPanel(context, Robolectric.buildAttributeSet()
                .addAttribute(android.R.attr.duration, "700").build());
        panel.hide();
        // The hide animation takes its duration from android:duration.
        assertEquals(700, panel.getAnimation().getDuration());
        // The state is saved while the hide is still running, and the restored panel must come
        // back GONE.
        Parcelable state = panel.onSaveInstanceState();
        SlidingPanel restored = new SlidingPanel(context, null);
        restored.onRestoreInstanceState(state);
        assertEquals(View.GONE, restored.getVisibility());
    }

    @Test
    public void slidingPanelShownAgainOrNeverHiddenKeepsItsVisibility() {
        SlidingPanel panel = new SlidingPanel(context, null);
        panel.hide();
        // The hide animation is ended by calling its listener directly, and the panel is then
        // shown again, so the restored copy must follow that later VISIBLE.
        panel.hideListener.onAnimationEnd(panel.getAnimation());
        panel.setVisibility(View.VISIBLE);
        SlidingPanel restored = new SlidingPanel(context, null);
        restored.onRestoreInstanceState(panel.onSaveInstanceState());
        assertEquals(View.VISIBLE, restored.getVisibility());

        SlidingPanel never = new SlidingPanel(context, null);
        never.setVisibility(View.INVISIBLE);
        // A panel that was never hidden saves its own visibility, and restoring that state
        // replaces the VISIBLE set before.
        restored.onRestoreInstanceState(never.onSaveInstanceState());
        assertEquals(View.INVISIBLE, restored.getVisibility());
    }

    @Test
    public void maxTextureSizeIsRecordedOnTheFirstHardwareDraw() {
        MaxTextureSizeLinearLayout layout = new MaxTextureSizeLinearLayout(context, null);
        // Drawing once with a canvas that reports acceleration copies its limits into AWWorker,
        // and willNotDraw then turns true.
        layout.onDraw(new RecordingCanvas());
        assertEquals(4096, AWWorker.maxTextureWidth);
        assertEquals(2048, AWWorker.maxTextureHeight);
        assertTrue(layout.willNotDraw());
    }

    /** Rows whose holder asks for a divider: only position 2. */
    static class Holder extends RecyclerView.ViewHolder implements SelectiveDividerItemDecoration.SelectiveItem {
        Holder(View v) {
            super(v);
        }

        @Override
        public boolean shouldDivide() {
            // getAdapterPosition is used, so only the row bound at position 2 asks for a divider.
            return getAdapterPosition() == 2;
        }
    }

    @Test
    public void dividerOnlyAboveRowsWhoseHolderAsksForIt() {
        RecyclerView list = new RecyclerView(context);
        list.setLayoutManager(new LinearLayoutManager(context));
        list.setAdapter(new RecyclerView.Adapter<Holder>() {
            @Override
            public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
                View row = new View(context);
                row.setLayoutParams(new RecyclerView.LayoutParams(100, 20));
                return new Holder(row);
            }

            @Override
            public void onBindViewHolder(Holder holder, int position) {
            }

            @Override
            public int getItemCount() {
                return 4;
            }
        });
        // Four rows of 20 px fit in 400 px, so all of them are laid out and getChildAt(2) and
        // getChildAt(3) exist.
        list.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 100, 400);
        SelectiveDividerItemDecoration decoration = new SelectiveDividerItemDecoration(context, null, LinearLayoutManager.VERTICAL);
        int padding = context.getResources().getDimensionPixelOffset(R.dimen.material_padding);
        Rect offsets = new Rect();
        decoration.getItemOffsets(offsets, list.getChildAt(2), list, null);
        assertTrue(offsets.top >= padding);
        // The same Rect is reused, so a top of 0 for row 3 means getItemOffsets reset the offset
        // from row 2.
        decoration.getItemOffsets(offsets, list.getChildAt(3), list, null);
        assertEquals(0, offsets.top);

        // The divider is drawn in the gap above its row, not over the row.
        RecordingCanvas canvas = new RecordingCanvas();
        decoration.onDraw(canvas, list, null);
        assertEquals(1, canvas.rects.size());
        // A single rectangle is drawn, and its bottom edge meets row 2's top.
        assertEquals(list.getChildAt(2).getTop(), canvas.rects.get(0).bottom);
    }

    @Test
    public void sparseItemArrayStoresByIndexAndComparesByContent() {
        SparseItemArray a = new SparseItemArray(4);
        SparseItemArray b = new SparseItemArray(4);
        a.put(2, new SparseItem("x"));
        b.put(2, new SparseItem("x"));
        // The array was made with size 4, so index 9 is outside it; a and b still being equal
        // below shows that this put stored nothing.
        a.put(9, new SparseItem("ignored"));
        assertEquals("x", a.get(2).value);
        // Indices that were never set read as null.
        assertEquals(null, a.get(1));
        assertEquals(null, a.get(3));
        assertEquals(a, b);
        assertEquals(a.hashCode(), b.hashCode());
        // One more entry in b is enough to make the arrays unequal.
        b.put(0, new SparseItem("y"));
        assertTrue(!a.equals(b));
    }

    @Test
    public void glideDecodesAsArgb8888WithTheAppModule() throws Exception {
        // The decode format is read from Glide's private decodeFormat field by reflection, on the
        // instance that Glide.get builds for this context.
        Field format = Glide.class.getDeclaredField("decodeFormat");
        format.setAccessible(true);
        assertEquals(DecodeFormat.PREFER_ARGB_8888, format.get(Glide.get(context)));
    }
}
