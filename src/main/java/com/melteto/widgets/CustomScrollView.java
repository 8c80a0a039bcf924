/*
 * Reports through a ScrollStateListener when the user starts and stops dragging this scroll view,
 * tracked by a two-value scroll_state. Every constructor calls setup, which installs a no-op
 * listener and a touch listener. That touch listener passes each event to ScrollView's own
 * onTouchEvent and then updates the state from the event's action.
 */
package com.melteto.widgets;

import android.annotation.TargetApi;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ScrollView;

public class CustomScrollView extends ScrollView {

    ScrollStateListener scrollStateListener;

    public enum SCROLL_STATE {
        SCROLLING,
        IDLE
    }

    /**
     * Starts IDLE so the first move of the first drag reports a start.
     */
    SCROLL_STATE scroll_state = SCROLL_STATE.IDLE;


    public interface ScrollStateListener {
        void onScrollStart();
        void onScrollMove();
        void onScrollEnd();
    }

    public CustomScrollView(Context context) {
        super(context);
        setup();
    }

    public CustomScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setup();
    }

    public CustomScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setup();
    }

    @TargetApi(21)
    public CustomScrollView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        setup();
    }

    public void setup() {
        setBlankScrollListener();

        this.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent ev) {

                // Calls ScrollView's own touch handling so scrolling still works, then returns
                // true below. Because the listener consumes the event, the view's onTouchEvent is
                // not called a second time.
                boolean consumed = CustomScrollView.super.onTouchEvent(ev);

                int viewHeight = view.getHeight();
                int touch_y = (int)ev.getY();
                int events = ev.getAction();

                switch(events)
                {



                    case MotionEvent.ACTION_DOWN:

                        touch_y = touch_y + 50;
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:

                        // onScrollEnd fires on every lift or cancel, including a tap with no
                        // movement, and the state returns to IDLE.
                        scrollStateListener.onScrollEnd();

                        scroll_state = SCROLL_STATE.IDLE;

                        break;
                    case MotionEvent.ACTION_MOVE:
                        // onScrollStart fires only on the first move after IDLE, so a drag made of
                        // many move events reports one start.
                        if (scroll_state == SCROLL_STATE.IDLE) {
                            scrollStateListener.onScrollStart();
                        }
                        scroll_state = SCROLL_STATE.SCROLLING;
                        break;

                }

                return true;

            }});

    }

    /**
     * Passing null installs the no-op listener again, so the touch handler never needs a null
     * check.
     */
    public void setScrollStateListener(ScrollStateListener scrollStateListener) {
        if (scrollStateListener!=null) {
            this.scrollStateListener = scrollStateListener;
        } else {
            setBlankScrollListener();
        }

    }

    public void setBlankScrollListener() {
        scrollStateListener = new ScrollStateListener() {
            @Override
            public void onScrollStart() {

            }

            @Override
            public void onScrollMove() {

            }

            @Override
            public void onScrollEnd() {

            }
        };
    }
}
