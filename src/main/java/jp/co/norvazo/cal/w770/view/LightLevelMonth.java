/*
 * Builds a scrollable light-level calendar of three stacked blocks, each a column of month title
 * rows and day rows, and recycles those blocks as the user scrolls. initView fills the blocks on a
 * worker thread through setList, which first loads per-day values into the shared weekMap via
 * makeWeekMapPoint and then queues row views onto the UI thread. Each day row, once laid out,
 * draws its value and a weekly average read from weekMap. When a scroll stops, checkScroll moves
 * the bottom block to the top or the top block to the bottom and rebuilds it for a new date range.
 * delData nulls the shared state, and the build loop and draw callbacks check for that.
 */
package jp.co.norvazo.cal.w770.view;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;

import jp.co.norvazo.cal.w770.R;
import jp.co.norvazo.cal.w770.model.LLIValueDay;
import jp.co.norvazo.cal.w770.util.Logger;

public class LightLevelMonth extends RelativeLayout {

    /**
     * Holds three blocks. Swaps rotate the entries so the list order matches the order of their
     * frames in lightLevelScrollContain, index 0 being the top. The list is null after delData.
     */
    private List<MonthData> monthDataList;
    /**
     * Keyed by WEEK_OF_YEAR with Sundays shifted to the previous week. Shared by all three blocks;
     * the build thread fills it while the rows' draw callbacks read it on the UI thread.
     */
    private ConcurrentHashMap<Integer, WeekData> weekMap = new ConcurrentHashMap<>();
    private  LightLevelMonthScroll lightLevelScroll;
    private LightLevelMonthListener monthLayoutListener;
    private LinearLayout lightLevelScrollContain;
    /**
     * Created in initView, so they post to the looper of the thread that constructs this view;
     * both swap rebuilds run there.
     */
    private Handler handlerSwapNext, handlerSwapPrev;
    /**
     * Tag set on each weekly average gradient image added to a block's frame.
     */
    private final int AVG_IMAGE_TAG = 1000;
    /**
     * drawFinish is set once the initial build loop ends, and swapGraphPrev waits for it.
     * swapOneMonth records that the top block was clamped to start on 1 January 2016 and holds one
     * month, which changes both setList's month count and the offset used by swapGraphNext. The
     * two swap flags stop a second swap in the same direction from being queued while one is
     * pending.
     */
    private boolean isPaused, drawFinish, swapOneMonth = false, swapPrevStart = false, swapNextStart = false;
    /**
     * Only the end of a scroll matters: it triggers checkScroll, which decides whether a block
     * must be recycled.
     */
    private LightLevelMonthScroll.ScrollListener listener = new LightLevelMonthScroll.ScrollListener() {
        @Override
        public void onScrollFinish() {
            checkScroll();
        }

        @Override
        public void onScroll(int l, int t, int oldl, int oldt) {
        }
    };

    /**
     * Host callbacks: onLayoutFinish after the initial build, and each swap is bracketed by swapX
     * before its rebuild is posted and swapXFinish after that rebuild completes.
     */
    public interface LightLevelMonthListener {
        void onLayoutFinish();
        void swapPrev();
        void swapPrevFinish();
        void swapNext();
        void swapNextFinish();
    }

    public void setListener(LightLevelMonthListener monthLayoutListener) {
        this.monthLayoutListener = monthLayoutListener;
    }

    public LightLevelMonth(Context context) {
        super(context);
        initView(context);
    }

    public LightLevelMonth(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }


    public LightLevelMonth(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }
	
	/**
	 * Reports the state last set by animatorPause or animatorRestart; false from construction.
	 */
	public boolean IsPaused() {
		return isPaused;
	}

