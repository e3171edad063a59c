/*
 * Masks typed characters in an EditText by drawing each one as a filled dot in one of six equal
 * slots. Only the newest insertion is shown as its real character, for about a second. A
 * TextWatcher stores the index of each inserted character in lastInput and posts a CodeRunnable
 * that clears it after 1000 ms, and onDraw reads lastInput to choose between glyph and dot.
 * Touches skip the stock EditText handling: a release schedules a call that raises the soft
 * keyboard and moves the cursor to the end.
 */
package com.obvador.xiaomi.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.Selection;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

public class SpecialEdit extends EditText {

    /**
     * Uses the constructing thread's looper; both the reveal timeouts and the keyboard request run
     * through it.
     */
    Handler mHandler = new Handler();

    CodeRunnable runnable;
    /**
     * Index of the character drawn as a glyph, or -1 when every character is a dot. It is set on
     * insertion and cleared by CodeRunnable or on deletion.
     */
    int lastInput = -1;
    Paint codePaint;
    /**
     * Dot diameter in pixels, 8 dp scaled by density; at density 3 this is 24, giving a circle
     * radius of 12.
     */
    int codeHeight;

    RectF textBounds = null;

    PassTextWatcher textWatcher = null;

    public SpecialEdit(Context context) {
        super(context);
        intialize();
    }

    public SpecialEdit(Context context, AttributeSet attrs) {
        super(context, attrs);
        intialize();
    }

    public SpecialEdit(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        intialize();
    }

    private void intialize() {
        // Long presses are turned off so they do not start text selection on the masked content.
        setLongClickable(false);
        textWatcher = new PassTextWatcher();
        addTextChangedListener(textWatcher);
        codePaint = new Paint();
        codePaint.setAntiAlias(true);

        float mDensity = getContext().getResources().getDisplayMetrics().density;
        codeHeight = (int)(8 * mDensity);
        codePaint.setStyle(Paint.Style.FILL);
    }

    @Override
    public void onDraw(Canvas canvas) {
        // Drawing is done entirely here without calling super, so EditText itself never paints the
        // real text.
        TextPaint paint = getPaint();

        if (textBounds == null) {
            textBounds = new RectF();
        }

        // If nothing is left after trimming, nothing is drawn, so an empty or all-space field
        // stays blank.
        String text = getText().toString().trim();
        if (!TextUtils.isEmpty(text)) {
            int width = getMeasuredWidth();
            int height = getMeasuredHeight();
            int ptop = getPaddingTop();
            int pleft = getPaddingLeft();
            int pright = getPaddingRight();
            int pbottom = getPaddingBottom();

            int len = text.length();

            Paint.FontMetrics fm = paint.getFontMetrics();
            // Baseline that centres the font's top-to-bottom extent inside the padded height.
            // fm.top is negative, so subtracting it moves from the top of the glyph box down to
            // the baseline.
            int textOffy = (int)(ptop + (height - pbottom - fm.bottom + fm.top) / 2 - fm.top);

            // The padded width is split into six slots, and characters past the sixth fall beyond
            // the right padding. With 600 px and no padding, each slot is 100 px and character 2
            // is centred at 250.
            float unitWidth = (width - pleft - pright) / 6;

            // the most recently typed char is shown briefly, the others as dots
            for (int k = 0; k < len; k ++) {
                // Only the slot matching lastInput shows its glyph, centred in the slot; every
                // other slot gets a dot.
                if (k == lastInput) {
                    textBounds.left = pleft +  k * unitWidth;
                    textBounds.right = pleft + (k + 1) * unitWidth;
                    textBounds.top = ptop;
                    textBounds.bottom = height - pbottom;
                    canvas.drawText(text, k, k + 1, textBounds.centerX(), textOffy, paint);
                } else {
                    // Dots take the current text colour, so they follow any colour set on the
                    // view.
                    codePaint.setColor(paint.getColor());
                    float cx = pleft + k * unitWidth + unitWidth / 2 ;
                    // Dots sit at the vertical middle of the full view height, not of the padded
                    // area.
                    float cy = height / 2;
                    canvas.drawCircle(cx, cy, codeHeight / 2, codePaint);
                }
            }

        }
    }

    private void openInputMethod(){
        if (mHandler == null) {
            mHandler = new Handler(Looper.getMainLooper());
        }
        // Deferred by 100 ms through mHandler; each release posts its own request, so quick taps
        // queue several.
        mHandler.postDelayed(new Runnable() {

            @Override
            public void run() {
                InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                // The toggle is only tried when the input method manager reports no active view;
                // showSoftInput below is called either way.
                if (!imm.isActive()) {
                    imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT,
                            InputMethodManager.HIDE_NOT_ALWAYS);
                }

                Editable etext = getText();
                // The caret always goes to the end, since touches never position it.
                Selection.setSelection(etext, etext.length());
                setCursorVisible(true);
                setFocusable(true);
                requestFocus();
                imm.showSoftInput(SpecialEdit.this, InputMethodManager.SHOW_FORCED);
            }
        }, 100);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        //Note, EditText not open the input method when touch it.
        if (action == MotionEvent.ACTION_UP) {
            openInputMethod();
        }
        // Returning true without calling super consumes every event, so EditText's own tap,
        // selection and cursor handling never runs. ACTION_UP is the only action acted on.
        return true;
    }

    class PassTextWatcher implements TextWatcher {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // before == 0 means nothing was removed, so this is a pure insertion at start; any
            // edit that removes characters takes the other branch.
            if (before == 0) {
                //Handle append char
                lastInput = start;
                // Earlier runnables stay queued, but each clears lastInput only if it still equals
                // its own position. An older timer therefore does not hide a newer character at a
                // different index.
                runnable = new CodeRunnable(start);
                mHandler.postDelayed(runnable, 1000);
            } else {
                //Handle delete char
                if (runnable != null) {
                    // Deletion cancels only the latest pending timer and hides the glyph at once,
                    // leaving only dots.
                    mHandler.removeCallbacks(runnable);
                    lastInput = -1;
                }

            }
            // Redraws on every change, so the new dot or glyph appears immediately.
            invalidate();
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    }

    /**
     * Timer task bound to one insertion index; it clears the reveal only if no other index has
     * been revealed since.
     */
    class CodeRunnable implements Runnable {

        int position;

        public CodeRunnable(int pos) {
            position = pos;
        }

        @Override
        public void run() {
            if (lastInput == position) {
                lastInput = -1;
                invalidate();
            }
        }
    }
}
