/*
 * An EditText that appends its name-character filter after any filters already set from style or
 * XML during construction. A later setFilters call replaces the whole array, this filter included.
 */
package com.obvador.xiaomi.widget;

import android.content.Context;
import android.text.InputFilter;
import android.text.Spanned;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * Edit box for a Chinese name: committed text keeps only Chinese characters (\u4e00-\u9fa5) and
 * the middle dot '\u00b7' used between the parts of a minority name. Text the input method is
 * still composing (pinyin letters shown inline) passes unchanged, so the IME can finish it.
 */
public class ChineseEdit extends EditText {

    public ChineseEdit(Context context) {
        this(context, null);
    }

    public ChineseEdit(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.editTextStyle);
    }

    public ChineseEdit(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setFilters(appendFilter(getFilters(), new ChineseFilter()));
    }

    /**
     * Copies the existing filters into an array one longer, so they keep their order and run
     * before the appended one.
     */
    static InputFilter[] appendFilter(InputFilter[] filters, InputFilter filter) {
        InputFilter[] result = new InputFilter[filters.length + 1];
        System.arraycopy(filters, 0, result, 0, filters.length);
        result[filters.length] = filter;
        return result;
    }

    static boolean isNameChar(char c) {
        return (c >= '\u4e00' && c <= '\u9fa5') || c == '\u00b7';
    }

    static class ChineseFilter implements InputFilter {

        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            // composing text is left to the input method, only committed text is checked
            if (source instanceof Spanned) {
                Spanned spanned = (Spanned) source;
                // Object.class collects every span in the range; a single composing span lets the
                // whole change through unchanged.
                Object[] spans = spanned.getSpans(start, end, Object.class);
                for (Object span : spans) {
                    if ((spanned.getSpanFlags(span) & Spanned.SPAN_COMPOSING) != 0) {
                        return null;
                    }
                }
            }

            // Returning null keeps the source exactly as typed, spans included; a new plain text
            // is built only when something has to be dropped.
            boolean allValid = true;
            for (int k = start; k < end; k ++) {
                if (!isNameChar(source.charAt(k))) {
                    allValid = false;
                    break;
                }
            }
            if (allValid) {
                return null;
            }

            // Example: pasting "张a三1" keeps "张三"; a change made only of rejected characters
            // returns an empty builder, so nothing is inserted.
            StringBuilder kept = new StringBuilder();
            for (int k = start; k < end; k ++) {
                char c = source.charAt(k);
                if (isNameChar(c)) {
                    kept.append(c);
                }
            }
            return kept;
        }
    }
}
