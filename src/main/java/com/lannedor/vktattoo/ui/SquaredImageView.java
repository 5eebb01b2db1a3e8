package com.lannedor.vktattoo.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An ImageView whose measured height always equals its measured width.
 */
public final class SquaredImageView extends ImageView {

    public SquaredImageView(Context context) {
        super(context);
    }

    public SquaredImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Measures normally, then forces the height to the measured width. The height spec is ignored,
     * so the view can exceed its parent's height limit.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // Set height to match width.
        int width = getMeasuredWidth();
        setMeasuredDimension(width, width);
    }
}
