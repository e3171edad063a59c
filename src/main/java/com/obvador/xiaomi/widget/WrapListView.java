/*
 * Only the measure pass differs from a plain ListView: the height the parent offers is replaced by
 * a bound large enough for any total of rows, while the width spec passes through unchanged.
 */
package com.obvador.xiaomi.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * ListView that measures to the full height of all its rows, so it can sit inside a ScrollView
 * or a dialog and show every row without scrolling itself.
 */
public class WrapListView extends ListView {

    public WrapListView(Context context) {
        this(context, null);
    }

    public WrapListView(Context context, AttributeSet attrs) {
        // Passing the list style attribute keeps the usual ListView look for the two-argument
        // constructor.
        this(context, attrs, android.R.attr.listViewStyle);
    }

    public WrapListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // AT_MOST with the largest size a spec can carry: ListView then adds up every row
        int expandSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
        super.onMeasure(widthMeasureSpec, expandSpec);
    }
}
