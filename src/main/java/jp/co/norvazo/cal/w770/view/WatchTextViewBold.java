/*
 * WatchTextView variant that loads CalibreApp-Medium.ttf instead of the light font, with the same
 * screen and locale rules.
 */
package jp.co.norvazo.cal.w770.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;

public class WatchTextViewBold extends WatchTextView{
    public WatchTextViewBold(Context context) {
        super(context);
    }

    public WatchTextViewBold(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public WatchTextViewBold(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public WatchTextViewBold(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
        super(context, attrs, defStyle, defStyleRes);
    }

    /**
     * Called while the superclass constructor runs, so it returns a constant and uses no instance
     * state.
     */
    @Override
    protected String getFontName() {
        return "CalibreApp-Medium.ttf";
    }
}
