/*
 * A month heading row in the day list that shows the year and month number and carries the graph
 * line across itself. It has no value of its own, so its middle point is the midpoint between the
 * previous and next points and no circle is drawn. setDayInfo has to run before setLLIInfo, and
 * the row must already be laid out because the points come from the container size.
 */
package jp.co.norvazo.cal.w770.view;

import android.content.Context;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import jp.co.norvazo.cal.w770.R;
import jp.co.norvazo.cal.w770.model.LLIValueDay;

public class LightLevelMonthTitle extends RelativeLayout {

    private LightLevelMonthGraphLine graph;
    private RelativeLayout graphContain;
    private View dateBg;
    private Date showDate;

    public LightLevelMonthTitle(Context context) {
        super(context);
        initView(context);
    }

    public LightLevelMonthTitle(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public LightLevelMonthTitle(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    public LightLevelMonthTitle(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initView(context);
    }

    private void initView(Context context) {
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.layout_lli_month_title, this);
        graph = (LightLevelMonthGraphLine) view.findViewById(R.id.lli_month_line);
        graphContain = (RelativeLayout) view.findViewById(R.id.lli_month_graph_contain);
        dateBg = view.findViewById(R.id.lli_month_date_bg);
    }

    public void setDayInfo(Date showDate) {
        this.showDate = showDate;

        SimpleDateFormat dayFormat = new SimpleDateFormat("yyyy", Locale.ENGLISH);
        SimpleDateFormat weekFormat = new SimpleDateFormat("M", Locale.ENGLISH);

        ((TextView) findViewById(R.id.lli_year)).setText(dayFormat.format(showDate));
        ((TextView) findViewById(R.id.lli_month)).setText(weekFormat.format(showDate));
    }

    /**
     * Moves one Calendar -1 then +1, so "yesterday" is the day before showDate and "tomorrow" is
     * showDate itself. It passes -1 as its own value and draws at once.
     */
    public void setLLIInfo() {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(showDate);
        calendar.add(Calendar.DATE, -1);
        int dataYesterday = LLIValueDay.getLLIValueDay(getContext(), (Calendar) calendar.clone()).LLIValue;
        calendar.add(Calendar.DATE, 1);
        int dataTomorrow = LLIValueDay.getLLIValueDay(getContext(), (Calendar) calendar.clone()).LLIValue;
        drawLLI(showDate, dataYesterday, -1, dataTomorrow);
    }

    /**
     * Unlike the day rows there is no month-boundary offset: the neighbours sit at -dayHeight/2
     * and 1.5·dayHeight. The data argument is never read.
     */
    public void drawLLI(Date targetDate, int dataYesterday, int data, int dataTomorrow) {

        float dayWidth = graphContain.getWidth();
        float dayHeight = graphContain.getHeight();

        // Draw Line to Yesterday
        Point yesterdayPoint = null;
        if (dataYesterday > -1) {
            float y = -Math.round(dayHeight * 0.5f);
            yesterdayPoint = new Point(getPointX(dataYesterday), Math.round(y));
        }

        // Draw Half Line to Tomorrow
        Point tomorrowPoint = null;
        if (dataTomorrow > -1) {
            float y = dayHeight * 1.5f;
            y = Math.round(y);
            tomorrowPoint = new Point(getPointX(dataTomorrow), Math.round(y));
        }

        Point dataPoint = null;
        // The middle point exists only when both neighbours do. With dayHeight 40 it lands at y =
        // (−20 + 60)/2 = 20, the row's centre. If it is null, the line view draws no segment at
        // all.
        if (dataYesterday > -1 && dataTomorrow > -1 && yesterdayPoint != null && tomorrowPoint != null) {
            dataPoint = new Point(Math.round((tomorrowPoint.x + yesterdayPoint.x) / 2f),
                    Math.round((tomorrowPoint.y + yesterdayPoint.y) / 2f));
        }

        graph.setDrawPoint(yesterdayPoint, dataPoint, tomorrowPoint);
    }

    /**
     * Same three-piece mapping and 5600 clamp as the day rows, measured on this row's container
     * width.
     */
    public int getPointX(int data) {
        float dayWidth = graphContain.getWidth();
        float result = 0.0f;

        if (data > 5600) {
            data = 5600;
        }

        if (data <= 3733) {
            result = dayWidth * 0.5f * (data / 3733.0f);
        } else {
            if (data <= 4666) {
                result = 0.0f + dayWidth * 0.5f;
                result += dayWidth * 0.25f * ((data - 3733) / 933.0f);
            } else {
                result = 0.0f + dayWidth * 0.75f;
                result += dayWidth * 0.25f * ((data - 4666) / 934.0f);
            }
        }

        return (int) result;
    }

    public void setBgHighlight() {
        dateBg.setVisibility(VISIBLE);
    }
}
