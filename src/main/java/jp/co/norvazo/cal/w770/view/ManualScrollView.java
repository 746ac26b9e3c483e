/*
 * A ScrollView that, once a TouchListener is set, passes each touch down, move, up and cancel to
 * that listener instead of its own handling. With a listener set, super.onTouchEvent is skipped,
 * so the view no longer scrolls on touch by itself and any scrolling is left to the listener.
 */
package jp.co.norvazo.cal.w770.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

public class ManualScrollView extends ScrollView {

    private TouchListener mTouchListener;

    public interface TouchListener {
        void onTouchDown(ManualScrollView v, MotionEvent event);
        void onTouchUp(ManualScrollView v, MotionEvent event);
        void onTouchMove(ManualScrollView v, MotionEvent event);
        void onTouchCancel(ManualScrollView v, MotionEvent event);
    }

    public ManualScrollView(Context context) {
        super(context);
    }

    public ManualScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ManualScrollView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setTouchListener(TouchListener listener) {
        mTouchListener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // With no listener, it behaves as a plain ScrollView.
        if (mTouchListener == null) return super.onTouchEvent(event);

        // getAction is compared without masking, so secondary-pointer actions match no case and
        // are consumed without a callback.
        switch(event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mTouchListener.onTouchDown(this, event);
                break;
            case MotionEvent.ACTION_UP:
                mTouchListener.onTouchUp(this, event);
                break;
            case MotionEvent.ACTION_MOVE:
                mTouchListener.onTouchMove(this, event);
                break;
            case MotionEvent.ACTION_CANCEL:
                mTouchListener.onTouchCancel(this, event);
                break;
        }

        // Returning true keeps the rest of the gesture, including moves and the up, coming to this
        // view.
        return true;
    }
}
