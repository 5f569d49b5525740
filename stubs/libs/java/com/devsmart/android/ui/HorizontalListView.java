// Stand-in for DevsmartLib's HorizontalListView (com.devsmart.android.ui), which no registry serves: an
// AdapterView that lays its adapter's views out in a row, scrolls sideways by drag and fling, and reports
// a tap on an item to its OnItemClickListener.
package com.devsmart.android.ui;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.Scroller;

import java.util.LinkedList;

public class HorizontalListView extends AdapterView<ListAdapter> {

    private ListAdapter adapter;
    /** Adapter position of the first child, and that child's left edge (0 or less once scrolled). */
    private int firstPosition;
    private int firstLeft;
    private boolean dataChanged;
    private final LinkedList<View> recycled = new LinkedList<View>();
    private final Scroller scroller;
    private final GestureDetector gestures;
    private int lastFlingX;

    private final DataSetObserver observer = new DataSetObserver() {
        @Override
        public void onChanged() {
            dataChanged = true;
            requestLayout();
            invalidate();
        }

        @Override
        public void onInvalidated() {
            onChanged();
        }
    };

    public HorizontalListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        scroller = new Scroller(context);
        gestures = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                scroller.forceFinished(true);
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
                scrollRow((int) dx);
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float vx, float vy) {
                lastFlingX = 0;
                scroller.fling(0, 0, (int) -vx, 0, Integer.MIN_VALUE / 2, Integer.MAX_VALUE / 2, 0, 0);
                invalidate();
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                for (int i = 0; i < getChildCount(); i++) {
                    View child = getChildAt(i);
                    if (e.getX() >= child.getLeft() && e.getX() < child.getRight()) {
                        int position = firstPosition + i;
                        performItemClick(child, position, adapter.getItemId(position));
                        return true;
                    }
                }
                return false;
            }
        });
    }

    @Override
    public ListAdapter getAdapter() {
        return adapter;
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        if (this.adapter != null) {
            this.adapter.unregisterDataSetObserver(observer);
        }
        this.adapter = adapter;
        if (adapter != null) {
            adapter.registerDataSetObserver(observer);
        }
        firstPosition = 0;
        firstLeft = 0;
        removeAllViewsInLayout();
        recycled.clear();
        requestLayout();
    }

    @Override
    public View getSelectedView() {
        return null;
    }

    /** Scrolls so that the item at position is the first one shown. */
    @Override
    public void setSelection(int position) {
        firstPosition = position;
        firstLeft = 0;
        dataChanged = true;
        requestLayout();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (dataChanged || changed) {
            // The adapter's views are asked for again, as its data or the room for them changed.
            while (getChildCount() > 0) {
                recycle(0);
            }
            int count = adapter == null ? 0 : adapter.getCount();
            firstPosition = Math.max(0, Math.min(firstPosition, count - 1));
            dataChanged = false;
        }
        fill();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        boolean handled = super.dispatchTouchEvent(ev);
        return gestures.onTouchEvent(ev) || handled;
    }

    @Override
    public void computeScroll() {
        if (scroller.computeScrollOffset()) {
            int x = scroller.getCurrX();
            scrollRow(x - lastFlingX);
            lastFlingX = x;
            postInvalidate();
        }
    }

    /** Moves the row dx pixels to the left (to the right when dx is negative). */
    private void scrollRow(int dx) {
        firstLeft -= dx;
        fill();
        invalidate();
    }

    /**
     * Takes off the children that moved out of sight, adds the ones that came in, keeps the row from
     * leaving a gap at either end, and places the children from firstLeft.
     */
    private void fill() {
        int count = adapter == null ? 0 : adapter.getCount();
        if (count == 0) {
            return;
        }
        if (getChildCount() == 0) {
            obtain(firstPosition, 0);
        }
        while (getChildCount() > 1 && firstLeft + getChildAt(0).getMeasuredWidth() <= 0) {
            firstLeft += getChildAt(0).getMeasuredWidth();
            recycle(0);
            firstPosition++;
        }
        while (firstLeft > 0 && firstPosition > 0) {
            firstLeft -= obtain(--firstPosition, 0).getMeasuredWidth();
        }
        if (firstPosition == 0 && firstLeft > 0) {
            firstLeft = 0;
            scroller.forceFinished(true);
        }
        int right = firstLeft;
        for (int i = 0; i < getChildCount(); i++) {
            right += getChildAt(i).getMeasuredWidth();
        }
        while (getChildCount() > 1
                && right - getChildAt(getChildCount() - 1).getMeasuredWidth() >= getWidth()) {
            right -= getChildAt(getChildCount() - 1).getMeasuredWidth();
            recycle(getChildCount() - 1);
        }
        while (right < getWidth() && firstPosition + getChildCount() < count) {
            right += obtain(firstPosition + getChildCount(), -1).getMeasuredWidth();
        }
        if (right < getWidth() && (firstPosition > 0 || firstLeft < 0)) {
            // The last item is in and a gap is left after it: move the row back to close it.
            firstLeft += getWidth() - right;
            scroller.forceFinished(true);
            fill();
            return;
        }
        int x = firstLeft;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            child.layout(x, 0, x + child.getMeasuredWidth(), child.getMeasuredHeight());
            x += child.getMeasuredWidth();
        }
    }

    private View obtain(int position, int index) {
        View child = adapter.getView(position, recycled.poll(), this);
        LayoutParams params = child.getLayoutParams();
        if (params == null) {
            params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
        }
        addViewInLayout(child, index, params, true);
        child.measure(
                getChildMeasureSpec(MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.AT_MOST), 0,
                        params.width),
                getChildMeasureSpec(MeasureSpec.makeMeasureSpec(getHeight(), MeasureSpec.AT_MOST), 0,
                        params.height));
        return child;
    }

    private void recycle(int index) {
        recycled.offer(getChildAt(index));
        removeViewInLayout(getChildAt(index));
    }
}
