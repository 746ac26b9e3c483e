/*
 * Draws gray divider lines over a month light-level chart: vertical lines at half and three
 * quarters of the width and at the right edge, plus a horizontal middle line when borderCenter is
 * true.
 */
package jp.co.norvazo.cal.w770.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.util.AttributeSet;
import android.view.View;

public class LightLevelMonthBorder extends View {
    private Paint paint;
    protected boolean borderCenter = false;
    /**
     * Turns on anti-aliasing and bitmap filtering for every draw call on the canvas.
     */
    private final PaintFlagsDrawFilter filter = new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

    public LightLevelMonthBorder(Context context) {
        super(context);
    }

    public LightLevelMonthBorder(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    public LightLevelMonthBorder(Context context, AttributeSet attributeSet, int defaultStyle) {
        super(context, attributeSet, defaultStyle);
    }

    public LightLevelMonthBorder(Context context, AttributeSet attributeSet, int defaultStyle, int defaultStyleRes) {
        super(context, attributeSet, defaultStyle, defaultStyleRes);
    }

    private Paint getPaint() {
        if (paint == null) {
            paint = new Paint();
            paint.setColor(Color.argb(255, 80, 80, 80));
            // Created once on first use and shared by all four lines.
            paint.setStrokeWidth(2.8f);
        }
        return paint;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // 背景色を透過に
        canvas.drawColor(Color.argb(0, 0, 0, 0));

        // For example, a width of 400 puts the vertical lines at x = 200, 300 and 399; the last
        // one sits at w - 1 so it stays inside the canvas.
        float w = canvas.getWidth();
        float h = canvas.getHeight();
        canvas.setDrawFilter(filter);
        // Set by the subclass that needs the horizontal line; the base class leaves it false.
        if (borderCenter) {
            // 境界線 ----（中段）----
            canvas.drawLine(0, h * 0.5f, w, h * 0.5f, getPaint());
        }
        // 境界線 （中央）
        canvas.drawLine(w * 0.5f, 0, w * 0.5f, h, getPaint());
        // 境界線 （右）
        canvas.drawLine(w * 0.75f, 0, w * 0.75f, h, getPaint());
        // 境界線 （右端）
        canvas.drawLine(w - 1, 0, w - 1, h, getPaint());
    }
}
