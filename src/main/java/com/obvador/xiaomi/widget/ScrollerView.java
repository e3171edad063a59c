/*
 * Passes the vertical scroll offset to one listener: onScrollChanged sends each new offset, and
 * onLayout posts one more report to run after the layout pass.
 */
package com.obvador.xiaomi.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

/**
 * ScrollView that reports its vertical scroll position to a listener on every scroll change,
 * and its resting position once after each layout.
 */
public class ScrollerView extends ScrollView {

    public interface OnScrollListener {
        public void onScroll(int scrollY);
    }

    OnScrollListener mListener;

    public ScrollerView(Context context) {
        this(context, null);
    }

    public ScrollerView(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.scrollViewStyle);
    }

    public ScrollerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setOnScrollListener(OnScrollListener listener) {
        mListener = listener;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // 布局完成(含全局布局回调)之后再报告当前位置
        post(new Runnable() {
            @Override
            public void run() {
                if (mListener != null) {
                    mListener.onScroll(getScrollY());
                }
            }
        });
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (mListener != null) {
            // t is the new top offset in px.
            mListener.onScroll(t);
        }
    }
}
