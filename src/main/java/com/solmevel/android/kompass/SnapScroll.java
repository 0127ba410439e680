package com.solmevel.android.kompass;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.HorizontalScrollView;

/**
 * Horizontal scroller for the two panels (the map at x = 0 and the main panel at x = width), each
 * one screen wide. It reports every scroll position to its listener, and when the user lets go it
 * settles on the nearer panel.
 */
public class SnapScroll extends HorizontalScrollView {

    public interface OnScrollListener {
        public void onScroll(SnapScroll scroll, int x);
    }

    private OnScrollListener listener = null;

    public SnapScroll(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnScrollListener(OnScrollListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onScrollChanged(int x, int y, int oldX, int oldY) {
        super.onScrollChanged(x, y, oldX, oldY);
        if (listener != null) listener.onScroll(this, x);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean ret = super.onTouchEvent(event);
        int action = event.getAction();
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            // Nearer panel: the map below half the width, the main panel from there on.
            smoothScrollTo(getScrollX() < getWidth() / 2 ? 0 : getWidth(), 0);
            ret = true;
        }
        return ret;
    }
}
