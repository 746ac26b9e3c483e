/*
 * Shows one day of a month list: the day number and weekday (blue on Sundays), a pulsing circle
 * sized and placed by the day's light value, and the points for the graph line that joins it to
 * the neighbouring days. setDayInfo has to run before setLLIInfo, and setLLIInfo before the
 * no-argument drawLLI, because each step reads what the previous one stored. drawLLI also needs
 * the view to be laid out, since it sizes everything from getHeight and the container width. The
 * pulse keeps going until animatorPause or detaching from the window stops it.
 */
package jp.co.norvazo.cal.w770.view;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.content.Context;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Random;

import jp.co.norvazo.cal.w770.R;
import jp.co.norvazo.cal.w770.model.LLIValueDay;

public class LightLevelMonthDate extends RelativeLayout {

    private AnimatorSet animate;
    /**
     * Set by the cancel callback and by animatorPause, cleared on start. onAnimationEnd reads it
     * to decide whether to start the set again, and that restart is what makes the pulse loop.
     */
    private boolean animateCanceled;
    private int todayLLiValue;
    private int todayLLiPoint;
    private int dataYesterday;
    private int dataTomorrow;
    private ImageView todayLLIImage;
    private LightLevelMonthGraphLine graph;
    private FrameLayout graphContain;
    private View dateBg;
    private Date showDate;


    // LightLevel Draw
    private final double SIZE_LEFT = 0.3;
    /**
     * Two linear pieces used by lliDayValue2Size: scaled values 0..800 map the circle from 0.3 to
     * 0.8 of its box, and 800..3200 map it from 0.8 to 1.
     */
    private final double SIZE_RIGHT = 0.8;
    private final double SIZE_LIMIT = 1;
    private final int POINT_LEFT = 0;
    private final int POINT_RIGHT = 800;
    private final int POINT_LIMIT = 3200;


    public LightLevelMonthDate(Context context) {
        super(context);
        initView(context);
    }

