/*
 * Month border view that also draws the horizontal middle line, by turning on the inherited
 * borderCenter flag before every draw.
 */
package jp.co.norvazo.cal.w770.view;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;

public class LightLevelMonthBorderCenter extends LightLevelMonthBorder {
    public LightLevelMonthBorderCenter(Context context) {
        super(context);
    }

    public LightLevelMonthBorderCenter(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    public LightLevelMonthBorderCenter(Context context, AttributeSet attributeSet, int defaultStyle) {
        super(context, attributeSet, defaultStyle);
    }

    public LightLevelMonthBorderCenter(Context context, AttributeSet attributeSet, int defaultStyle, int defaultStyleRes) {
        super(context, attributeSet, defaultStyle, defaultStyleRes);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // (中段)線上を描画させる
        borderCenter = true;

        // The flag is set before the parent's onDraw runs, so the middle line appears from the
        // very first draw onward.
        super.onDraw(canvas);
    }
}
