/*
 * A ViewPager that keeps IllegalArgumentExceptions thrown during touch handling from escaping its
 * touch methods.
 */
package com.lannedor.vktattoo.ui;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class CustomViewPager extends ViewPager {

    public CustomViewPager(Context context) {
        super(context);
    }

    public CustomViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    // An IllegalArgumentException from the base pager is logged and the event treated as unhandled
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        boolean result = false;
        try{
            result = super.onInterceptTouchEvent(ev);
        } catch (IllegalArgumentException e){
            e.printStackTrace();
        }
        return result;
    }

    /**
     * The same guard applies to touches the pager handles itself. Returning false reports the
     * event as not consumed.
     */
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        boolean result = false;
        try{
            result = super.onTouchEvent(ev);
        } catch (IllegalArgumentException e){
            e.printStackTrace();
        }
        return result;
    }
}
