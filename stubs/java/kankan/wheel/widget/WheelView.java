/*
 * Stand-in for the android-wheel library (kankan.wheel, the "Android Wheel" control), which
 * can't be had here: only the members the app calls.
 */
package kankan.wheel.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Scroller;

import java.util.LinkedList;
import java.util.List;

import kankan.wheel.widget.adapters.WheelViewAdapter;

/**
 * A vertical wheel of items: the current item sits in the middle band, its neighbours above and
 * below. Dragging moves the items, a fling spins the wheel, and when it stops it comes to rest
 * with the nearest item in the middle, which becomes the current item. A cyclic wheel wraps
 * around; otherwise it stops at its first and last items. Scrolling listeners are told when the
 * wheel starts moving and when it has come to rest.
 */
public class WheelView extends View {

    private static final int VISIBLE_ITEMS = 5;
    private static final int SCROLLING_DURATION = 400;
    private static final int FRAME_DELAY = 10;

    private WheelViewAdapter viewAdapter;
    private int currentItem;
    private boolean isCyclic;
    private int itemHeight;
    private int itemWidth;
    /** Pixels the items are moved down from their places at rest (negative: up). */
    private int scrollingOffset;
    private boolean isScrollingPerformed;
    private int lastScrollY;
    private float lastTouchY;
    private final Scroller scroller;
    private final GestureDetector gestureDetector;
    /** The item views by index, made once for each adapter. */
    private final SparseArray<View> items = new SparseArray<View>();
    private final List<OnWheelScrollListener> scrollingListeners = new LinkedList<OnWheelScrollListener>();
    private final Paint centerPaint = new Paint();

    public WheelView(Context context) {
        this(context, null);
    }

