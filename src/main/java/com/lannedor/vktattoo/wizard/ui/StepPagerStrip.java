/*
 * Draws one bar per page, coloured by whether the page lies before, at or after currentPage, and
 * turns a lifted tap into a page position for the listener. setPageCount and setCurrentPage store
 * the state and ask for a redraw. onDraw and onTouchEvent both take the bar width from stepWidth,
 * so a tap maps back to the bar drawn under it.
 */
package com.lannedor.vktattoo.wizard.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A row of steps, one bar per page: the steps done, the current one and the ones to come each in
 * their own colour. A tap on a bar reports its position.
 */
public class StepPagerStrip extends View {

    public interface OnPageSelectedListener {
        void onPageSelected(int position);
    }

    private final Paint donePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint currentPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint nextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float barHeight;
    private final float gap;

    private int pageCount;
    private int currentPage;
    private OnPageSelectedListener onPageSelectedListener;

    public StepPagerStrip(Context context) {
        this(context, null);
    }

    public StepPagerStrip(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public StepPagerStrip(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        float density = getResources().getDisplayMetrics().density;
        // At density 2.0, barHeight and gap are each 8px.
        barHeight = 4 * density;
        gap = 4 * density;
        donePaint.setColor(Color.rgb(0x33, 0xb5, 0xe5));
        currentPaint.setColor(Color.rgb(0x00, 0x99, 0xcc));
        nextPaint.setColor(Color.rgb(0xcc, 0xcc, 0xcc));
    }

    public void setOnPageSelectedListener(OnPageSelectedListener onPageSelectedListener) {
        this.onPageSelectedListener = onPageSelectedListener;
    }

    public void setPageCount(int count) {
        pageCount = count;
        invalidate();
        requestLayout();
    }

    public void setCurrentPage(int currentPage) {
        this.currentPage = currentPage;
        invalidate();
    }

    public int getCurrentPage() {
        return currentPage;
    }

    /**
     * Splits the padded width into pageCount bars with a gap between neighbours: 300px wide, 4
     * pages and a gap of 8 give (300 - 24) / 4 = 69px, so the bars start at 0, 77, 154 and 231.
     */
    private float stepWidth() {
        int width = getWidth() - getPaddingLeft() - getPaddingRight();
        return (width - gap * (pageCount - 1)) / pageCount;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float stepWidth = stepWidth();
        float top = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom() - barHeight) / 2;
        for (int i = 0; i < pageCount; i++) {
            float left = getPaddingLeft() + i * (stepWidth + gap);
            Paint paint = i < currentPage ? donePaint : i == currentPage ? currentPaint : nextPaint;
            // The current step is drawn twice as tall.
            float extra = i == currentPage ? barHeight / 2 : 0;
            // With barHeight 8 the current bar spans top - 4 to top + 12, while the others span
            // top to top + 8.
            canvas.drawRect(left, top - extra, left + stepWidth, top + barHeight + extra, paint);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Twice barHeight leaves room for the taller current bar; resolveSize then lets an exact
        // or at-most height spec override it.
        int height = (int) (barHeight * 2) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize(Math.max(getSuggestedMinimumHeight(), height), heightMeasureSpec));
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Claiming ACTION_DOWN is what makes the view receive the matching ACTION_UP.
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            return true;
        }
        if (event.getActionMasked() == MotionEvent.ACTION_UP) {
            float x = event.getX() - getPaddingLeft();
            // Truncation picks the slot, a bar plus the gap after it, that holds x. With the
            // numbers above, x = 160 gives 160 / 77 = 2.08, so bar 2, and a tap in a gap counts as
            // the bar before it. The clamp then maps taps in the padding to the first or last bar.
            int position = (int) (x / (stepWidth() + gap));
            position = Math.max(0, Math.min(pageCount - 1, position));
            onPageSelectedListener.onPageSelected(position);
            return true;
        }
        return super.onTouchEvent(event);
    }
}
