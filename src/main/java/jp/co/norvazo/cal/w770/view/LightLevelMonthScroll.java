/*
 * A ScrollView that passes every scroll change to a listener and reports when scrolling stops by
 * polling scrollY every 100 ms. A poll that sees scrollY change marks a scroll as started; the
 * first later poll that sees no change reports onScrollFinish once. The polling runs from
 * construction until viewFinish. LightLevelMonthDate stops turning off clipping when it reaches
 * this view.
 */
package jp.co.norvazo.cal.w770.view;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.widget.ScrollView;

public class LightLevelMonthScroll extends ScrollView {

    private int distance = 0;
    private int oldScrollY = 0;
    private ScrollListener listener;
    private Handler handler;
    /**
     * True between the poll that first saw movement and the poll that reported the finish.
     */
    private boolean scrollStart;

    public interface ScrollListener {
        void onScroll(int l, int t, int oldl, int oldt);

        void onScrollFinish();
    }

    public LightLevelMonthScroll(Context context) {
        super(context);
        initView();
    }

    public LightLevelMonthScroll(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public LightLevelMonthScroll(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    public LightLevelMonthScroll(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initView();
    }

    public void setScrollListener(ScrollListener listener) {
        this.listener = listener;
    }

    private void initView() {
        setVerticalScrollBarEnabled(false);
        scrollStart = false;
        handler = new Handler();
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                // Example: polls read 0, 30, 30. The second poll sets scrollStart and the third
                // fires onScrollFinish. Movement that starts and stops between two polls looks
                // like one change, so it is still reported on the next still poll.
                if (!scrollStart && getScrollY() != oldScrollY) {
                    scrollStart = true;
                }
                if (scrollStart && getScrollY() == oldScrollY) {
                    scrollStart = false;
                    if (listener != null) {
                        listener.onScrollFinish();
                    }
                }

                oldScrollY = getScrollY();
                // Schedules itself again, so the poll repeats until viewFinish clears the
                // handler's queue.
                handler.postDelayed(this, 100);
            }
        };
        handler.postDelayed(runnable, 100);
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (listener != null) {
            listener.onScroll(l, t, oldl, oldt);
        }
    }

    public void viewFinish() {
        if (handler != null) {
            // Passing null removes every pending callback and message on this handler, which ends
            // the polling loop.
            handler.removeCallbacksAndMessages(null);
        }
        removeAllViews();
    }
}