    /**
     * Creates the handlers on the calling thread and inflates the layout. All view lookups and the
     * slow data build then run on a worker thread, so the constructor returns at once.
     */
    public void initView(Context context) {
        isPaused = false;
        handlerSwapNext = new Handler();
        handlerSwapPrev = new Handler();

        // Inflating with this view as root attaches the layout to it and returns this view, which
        // is why layout.findViewById and findViewById find the same children.
        final View layout = LayoutInflater.from(context).inflate(R.layout.layout_lli_month, this);

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Cleared here and set only after all three blocks are built, so scroll-driven
                    // prepending is refused until then.
                    drawFinish = false;
                    lightLevelScroll = (LightLevelMonthScroll) layout.findViewById(R.id.lli_month_scroll);
                    lightLevelScroll.setScrollListener(listener);
                    lightLevelScrollContain = (LinearLayout) layout.findViewById(R.id.lli_month_scroll_contain);

                    // Block order follows the layout, with block 1 on top. Dates start null and
                    // are filled by the loop below.
                    monthDataList = new ArrayList<>();
                    monthDataList.add(new MonthData(
                            (FrameLayout) layout.findViewById(R.id.lli_month_1),
                            (LinearLayout) layout.findViewById(R.id.lli_month_1_border),
                            (LinearLayout) layout.findViewById(R.id.lli_month_1_graph),
                            findViewById(R.id.lli_month_1_data),
                            null));
                    monthDataList.add(new MonthData(
                            (FrameLayout) layout.findViewById(R.id.lli_month_2),
                            (LinearLayout) layout.findViewById(R.id.lli_month_2_border),
                            (LinearLayout) layout.findViewById(R.id.lli_month_2_graph),
                            findViewById(R.id.lli_month_2_data),
                            null));
                    monthDataList.add(new MonthData(
                            (FrameLayout) layout.findViewById(R.id.lli_month_3),
                            (LinearLayout) layout.findViewById(R.id.lli_month_3_border),
                            (LinearLayout) layout.findViewById(R.id.lli_month_3_graph),
                            findViewById(R.id.lli_month_3_data),
                            null));

                    // First block start: midnight on the first day of the month five months back.
                    // With today in June, the blocks start in January, March and May. The last
                    // block runs on into June, and into July too when today plus three days
                    // reaches July.
                    Calendar current = Calendar.getInstance(Locale.US);
                    current.set(Calendar.DATE, current.getActualMinimum(Calendar.DATE));
                    current.set(Calendar.AM_PM, 0);
                    current.set(Calendar.HOUR, 0);
                    current.set(Calendar.MINUTE, 0);
                    current.set(Calendar.SECOND, 0);
                    current.set(Calendar.MILLISECOND, 0);
                    current.add(Calendar.MONTH, -5);

                    //2016年1月以前
                    Calendar min = Calendar.getInstance(Locale.US);
                    // Earliest month ever shown. A computed start before 1 January 2016 is moved
                    // to that date, and the later blocks then follow at two-month steps from it.
                    min.set(2016, 0, 1, 0,0,0);
                    if (min.compareTo(current) > 0) {
                        current.set(2016, 0, 1);
                    }

                    // Held at the top while the blocks are filled; the delayed task below moves to
                    // the bottom.
                    lightLevelScroll.scrollTo(0,0);

                    for (MonthData data : monthDataList) {
                        // Block builds are spaced 1.2 s apart, and the first also waits 1.2 s.
                        Thread.sleep(1200);
                        // delData nulls the list, so a teardown during the build stops the loop
                        // before the next block.
                        if (monthDataList == null) {
                            return;
                        }
                        data.setDate(current.getTime());
                        setList(data.getLinearBorder(), data.getLinear(), data.getFrame(), monthDataList.indexOf(data), (Calendar) current.clone());
                        // Blocks are two months apart, matching the two-month span setList draws
                        // per block.
                        current.add(Calendar.MONTH, 2);
                    }

                    // After another second, scrolls to the sum of the block heights, which is the
                    // bottom, so the newest dates are in view. It is skipped if delData ran in the
                    // meantime.
                    lightLevelScroll.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (monthDataList != null) {
                                int all_height = 0;
                                for (MonthData data : monthDataList) {
                                    all_height += data.getLinear().getHeight();
                                }
                                lightLevelScroll.scrollTo(0, all_height);
                            }
                        }
                    }, 1000);

                    // Set and reported as soon as the loop ends. The rows may still be waiting in
                    // the UI queue, and the bottom scroll is still pending.
                    drawFinish = true;
                    if (monthLayoutListener != null) {
                        monthLayoutListener.onLayoutFinish();
                    }
                }catch (Exception e) {
                    Logger.e(e.getMessage());
                }
            }
        }).start();
    }


    //アニメーション処理を再開する
    public void animatorRestart() {
        // Does nothing unless paused, so repeated calls have no effect. Any exception while
        // walking the blocks is caught and logged, which covers a list torn down by delData
        // mid-loop.
        if (isPaused) {
            isPaused = false;
            if (monthDataList != null) {
                try {
                    for (MonthData month : monthDataList) {
                        dateBlinkCtrl(month._linear, true);
                    }
                } catch (Exception e){
					Logger.d("#1207 monthDataList is destroyed");
                }	
            }
        }
    }


    //アニメーション処理を停止する
    public void animatorPause() {
        if (!isPaused) {
            isPaused = true;
            if (monthDataList != null) {
                try {
                    for (MonthData month : monthDataList) {
                        dateBlinkCtrl(month._linear, false);
                    }
                } catch (Exception e){
					Logger.d("#1207 monthDataList is destroyed");
                }
            }
        }
    }
	

    //アニメーション条件を設定する
    private void dateBlinkCtrl(LinearLayout lL, boolean isRestart) {
        // Only day rows animate; title rows in the same column are skipped.
        for (int cnt = 0; cnt < lL.getChildCount(); cnt++) {
            LightLevelMonthDate lD;
            if (lL.getChildAt(cnt) instanceof LightLevelMonthDate) {
                lD = (LightLevelMonthDate) lL.getChildAt(cnt);
            } else {
                continue;
            }
            if (isRestart) {
                lD.animatorRestart();
            } else {
                lD.animatorPause();
            }
        }
    }

    /**
     * Fills weekMap with each day's LLIPoint, starting one month before the block's first day, so
     * weeks that straddle a block's edges can reach all seven days and their averages can be
     * drawn. It mutates the calendar passed in, which setList supplies as a clone.
     */
    private void makeWeekMapPoint(Calendar current) {
        current.add(Calendar.MONTH, -1);
        Date currentTime = new Date();
        Calendar calTo = Calendar.getInstance(Locale.US);
        calTo.setTime(currentTime);
        calTo.set(Calendar.AM_PM, 0);
        calTo.set(Calendar.HOUR, 0);
        calTo.set(Calendar.MINUTE, 0);
        calTo.set(Calendar.SECOND, 0);
        calTo.set(Calendar.MILLISECOND, 0);

        //最初の月
        int start = current.get(Calendar.MONTH);
        // Stops at today plus three days (3 × 86,400,000 ms), matching the last row that setList
        // draws.
        while (current.getTimeInMillis() - calTo.getTimeInMillis() <= 259200000){//259200000=1000*60*60*24*3(3日分)
            int dayOfWeek = current.get(Calendar.DAY_OF_WEEK);
            // A Locale.US Calendar starts weeks on Sunday (DAY_OF_WEEK 1), so a Sunday is moved
            // back into the previous week's key. The keys therefore group Monday through Sunday.
            int sub = dayOfWeek == 1 ? -1 : 0;
            int key = current.get(Calendar.WEEK_OF_YEAR) + sub;
            if (!weekMap.containsKey(key)) {
                weekMap.put(key, new WeekData());
            }

            // An existing day is overwritten with a freshly read value, so rebuilding a block
            // after a swap refreshes its weeks.
            if (weekMap.get(key).dayDataList.containsKey(dayOfWeek)) {
                weekMap.get(key).dayDataList.get(dayOfWeek).lliValue = LLIValueDay.getLLIValueDay(getContext(), (Calendar) current.clone()).LLIPoint;
            } else {
                weekMap.get(key).dayDataList.put(
                        dayOfWeek,
                        new DayData(dayOfWeek, LLIValueDay.getLLIValueDay(getContext(), (Calendar)current.clone()).LLIPoint));
            }

            if (weekMap.containsKey(key) && !weekMap.get(key).isCollected()) {
                // A Sunday whose WEEK_OF_YEAR is 1 gets key 0. Its week began in the previous
                // year, whose last week number is read from the day before. If that week is
                // already present, both keys are made to share one day map, so the cross-year week
                // can reach seven days.
                if (key == 0) {
                    Calendar temp = (Calendar) current.clone();
                    temp.add(Calendar.DATE, -1);
                    int max = temp.getActualMaximum(Calendar.WEEK_OF_YEAR);

                    if (weekMap.containsKey(max)) {
                        weekMap.get(max).dayDataList.putAll(weekMap.get(key).dayDataList);
                        weekMap.get(key).dayDataList = weekMap.get(max).dayDataList;
                    }
                }
            }
            current.add(Calendar.DATE, 1);
            // Caps the preload at four months from start. Once the next day falls in month start+4
            // the loop ends, unless that month is the one after today's, in which case it runs on
            // to the three-day limit. For a block starting in March, start is February and loading
            // stops at 1 June.
            if ((start + 4) % 12 == current.get(Calendar.MONTH)) {//(start + 4)以降の月はカウントしない
                if (!((calTo.get(Calendar.MONTH) + 1) % 12 == current.get(Calendar.MONTH))) {
                    Logger.d("lli month test : break");
                    break;
                }
            }
        }
    }

    /**
     * Adds a title row on the first day and at each month change, plus one day row per day, to lL,
     * and a matching border row to lL_border. It runs from current up to today plus three days and
     * covers two months, or one when swapOneMonth is set. Views are built on the calling thread
     * and attached through runOnUiThread. It returns the height in pixels of all rows added, or 0
     * when current is not before today.
     */
    private int setList(LinearLayout lL_border, LinearLayout lL, FrameLayout fL, int index, Calendar current) {
        makeWeekMapPoint((Calendar) current.clone());
        // Every row is 30 dp tall, truncated to whole pixels; at density 2.0 this gives 60.
        float baseHeight = (int) (30 * getContext().getResources().getDisplayMetrics().density);

        Date currentTime = new Date();
        Calendar calTo = Calendar.getInstance(Locale.US);
        calTo.setTime(currentTime);
        calTo.set(Calendar.AM_PM, 0);
        calTo.set(Calendar.HOUR, 0);
        calTo.set(Calendar.MINUTE, 0);
        calTo.set(Calendar.SECOND, 0);
        calTo.set(Calendar.MILLISECOND, 0);

        // Week to highlight: the date one week ago, moved back one more week if that date is a
        // Sunday. Its WEEK_OF_YEAR then equals the Monday-to-Sunday key of the week containing
        // that date.
        Calendar calWeekNow = Calendar.getInstance(Locale.US);
        calWeekNow.setTime(currentTime);
        calWeekNow.add(Calendar.WEEK_OF_YEAR, -1);
        calWeekNow.set(Calendar.AM_PM, 0);
        calWeekNow.set(Calendar.HOUR, 0);
        calWeekNow.set(Calendar.MINUTE, 0);
        calWeekNow.set(Calendar.SECOND, 0);
        calWeekNow.set(Calendar.MILLISECOND, 0);

        if (calWeekNow.get(Calendar.DAY_OF_WEEK) == 1) {
            calWeekNow.add(Calendar.WEEK_OF_YEAR, -1);
        }

        //最初の月
        int start = current.get(Calendar.MONTH);
        // -1 is not a month value, so the first day always gets a title row.
        int beforeMonth = -1;
        int height = 0;
        Logger.d("lli month test : cal = " + String.format(Locale.US, "%04d-%02d-%02d", current.get(Calendar.YEAR), current.get(Calendar.MONTH) + 1, current.get(Calendar.DATE))
            + ", calNow = " + String.format(Locale.US, "%04d-%02d-%02d", calTo.get(Calendar.YEAR), calTo.get(Calendar.MONTH) + 1, calTo.get(Calendar.DATE)));
        // A block whose first day is today or later gets no rows. At the first build this happens
        // to later blocks when the January 2016 clamp has pulled the start forward.
        if (current.getTimeInMillis() >= calTo.getTimeInMillis()) {
            Logger.d("lli month test : break before create");
            return 0;
        }
        while (current.getTimeInMillis() - calTo.getTimeInMillis() <= 259200000){//259200000=1000*60*60*24*3(3日分)
            // After the loop this holds the last day drawn; checkScroll compares it with today
            // plus three days.
            monthDataList.get(index).setDrawDate(current.getTime());
            // A day exactly three days ahead marks the final row, which draws the partial-week
            // gradient instead of a border average.
            boolean isLast = current.getTimeInMillis() - calTo.getTimeInMillis() == 259200000;

            final LightLevelMonthDate lD;
            final LightLevelMonthDateBorder lDB;

            Date date = current.getTime();
            final int dayOfWeek = current.get(Calendar.DAY_OF_WEEK);
            int sub = (dayOfWeek == 1) ? -1 : 0;
            final int weekOfYear = current.get(Calendar.WEEK_OF_YEAR) + sub;

            if (!weekMap.containsKey(weekOfYear)) {
                weekMap.put(weekOfYear, new WeekData());
            }
            // The Monday that starts a week clears any flag left from an earlier build. A month
            // change on a later weekday then sets it, meaning a title row sits inside this week's
            // rows, which lengthens the gradient below by one row.
            if (dayOfWeek == Calendar.MONDAY) {
                weekMap.get(weekOfYear).overMonth = false;
            }

            if (beforeMonth != current.get(Calendar.MONTH)) {
                if (dayOfWeek != Calendar.MONDAY) {
                    weekMap.get(weekOfYear).setOverMonth();
                }

                final  LightLevelMonthTitle lT = new LightLevelMonthTitle(getContext());
                final  LightLevelMonthTitleBorder lTB = new LightLevelMonthTitleBorder(getContext());

                final ViewGroup.LayoutParams param = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) baseHeight);
                lT.setDayInfo(date);
                // Title rows use the same highlight tests as the day rows below.
                if (calWeekNow.get(Calendar.YEAR) == current.get(Calendar.YEAR) && calWeekNow.get(Calendar.WEEK_OF_YEAR) == weekOfYear) {
                    lT.setBgHighlight();
                }

                Calendar calTemp = (Calendar)current.clone();
                calTemp.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
                calTemp.add(Calendar.WEEK_OF_YEAR, -1);
                if (current.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY) {
                    if (calWeekNow.get(Calendar.YEAR) == calTemp.get(Calendar.YEAR) && calWeekNow.get(Calendar.WEEK_OF_YEAR) == calTemp.get(Calendar.WEEK_OF_YEAR)) {
                        lT.setBgHighlight();
                    }
                }
                // LLI info on a title row is filled only after its first layout. The listener
                // removes itself, so it runs once.
                lT.getViewTreeObserver().addOnGlobalLayoutListener(
                        new ViewTreeObserver.OnGlobalLayoutListener() {
                            @Override
                            public void onGlobalLayout() {
                                lT.setLLIInfo();
                                lT.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                            }
                        }
                );

                ((Activity) getContext()).runOnUiThread(new Runnable() {
                    public void run() {
                        lL.addView(lT, param);
                        lL_border.addView(lTB, param);
                    }
                });

                // Title rows count toward the returned height just like day rows.
                beforeMonth = current.get(Calendar.MONTH);
                height += baseHeight;
            }

                lD = new LightLevelMonthDate(getContext());
                lDB = new LightLevelMonthDateBorder(getContext());
                final ViewGroup.LayoutParams param = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) baseHeight);
                lD.setDayInfo(date);
                lDB.setDayInfo(date);
                if (calWeekNow.get(Calendar.YEAR) == current.get(Calendar.YEAR) && calWeekNow.get(Calendar.WEEK_OF_YEAR) == weekOfYear) {
                    lD.setBgHighlight();
                }

                // For a Sunday, setting MONDAY moves to the Monday after it, because the week
                // starts on Sunday. Going back one week then gives the Monday that opens the
                // Sunday's own Monday-to-Sunday week. A match with calWeekNow, year included,
                // highlights the Sunday as well.
                Calendar calTemp = (Calendar)current.clone();
                calTemp.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
                calTemp.add(Calendar.WEEK_OF_YEAR, -1);
                if (current.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY) {
                    if (calWeekNow.get(Calendar.YEAR) == calTemp.get(Calendar.YEAR) && calWeekNow.get(Calendar.WEEK_OF_YEAR) == calTemp.get(Calendar.WEEK_OF_YEAR)) {
                        lD.setBgHighlight();
                    }
                }

                lD.setLLIInfo();

                // Drawing needs laid-out sizes, so it waits for the row's first global layout and
                // posts the work to run after that pass. The listener is removed so the drawing
                // runs once.
                lD.getViewTreeObserver().addOnGlobalLayoutListener(
                        new ViewTreeObserver.OnGlobalLayoutListener() {
                            @Override
                            public void onGlobalLayout() {
                                LightLevelMonth.this.post(new Runnable() {
                                    public void run() {
                                        // After the day's value comes the weekly average. Sunday
                                        // rows and ordinary rows take the same path: a border
                                        // average, drawn only when the week has all seven days and
                                        // a positive total. A final row that is not a Sunday takes
                                        // the isLast branch instead.
                                        lD.drawLLI();

                                        //平均値
                                        if (dayOfWeek == Calendar.SUNDAY) {
                                            if (weekMap != null && weekMap.containsKey(weekOfYear) && weekMap.get(weekOfYear).isCollected()) {
                                                int total = weekMap.get(weekOfYear).getTotal();
                                                if (total > 0) {
                                                    lDB.drawAverage(total);
                                                }
                                            }
                                        } else if (isLast) {
                                            // The final row of an unfinished week draws a gradient
                                            // image in the block's frame, using whatever days of
                                            // that week are loaded, with no seven-day requirement.
                                            if (weekMap != null && weekMap.containsKey(weekOfYear)) {
                                                int total = weekMap.get(weekOfYear).getTotal();
                                                Logger.d("lli test : " + total);
                                                if (total > 0) {
                                                    // The gradient spans upward from this row to the
                                                    // week's Monday. For DAY_OF_WEEK 4 (Wednesday) that
                                                    // is three rows, trimmed to two when no title row
                                                    // lies inside the week. With getY() below, the image
                                                    // then runs from mid-Monday to mid-Wednesday.
                                                    int position_height = (int)(baseHeight * (dayOfWeek - 1));
                                                    if (!weekMap.get(weekOfYear).getOverMonth()) {
                                                        position_height -= baseHeight;
                                                    }
                                                    // A Monday with no title row yields 0 here; the
                                                    // week's frameHeight is then added.
                                                    if (position_height <= 0) {
                                                        position_height += weekMap.get(weekOfYear).frameHeight;
                                                    }

                                                    float averageX;
                                                    // Maps the capped total (0–5600) piecewise onto the
                                                    // column width. 0–3733 fills the first half,
                                                    // 3733–4666 the next quarter and 4666–5600 the last
                                                    // quarter. For a total of 4200 and a width of 400:
                                                    // 200 + 100 × 467/933 ≈ 250.
                                                    if (total <= 3733) {
                                                        averageX = ((float)lD.getContainWidth() * 0.5f) * ((float)total / 3733);
                                                    } else if (total <= 4666) {
                                                        averageX = 0;
                                                        averageX += ((float)lD.getContainWidth() * 0.5f);
                                                        averageX += ((float)lD.getContainWidth() * 0.25f) * ((float)(total - 3733) / 933);
                                                    } else {
                                                        averageX = 0;
                                                        averageX += ((float)lD.getContainWidth() * 0.75f);
                                                        averageX += ((float)lD.getContainWidth() * 0.25f) * ((float)(total - 4666) / 934);
                                                    }

                                                    // The width equals averageX, so the setX below puts
                                                    // the image's left edge at the column's x and its
                                                    // right edge at the average point.
                                                    final ViewGroup.LayoutParams param = new ViewGroup.LayoutParams((int) averageX, position_height);
                                                    final ImageView image = new ImageView(getContext());

                                                    image.setScaleType(ImageView.ScaleType.FIT_XY);
                                                    image.setImageResource(R.mipmap.week_gradation);
                                                    fL.addView(image, fL.getChildCount(), param);
                                                    Logger.d("light level test [average]: draw average X : " + String.valueOf(lD.getContainX() + averageX - param.width));
                                                    image.setX(lD.getContainX() + averageX - param.width);
                                                    image.setY(lD.getY() - position_height + baseHeight/2);
                                                    // Marks the image as an average gradient; initFrame
                                                    // removes every ImageView child of the frame before
                                                    // a rebuild.
                                                    image.setTag(AVG_IMAGE_TAG);
                                                    // Moves the row column to the end of its parent's
                                                    // child order, so it draws above earlier siblings.
                                                    lL.bringToFront();
                                                }
                                            }
                                        } else {
                                            //平均値
                                            if (weekMap != null && weekMap.containsKey(weekOfYear) && weekMap.get(weekOfYear).isCollected()) {
                                                int total = weekMap.get(weekOfYear).getTotal();
                                                if (total > 0) {
                                                    lDB.drawAverage(total);
                                                }
                                            }
                                        }
                                    }
                                });
                                lD.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                            }
                        }
                );

            ((Activity) getContext()).runOnUiThread(new Runnable() {
                            public void run() {
                                lL.addView(lD, param);
                                lL_border.addView(lDB, param);
                            }
                        });

            // Each day adds one row height.
            height += baseHeight;

            current.add(Calendar.DATE, 1);

            // Ends the block once the next day enters month start+2 (start+1 for a one-month
            // block). The exception is when that month is the one after today's in the same year;
            // the block then runs on to today plus three days. A March block stops at 1 May, but
            // if today is late April it continues into May.
            if ((start + (swapOneMonth ? 1 : 2)) % 12 == current.get(Calendar.MONTH)) {//(start + 2)以降の月はカウントしない
                if (!((calTo.get(Calendar.MONTH) + 1) % 12 == current.get(Calendar.MONTH) && calTo.get(Calendar.YEAR) == current.get(Calendar.YEAR))) {
                    Logger.d("lli month test : break");
                    break;
                }
            }
        }

        return height;
    }

    /**
     * Runs when a scroll ends. Above the bottom of the first block, it prepends older months if
     * the top block starts after 1 January 2016. Past the first two blocks, it appends newer
     * months while the bottom block's last drawn day is before today plus three days.
     */
    private void checkScroll () {
        Logger.d("[W770] lli month test : checkScroll()");

        // An invisible parent means the scroll came from positioning rather than from the user, so
        // no swap happens.
        if (((ViewGroup)getParent()).getVisibility() != View.VISIBLE) {
            Logger.d("lli month test : is init scroll.");
            return;
        }

        if (lightLevelScroll.getScrollY() < monthDataList.get(0).getLinear().getHeight()) {
            Calendar min = Calendar.getInstance(Locale.US);
            min.set(2016, 0, 1, 0,0,0);

            if (min.getTime().compareTo(monthDataList.get(0).getDate()) < 0) {
                swapGraphPrev();
            }
        } else if (lightLevelScroll.getScrollY() > monthDataList.get(0).getLinear().getHeight() + monthDataList.get(1).getLinear().getHeight()) {
            Date currentTime = new Date();
            Calendar calTo = Calendar.getInstance(Locale.US);
            calTo.setTime(currentTime);
            calTo.set(Calendar.AM_PM, 0);
            calTo.set(Calendar.HOUR, 0);
            calTo.set(Calendar.MINUTE, 0);
            calTo.set(Calendar.SECOND, 0);
            calTo.set(Calendar.MILLISECOND, 0);
            // The limit matches setList's last row, today plus three days.
            calTo.add(Calendar.DATE, 3);

            Calendar calTemp = Calendar.getInstance(Locale.US);
            calTemp.setTime(monthDataList.get(2).getDrawDate());
            calTemp.set(Calendar.AM_PM, 0);
            calTemp.set(Calendar.HOUR, 0);
            calTemp.set(Calendar.MINUTE, 0);
            calTemp.set(Calendar.SECOND, 0);
            calTemp.set(Calendar.MILLISECOND, 0);

            // Appends only when the bottom block stopped short of that limit, meaning newer rows
            // remain to be shown.
            if (calTo.compareTo(calTemp) > 0) {
                swapGraphNext();
            }
        }
    }

    /**
     * Removes every ImageView child of the frame, which are the average gradients. The scan
     * restarts after each removal because the child indices shift.
     */
    private void initFrame(FrameLayout fL) {
        for (int cnt = 0; cnt < fL.getChildCount(); cnt++) {
            View view = fL.getChildAt(cnt);
            if (view instanceof ImageView) {
                ((ViewGroup)view.getParent()).removeView(view);
                initFrame(fL);
                break;
            }
        }
    }

    /**
     * Recycles the bottom block as the new top block. It is refused until the initial build has
     * finished, and while a previous prepend is still pending.
     */
    private void swapGraphPrev() {
        if (monthLayoutListener != null && !swapPrevStart && drawFinish) {
            swapPrevStart = true;
            monthLayoutListener.swapPrev();
            // The rebuild runs as a posted message, after swapPrev has returned.
            handlerSwapPrev.post(new Runnable() {
                @Override
                public void run() {
                    final MonthData data = monthDataList.get(2);
                    FrameLayout fL = data.getFrame();

                    initFrame(fL);
                    ((ViewGroup)fL.getParent()).removeView(fL);

                    Calendar cal = Calendar.getInstance(Locale.US);
                    cal.setTime(monthDataList.get(2).getDate());
                    // Block 2 starts four months after block 0, so going six months back lands two
                    // months before block 0. Blocks January, March and May give a new top block
                    // starting in November of the previous year.
                    cal.add(Calendar.MONTH, -6);

                    Calendar min = Calendar.getInstance(Locale.US);
                    min.set(2016, 0, 1);
                    min.set(Calendar.AM_PM, 0);
                    min.set(Calendar.HOUR, 0);
                    min.set(Calendar.MINUTE, 0);
                    min.set(Calendar.SECOND, 0);
                    min.set(Calendar.MILLISECOND, 0);
                    swapOneMonth = false;
                    // A start before 1 January 2016 is clamped to that date, and the block shrinks
                    // to one month so it ends where the old top block begins. With blocks
                    // February, April and June 2016, the new top block is January 2016 only.
                    if (min.compareTo(cal) > 0) {
                        Logger.d("lli month test : swap one month");
                        swapOneMonth = true;
                        cal.set(2016, 0, 1);
                    }

                    monthDataList.get(2).setDate(cal.getTime());
                    data.getLinear().removeAllViews();
                    data.getLinearBorder().removeAllViews();
                    fL.invalidate();
                    // indexOf still returns 2 here because the list is rotated only afterwards;
                    // setList records drawDate through that index.
                    int height = setList(data.getLinearBorder(), data.getLinear(), data.getFrame(), monthDataList.indexOf(data), (Calendar) cal.clone());
                    lightLevelScrollContain.addView(fL, 0);
                    monthDataList.remove(2);
                    monthDataList.add(0, data);

                    // Scrolls down by the new block's computed height so the rows already on
                    // screen keep their position.
                    lightLevelScroll.scrollBy(0, height);
                    monthLayoutListener.swapPrevFinish();
                    swapPrevStart = false;
                }
            });

        }
    }

    /**
     * Recycles the top block as the new bottom block; only an append that is still pending blocks
     * it.
     */
    private void swapGraphNext() {
        if (monthLayoutListener != null && !swapNextStart) {
            swapNextStart = true;
            monthLayoutListener.swapNext();
            handlerSwapNext.post(new Runnable() {
                @Override
                public void run() {
                    final MonthData data = monthDataList.get(0);
                    FrameLayout fL = data.getFrame();

                    initFrame(fL);
                    int oldHeight = fL.getHeight();
                    ((ViewGroup)fL.getParent()).removeView(fL);
                    // Removing the top frame shifts the content up by its height, and scrolling
                    // back by the same amount keeps the visible rows in place.
                    lightLevelScroll.scrollBy(0, -oldHeight);

                    Calendar cal = Calendar.getInstance(Locale.US);
                    cal.setTime(monthDataList.get(0).getDate());
                    // Normally the old top plus six months equals the old bottom plus two. After a
                    // one-month top block (January 2016, followed by February and April), five
                    // months gives June.
                    if (swapOneMonth) {
                        cal.add(Calendar.MONTH, 5);
                    } else {
                        cal.add(Calendar.MONTH, 6);
                    }
                    swapOneMonth = false;
                    monthDataList.get(0).setDate(cal.getTime());
                    data.getLinear().removeAllViews();
                    data.getLinearBorder().removeAllViews();
                    fL.invalidate();
                    setList(data.getLinearBorder(), data.getLinear(), data.getFrame(), monthDataList.indexOf(data), (Calendar) cal.clone());
                    lightLevelScrollContain.addView(fL, 2);
                    monthDataList.remove(0);
                    monthDataList.add(2, data);

                    monthLayoutListener.swapNextFinish();
                    swapNextStart = false;
                }
            });
        }
    }

    /**
     * Empties every block's views and the week data, nulls both collections so pending work sees
     * the teardown, and ends the scroll view.
     */
    public void delData(){
        if (monthDataList != null) {
            for (MonthData data : monthDataList) {
                data.delData();
            }
            monthDataList.clear();
            monthDataList = null;
        }

        if (weekMap != null) {
            for(int key : weekMap.keySet()) {
                weekMap.get(key).delData();
            }
            weekMap.clear();
            weekMap = null;
        }

        if (lightLevelScroll != null) {
            lightLevelScroll.viewFinish();
        }
    }

    public boolean isDrawFinish() {
        return drawFinish;
    }

    /**
     * Scrolls to the top, then after 500 ms to the bottom, so the newest rows end up in view.
     */
    public void setScrollDefault() {
        if(lightLevelScroll != null) {
            lightLevelScroll.scrollTo(0, 0);

            lightLevelScroll.postDelayed(new Runnable() {
                @Override
                public void run() {
                    lightLevelScroll.fullScroll(FOCUS_DOWN);
                }
            },500);
        }
    }


    /**
     * One recycled block: the frame that holds the columns and gradient images, the border column
     * and the row column. date is the block's first day, and drawDate the last day setList drew
     * into it.
     */
    public class MonthData {
        private FrameLayout _frame;
        private LinearLayout _linear_border;
        private LinearLayout _linear;
        private View _view;
        private Date _date, _drawDate;
        public MonthData(FrameLayout frame, LinearLayout linear_border, LinearLayout linear, View view, Date date) {
            _frame = frame;
            _linear_border = linear_border;
            _linear = linear;
            _view = view;
            _date = date;
        }

        public FrameLayout getFrame() {
            return _frame;
        }

        public  LinearLayout getLinearBorder() {
            return _linear_border;
        }

        public LinearLayout getLinear() {
            return _linear;
        }

        public View getView() {
            return _view;
        }

        public Date getDate() {
            return _date;
        }

        public void setDate(Date date) {_date = date;}

        public Date getDrawDate() {return _drawDate;}

        public void setDrawDate(Date date) {_drawDate = date;}

        public void delData() {
            _frame.removeAllViews();
            _frame = null;
            _linear_border.removeAllViews();
            _linear_border = null;
            _linear.removeAllViews();
            _linear = null;
            _view = null;
            _date = null;
            _drawDate = null;
        }
    }


    /**
     * weekDay is a Calendar DAY_OF_WEEK value (1 = Sunday); lliValue is that day's LLIPoint.
     */
    public class DayData {
        int weekDay, lliValue;
        public DayData(int day, int lli) {
            weekDay = day;
            lliValue = lli;
        }
    }

    /**
     * One Monday-to-Sunday week. Days are keyed by DAY_OF_WEEK, so there are at most seven
     * entries, and two week keys may share one map across a year boundary. overMonth is true when
     * a month title row falls inside the week's rows.
     */
    public class WeekData {
        ConcurrentHashMap<Integer, DayData> dayDataList = new ConcurrentHashMap<>();
        float frameHeight = 0;
        float averageY = 0;
        boolean overMonth = false;

        public boolean isCollected() {
            return dayDataList.size() == 7;
        }

        /**
         * Sums the positive day values and caps the result at 5600. Seven days of 900 give 6300,
         * which is reported as 5600. For an incomplete week only the loaded days are summed.
         */
        public int getTotal () {
            int total_lli = 0;

            for (int key : dayDataList.keySet()) {
                if (dayDataList.containsKey(key)) {
                    DayData day = dayDataList.get(key);

                    if (day.lliValue > 0) {
                        total_lli += day.lliValue;
                    }
                }
            }

            if (total_lli > 5600){
                total_lli = 5600;
            }
            return total_lli;
        }

        public void setOverMonth() {
            overMonth = true;
        }

        public boolean getOverMonth() {
            return overMonth;
        }

        public void delData () {
            dayDataList.clear();
            dayDataList = null;
        }
    }
}
