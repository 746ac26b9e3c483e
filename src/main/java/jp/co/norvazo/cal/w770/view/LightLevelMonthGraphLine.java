/*
 * Draws the graph line through one row. It takes up to three points (previous, this row's, next)
 * and draws one segment toward each neighbour, stopping partway along the straight line to it. A
 * segment is drawn only when both of its endpoints are set. setDrawPoint stores the points and
 * asks for a redraw.
 */
package jp.co.norvazo.cal.w770.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.View;

public class LightLevelMonthGraphLine extends View {

    private Paint paint;
    private final PaintFlagsDrawFilter filter = new PaintFlagsDrawFilter(
            0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

    /**
     * Previous, own and next point, in this view's coordinates. A null point skips every segment
     * that uses it.
     */
    private Point drawPoint1;
    private Point drawPoint2;
    private Point drawPoint3;

    public LightLevelMonthGraphLine(Context context) {
        super(context);
    }

    public LightLevelMonthGraphLine(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LightLevelMonthGraphLine(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public LightLevelMonthGraphLine(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    /**
     * Built lazily on first draw and reused afterwards.
     */
    private Paint getPaint() {
        if (paint == null) {
            paint = new Paint();
            paint.setAntiAlias(true);
            paint.setColor(Color.argb(255, 236, 235, 218));
            paint.setStrokeWidth(2.2f);
        }

        return paint;
    }

    public void setDrawPoint(Point drawPoint1, Point drawPoint2, Point drawPoint3) {
        this.drawPoint1 = drawPoint1;
        this.drawPoint2 = drawPoint2;
        this.drawPoint3 = drawPoint3;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Turns on anti-aliasing and bitmap filtering for everything drawn on this canvas.
        canvas.setDrawFilter(filter);

        if (drawPoint1 != null && drawPoint2 != null) {
            float a = drawPoint1.y - drawPoint2.y;
            float b = drawPoint1.x - drawPoint2.x;
            // When both points share an x, the line runs straight up to the top edge.
            if (b == 0) {
                //Draw vertical line
                canvas.drawLine(drawPoint2.x, 0, drawPoint2.x, drawPoint2.y, getPaint());
            } else {
                // Ends where the line toward the previous point reaches half of that point's y.
                // For example, with p1 = (100, −20) and p2 = (50, 20), y = −10 and x = 50 +
                // (−30)·(50/−40) = 87.5.
                float y = drawPoint1.y / 2f;
                float x = drawPoint2.x + ((y - drawPoint2.y) * (b / a));
                canvas.drawLine(drawPoint2.x, drawPoint2.y, x, y, getPaint());
            }
        }

        if (drawPoint2 != null && drawPoint3 != null) {
            float a = drawPoint3.y - drawPoint2.y;
            float b = drawPoint3.x - drawPoint2.x;
            if (b == 0) {
                //Draw vertical line
                canvas.drawLine(drawPoint2.x, drawPoint2.y, drawPoint2.x, canvas.getHeight(), getPaint());
            } else {

                // Ends halfway between the view's bottom edge and the next point's y. With height
                // 40 and p3.y = 60, the end is at y = 50.
                float y = (canvas.getHeight() + drawPoint3.y) / 2f;
                // y - y2 = (x - x2 ) * (a / b)
                // y = y2 + (x - x2) * (a/b)
                float x = drawPoint2.x + ((y - drawPoint2.y) * (b / a));

                // x = x2 + (y - y2) * (b / a)

                canvas.drawLine(drawPoint2.x, drawPoint2.y, x, y, getPaint());
            }
        }
    }
}
