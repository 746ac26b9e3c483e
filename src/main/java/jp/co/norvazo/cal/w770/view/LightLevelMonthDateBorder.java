/*
 * Draws a week-border row as a gradient bar whose width encodes an average value, using the same
 * three-piece value-to-x scale as the day rows. setDayInfo has to run before drawAverage, and the
 * view must already be laid out, because the bar is sized from the container width and the row
 * height.
 */
package jp.co.norvazo.cal.w770.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.util.Calendar;
import java.util.Date;

import jp.co.norvazo.cal.w770.R;

public class LightLevelMonthDateBorder extends RelativeLayout {

    private FrameLayout graphContain;
    private Date showDate;

    public LightLevelMonthDateBorder(Context context) {
        super(context);
        initView(context);
    }

    public LightLevelMonthDateBorder(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public LightLevelMonthDateBorder(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    public LightLevelMonthDateBorder(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initView(context);
    }

    private void initView(Context context) {
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.layout_lli_month_date_border, this);
        graphContain = (FrameLayout) view.findViewById(R.id.lli_month_graph_contain);
    }


    public void setDayInfo(Date showDate) {
        this.showDate = showDate;
    }

    public Date getShowDate() {
        return showDate;
    }

    public float getContainX() {
        return graphContain.getX();
    }

    public float getContainWidth() {
        return graphContain.getWidth();
    }

    /**
     * Same mapping as the day rows' getPointX, but without the 5600 clamp, so a larger average
     * makes the bar wider than the container. With a width of 300, an average of 3733 gives 150
     * and 4666 gives 225.
     */
    public void drawAverage(int pointAverage) {
        float dayWidth = graphContain.getWidth();

        float result;
        if (pointAverage <= 3733) {
            result = dayWidth * 0.5f * (pointAverage / 3733.0f);
        } else {
            if (pointAverage <= 4666) {
                result = 0.0f + dayWidth * 0.5f;
                result += dayWidth * 0.25f * ((pointAverage - 3733) / 933.0f);
            } else {
                result = 0.0f + dayWidth * 0.75f;
                result += dayWidth * 0.25f * ((pointAverage - 4666) / 934.0f);
            }
        }

        // Draw gradation bar
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(showDate);
        ImageView imageView = new ImageView(getContext());
        imageView.setScaleType(ImageView.ScaleType.FIT_XY);
        imageView.setImageResource(R.mipmap.week_gradation);
        boolean isEndMonth = calendar.get(Calendar.DAY_OF_MONTH)
                == calendar.getActualMaximum(Calendar.DAY_OF_MONTH);

        // Full row height to start with. The bar's right edge is later put at the mapped x, so the
        // bar grows from the left.
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams((int) result, getHeight());

        // On Monday the bar covers the lower half of the row and on Sunday the upper half (its y
        // stays 0). On every other day it covers the full height.
        if (calendar.get(Calendar.DAY_OF_WEEK) == Calendar.MONDAY) {
            params.height = (int) (params.height / 2.0f);
            imageView.setY(getHeight() / 2.0f);
        }
        else if (calendar.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY) {
            params.height = (int) (params.height / 2.0f);
        }

        // Index 0 puts the bar behind the inflated layout's children.
        addView(imageView, 0, params);
        imageView.setX(getContainX() + result - params.width);

        // On the last day of a month that is not a Sunday, a second bar of the same width and full
        // height is placed one row height below this view's top edge.
        if (isEndMonth && calendar.get(Calendar.DAY_OF_WEEK) != Calendar.SUNDAY) {
            // Add another rectangle:
            ViewGroup.LayoutParams params2 = new ViewGroup.LayoutParams(params);
            params2.height = getHeight();

            ImageView highlightBox = new ImageView(getContext());
            highlightBox.setScaleType(ImageView.ScaleType.FIT_XY);
            highlightBox.setImageResource(R.mipmap.week_gradation);
            highlightBox.setY(getHeight());
            highlightBox.setX(imageView.getX());
            addView(highlightBox, 0, params2);
        }
    }
}