    public LightLevelMonthDate(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public LightLevelMonthDate(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    public LightLevelMonthDate(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initView(context);
    }

    private void initView(Context context) {
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.layout_lli_month_date, this);
        graph = (LightLevelMonthGraphLine) view.findViewById(R.id.lli_month_line);
        graphContain = (FrameLayout) view.findViewById(R.id.lli_month_graph_contain);
        dateBg = view.findViewById(R.id.lli_month_date_bg);
    }

    public void setDayInfo(Date showDate) {
        this.showDate = showDate;

        SimpleDateFormat dayFormat = new SimpleDateFormat("d", Locale.ENGLISH);
        SimpleDateFormat weekFormat = new SimpleDateFormat("EEE", Locale.ENGLISH);
        ((TextView) findViewById(R.id.lli_month_date)).setText(dayFormat.format(showDate));
        ((TextView) findViewById(R.id.lli_month_day)).setText(weekFormat.format(showDate));

        Calendar calendar = Calendar.getInstance();
        calendar.setTime(showDate);

        if (calendar.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY) {
            ((TextView) findViewById(R.id.lli_month_date)).setTextColor(
                    ContextCompat.getColor(getContext(), R.color.text_blue_lli));
            ((TextView) findViewById(R.id.lli_month_day)).setTextColor(
                    ContextCompat.getColor(getContext(), R.color.text_blue_lli));
        }
    }

    /**
     * Moves one Calendar -1, +1, +1, so the three lookups hit the day before showDate, showDate
     * itself and the day after. Each lookup gets a clone, so nothing it does to its Calendar can
     * shift the shared one. Needs setDayInfo first; otherwise showDate is null.
     */
    public void setLLIInfo() {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(showDate);
        calendar.add(Calendar.DATE, -1);
        dataYesterday = LLIValueDay.getLLIValueDay(getContext(), (Calendar) calendar.clone()).LLIValue;
        calendar.add(Calendar.DATE, 1);
        LLIValueDay lliValueDay = LLIValueDay.getLLIValueDay(getContext(), (Calendar) calendar.clone());
        todayLLiValue = lliValueDay.LLIValue;
        todayLLiPoint = lliValueDay.LLIPoint;
        calendar.add(Calendar.DATE, 1);
        dataTomorrow = LLIValueDay.getLLIValueDay(getContext(), (Calendar) calendar.clone()).LLIValue;
    }

    public void drawLLI() {
        drawLLI(showDate, dataYesterday, todayLLiValue, dataTomorrow);
    }

    /**
     * The circle box is a square with side 2.4 times the row height; for example a height of 50
     * gives 120 px. Points are in the container's frame with this row's centre at dayHeight/2, the
     * previous day's at -dayHeight/2 and the next day's at 1.5·dayHeight. A value of -1 means no
     * data and leaves that point null, so the line view skips that segment.
     */
    public void drawLLI(Date targetDate, int dataYesterday, int data, int dataTomorrow) {

        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(
                Math.round(getHeight() * 2.4f), Math.round(getHeight() * 2.4f));
        float lliImageWidth = layoutParams.width;
        float lliImageHeight = layoutParams.height;
        float dayWidth = graphContain.getWidth();
        float dayHeight = graphContain.getHeight();

        Calendar showDay = Calendar.getInstance();
        showDay.setTime(targetDate);
        int month = showDay.get(Calendar.MONTH);

        // Draw Line to Yesterday
        Point yesterdayPoint = null;
        if (dataYesterday > -1) {
            float y = -Math.round(dayHeight * 0.5f);
            showDay.setTime(targetDate);
            showDay.add(Calendar.DATE, -1);
            // Same month as before
            if (month == showDay.get(Calendar.MONTH)) {
                y = Math.round(y);
            }
            // Not same month as before
            else {
                // When the previous day is in another month, one more row height is added. With
                // dayHeight 40, y becomes -60 instead of -20.
                y = Math.round(y - dayHeight);
            }
            yesterdayPoint = new Point(getPointX(dataYesterday), Math.round(y));
        }

        // Draw Line to Today
        todayLLIImage = getCircleWithLLI(data, layoutParams);
        setBlink(todayLLIImage);
        graphContain.addView(todayLLIImage, layoutParams);
        // The box is 2.4 rows tall, so ancestor clipping is switched off to let it spill past the
        // container.
        disableClipOnParents(todayLLIImage);
        todayLLIImage.setY((dayHeight - lliImageHeight) / 2);
        // Centres the box horizontally on the value's x, just as the line above centres it
        // vertically in the row.
        todayLLIImage.setX((float) getPointX(data) - (lliImageWidth / 2));

        Point dataPoint = null;
        if (data > -1) {
            dataPoint = new Point(getPointX(data), Math.round(dayHeight / 2));
        }

        // Draw Half Line to Tomorrow
        Point tomorrowPoint = null;
        if (dataTomorrow > -1) {
            float y = dayHeight * 1.5f;
            y = Math.round(y);
            showDay.setTime(targetDate);
            showDay.add(Calendar.DATE, 1);
            // Same month as before
            if (month == showDay.get(Calendar.MONTH)) {
                y = Math.round(y);
            }
            // Not same month as before
            else {
                // Mirrors the yesterday case: with dayHeight 40, y is 60 within the same month and
                // 100 across a month boundary.
                y = Math.round(y + dayHeight);
            }
            tomorrowPoint = new Point(getPointX(dataTomorrow), Math.round(y));
        }

        graph.setDrawPoint(yesterdayPoint, dataPoint, tomorrowPoint);
    }

    /**
     * The value is integer-divided by 7 before the size mapping. Data 2800 gives 400, so the size
     * factor is 0.3 + 0.5·0.5 = 0.55; a 120 px box then gets (120 − 66)/2 = 27 px padding on each
     * side. Data -1 divides to 0, giving the smallest size, 0.3.
     */
    public ImageView getCircleWithLLI(int data, ViewGroup.LayoutParams layoutParams) {

        ImageView result = new ImageView(getContext());
        if (data > -1) {
            result.setImageResource(R.mipmap.lightpart100);
        }
        // set size
        double sizeMag = lliDayValue2Size(data / 7);
        int minus = (int) ((layoutParams.width - (layoutParams.width * sizeMag)) / 2);
        result.setPadding(minus, minus, minus, minus);
        result.setScaleType(ImageView.ScaleType.FIT_CENTER);
        return result;
    }

    private void setBlink(ImageView view) {
        List<Animator> animatorList = new ArrayList<>();
        // AnimatorSet.setDuration applies to each child, so the shrink to 0.9 and the return to
        // 1.0 each last 500–699 ms, and different rows pulse at different rates.
        int timeAnimate = new Random().nextInt(200) + 500;
        PropertyValuesHolder smallx, smally, bigx, bigy;
        smallx = PropertyValuesHolder.ofFloat("scaleX", 1.0f, 0.9f);
        smally = PropertyValuesHolder.ofFloat("scaleY", 1.0f, 0.9f);
        bigx = PropertyValuesHolder.ofFloat("scaleX", 0.9f, 1.0f);
        bigy = PropertyValuesHolder.ofFloat("scaleY", 0.9f, 1.0f);

        animatorList.add(ObjectAnimator.ofPropertyValuesHolder(view, smallx, smally));
        animatorList.add(ObjectAnimator.ofPropertyValuesHolder(view, bigx, bigy));
        animate = new AnimatorSet();
        animate.playSequentially(animatorList);
        animate.setDuration(timeAnimate);
        animate.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {
                animateCanceled = false;
            }

            @Override
            public void onAnimationEnd(Animator animator) {
                // Calling cancel fires onAnimationCancel before onAnimationEnd, so the flag is
                // already set here and the loop stops.
                if (!animateCanceled) {
                    animator.start();
                }
            }

            @Override
            public void onAnimationCancel(Animator animator) {
                animateCanceled = true;
            }

            @Override
            public void onAnimationRepeat(Animator animator) {
            }
        });
        animate.start();
    }

    public int getTodayLLiValue() {
        return todayLLiValue;
    }

    public int getTodayLLiPoint() {
        return todayLLiPoint;
    }

    public float getContainX() {
        return graphContain.getX();
    }

    public float getContainWidth() {
        return graphContain.getWidth();
    }

    public void setBgHighlight() {
        dateBg.setVisibility(VISIBLE);
    }

    /**
     * Starts the pulse only when it is not running and has not been dropped on detach. The flag is
     * cleared so the end callback keeps looping.
     */
    public void animatorRestart() {
        if (animate != null && !animate.isRunning()) {
            animateCanceled = false;
            animate.start();
        }
    }

    public void animatorPause() {
        if (animate != null) {
            // The flag is set before cancel so that the end callback that cancel triggers does not
            // restart the set.
            animateCanceled = true;
            animate.cancel();
            animate.end();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (animate != null) {
            animate.cancel();
            animate.end();
            // Dropping the reference makes animatorRestart and animatorPause do nothing after
            // detaching.
            animate = null;
        }
    }

    /**
     * Maps a value to x in three linear pieces across the container width: 0..3733 fills the first
     * half, 3733..4666 the third quarter and 4666..5600 the last quarter. Values above 5600 are
     * clamped; negative values are not. With a width of 400, data 4200 gives 200 + 100·(467/933) ≈
     * 250.
     */
    public int getPointX(int data) {
        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(getWidth() / 2,
                getHeight());
        if (data > 5600) {
            data = 5600;
        }
        float result = 0.0f;
        if (data <= 3733) {
            result = getContainWidth() * 0.5f * (data / 3733.0f);
        } else {
            if (data <= 4666) {
                result = 0.0f + getContainWidth() * 0.5f;
                result += getContainWidth() * 0.25f * ((data - 3733) / 933.0f);
            } else {
                result = 0.0f + getContainWidth() * 0.75f;
                result += getContainWidth() * 0.25f * ((data - 4666) / 934.0f);
            }
        }
        return (int) result;
    }

    public Date getShowDate() {
        return showDate;
    }

    /**
     * Walks up from v, turning off child clipping on every ViewGroup it meets. It stops at a
     * LightLevelMonthScroll, whose clipping stays on, or at a view that has no parent. v itself is
     * changed only if it is a ViewGroup.
     */
    public void disableClipOnParents(View v) {
        if (v.getParent() == null) {
            return;
        }

        if (v instanceof ViewGroup) {
            if(v instanceof LightLevelMonthScroll){
                return;
            }
            ((ViewGroup) v).setClipChildren(false);
        }

        if (v.getParent() instanceof View) {
            disableClipOnParents((View) v.getParent());
        }
    }

    /**
     * Linear interpolation inside whichever piece the value falls in; "result" holds that piece's
     * upper bound. The fraction is clamped to 0..1, so values above 3200 give 1 and negative
     * values give 0.3. For example, 2000 gives (2000 − 800)/2400 = 0.5, so 0.8 + 0.2·0.5 = 0.9.
     */
    private double lliDayValue2Size(int value) {
        double result;
        double left, right, minChange;
        if (value <= POINT_RIGHT) {
            left = SIZE_LEFT;
            right = SIZE_RIGHT;
            minChange = POINT_LEFT;
            result = POINT_RIGHT;
        } else {
            left = SIZE_RIGHT;
            right = SIZE_LIMIT;
            minChange = POINT_RIGHT;
            result = POINT_LIMIT;
        }
        double interSel = right - left;
        double pointSel = (value - minChange) / (result - minChange);
        if (pointSel > 1.0f) {
            pointSel = 1.0f;
        }
        if (pointSel < 0.0f) {
            pointSel = 0.0f;
        }
        return left + (interSel * pointSel);
    }
}