    public WheelView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public WheelView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        scroller = new Scroller(context);
        gestureDetector = new GestureDetector(context, gestureListener);
        gestureDetector.setIsLongpressEnabled(false);
        centerPaint.setColor(0x4033B5E5);
    }

    public void setViewAdapter(WheelViewAdapter adapter) {
        viewAdapter = adapter;
        items.clear();
        itemHeight = 0;
        itemWidth = 0;
        scrollingOffset = 0;
        int count = getItemsCount();
        if (currentItem >= count)
            currentItem = count > 0 ? count - 1 : 0;
        requestLayout();
        invalidate();
    }

    public void setCyclic(boolean isCyclic) {
        this.isCyclic = isCyclic;
        invalidate();
    }

    public void addScrollingListener(OnWheelScrollListener listener) {
        scrollingListeners.add(listener);
    }

    public int getCurrentItem() {
        return currentItem;
    }

    public void setCurrentItem(int index) {
        setCurrentItem(index, false);
    }

    /**
     * An index out of range wraps around on a cyclic wheel and is ignored on another. Animated,
     * the wheel turns the shortest way to the item (listeners are told as for a drag); otherwise
     * the item is put in the middle at once, ending any move under way.
     */
    public void setCurrentItem(int index, boolean animated) {
        int count = getItemsCount();
        if (count == 0)
            return;
        if (index < 0 || index >= count) {
            if (!isCyclic)
                return;
            index = wrap(index, count);
        }
        if (animated && getItemHeight() > 0) {
            int itemsToScroll = index - currentItem;
            if (isCyclic) {
                int other = itemsToScroll > 0 ? itemsToScroll - count : itemsToScroll + count;
                if (Math.abs(other) < Math.abs(itemsToScroll))
                    itemsToScroll = other;
            }
            int delta = -itemsToScroll * itemHeight - scrollingOffset;
            if (delta != 0)
                scroll(delta);
        } else {
            scroller.forceFinished(true);
            removeCallbacks(animation);
            currentItem = index;
            scrollingOffset = 0;
            finishScrolling();
            invalidate();
        }
    }

    private int getItemsCount() {
        return viewAdapter == null ? 0 : viewAdapter.getItemsCount();
    }

    private static int wrap(int index, int count) {
        return ((index % count) + count) % count;
    }

    private boolean canMove(int step) {
        int index = currentItem + step;
        return isCyclic || (index >= 0 && index < getItemsCount());
    }

    // ---- item views and sizes ----

    private View getItemView(int index) {
        View v = items.get(index);
        if (v == null) {
            v = viewAdapter.getItem(index, null, null);
            items.put(index, v);
        }
        return v;
    }

    /**
     * Height of the first item as it would like to be (an even share of the view when it wants
     * none); the widest of the first and last items gives itemWidth.
     */
    private int getItemHeight() {
        if (itemHeight == 0 && getItemsCount() > 0) {
            int spec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
            View first = getItemView(0);
            first.measure(spec, spec);
            View last = getItemView(getItemsCount() - 1);
            last.measure(spec, spec);
            itemHeight = first.getMeasuredHeight();
            itemWidth = Math.max(first.getMeasuredWidth(), last.getMeasuredWidth());
            if (itemHeight == 0)
                itemHeight = getHeight() / VISIBLE_ITEMS;
        }
        return itemHeight;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        int h = getItemHeight();
        int width = itemWidth + getPaddingLeft() + getPaddingRight();
        if (widthMode == MeasureSpec.EXACTLY || (widthMode == MeasureSpec.AT_MOST && width > widthSize))
            width = widthSize;
        int height = h * VISIBLE_ITEMS + getPaddingTop() + getPaddingBottom();
        if (heightMode == MeasureSpec.EXACTLY || (heightMode == MeasureSpec.AT_MOST && height > heightSize))
            height = heightSize;
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int count = getItemsCount();
        int h = getItemHeight();
        if (count == 0 || h == 0)
            return;
        int width = getWidth() - getPaddingLeft() - getPaddingRight();
        int centerTop = (getHeight() - h) / 2;
        int half = getHeight() / (2 * h) + 2;
        for (int i = -half; i <= half; i++) {
            int index = currentItem + i;
            if (isCyclic)
                index = wrap(index, count);
            else if (index < 0 || index >= count)
                continue;
            View item = getItemView(index);
            if (item.getWidth() != width || item.getHeight() != h) {
                item.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
                item.layout(0, 0, width, h);
            }
            canvas.save();
            canvas.translate(getPaddingLeft(), centerTop + i * h + scrollingOffset);
            item.draw(canvas);
            canvas.restore();
        }
        canvas.drawRect(0, centerTop, getWidth(), centerTop + h, centerPaint);
    }

    // ---- scrolling ----

    /**
     * Moves the items down by delta pixels (up when negative); each whole item passed changes the
     * current item. A wheel that is not cyclic goes no more than half an item past its ends.
     */
    private void doScroll(int delta) {
        int h = getItemHeight();
        int itemsCount = getItemsCount();
        if (h == 0 || itemsCount == 0)
            return;
        scrollingOffset += delta;
        int passed = scrollingOffset / h;
        int pos = currentItem - passed;
        if (isCyclic) {
            pos = wrap(pos, itemsCount);
        } else if (pos < 0) {
            passed = currentItem;
            pos = 0;
        } else if (pos >= itemsCount) {
            passed = currentItem - itemsCount + 1;
            pos = itemsCount - 1;
        }
        scrollingOffset -= passed * h;
        if (!isCyclic) {
            if (pos == 0 && scrollingOffset > h / 2)
                scrollingOffset = h / 2;
            if (pos == itemsCount - 1 && scrollingOffset < -h / 2)
                scrollingOffset = -h / 2;
        }
        currentItem = pos;
        invalidate();
    }

    private void scroll(int delta) {
        scroller.forceFinished(true);
        lastScrollY = 0;
        scroller.startScroll(0, 0, 0, delta, SCROLLING_DURATION);
        startScrolling();
        removeCallbacks(animation);
        postDelayed(animation, FRAME_DELAY);
    }

    /**
     * Starts the move that puts the nearest item in the middle; false when it is there already.
     */
    private boolean justify() {
        int offset = scrollingOffset;
        int h = getItemHeight();
        if (offset == 0 || h == 0)
            return false;
        int delta;
        if (offset > h / 2 && canMove(-1))
            delta = h - offset;
        else if (offset < -h / 2 && canMove(1))
            delta = -h - offset;
        else
            delta = -offset;
        scroll(delta);
        return true;
    }

    private void startScrolling() {
        if (!isScrollingPerformed) {
            isScrollingPerformed = true;
            for (OnWheelScrollListener l : scrollingListeners)
                l.onScrollingStarted(this);
        }
    }

    private void finishScrolling() {
        if (isScrollingPerformed) {
            isScrollingPerformed = false;
            for (OnWheelScrollListener l : scrollingListeners)
                l.onScrollingFinished(this);
        }
        invalidate();
    }

    /** One frame of a fling, an animated move or a justify. */
    private final Runnable animation = new Runnable() {
        public void run() {
            if (scroller.computeScrollOffset()) {
                int y = scroller.getCurrY();
                int delta = y - lastScrollY;
                lastScrollY = y;
                if (delta != 0)
                    doScroll(delta);
                postDelayed(this, FRAME_DELAY);
            } else if (!justify()) {
                finishScrolling();
            }
        }
    };

    private final GestureDetector.SimpleOnGestureListener gestureListener = new GestureDetector.SimpleOnGestureListener() {
        @Override
        public boolean onDown(MotionEvent e) {
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            lastScrollY = 0;
            scroller.fling(0, 0, 0, (int) velocityY, 0, 0, -0x7FFFFFFF, 0x7FFFFFFF);
            startScrolling();
            removeCallbacks(animation);
            postDelayed(animation, FRAME_DELAY);
            return true;
        }
    };

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled() || getItemsCount() == 0)
            return true;
        switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN:
            scroller.forceFinished(true);
            removeCallbacks(animation);
            lastTouchY = event.getY();
            if (getParent() != null)
                getParent().requestDisallowInterceptTouchEvent(true);
            break;
        case MotionEvent.ACTION_MOVE:
            int delta = (int) (event.getY() - lastTouchY);
            if (delta != 0) {
                startScrolling();
                doScroll(delta);
                lastTouchY += delta;
            }
            break;
        }
        gestureDetector.onTouchEvent(event);
        int action = event.getAction();
        if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) && scroller.isFinished()) {
            if (!justify())
                finishScrolling();
        }
        return true;
    }
}
