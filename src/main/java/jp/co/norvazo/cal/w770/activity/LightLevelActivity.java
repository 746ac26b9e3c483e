/*
 * Drives a screen with three panels, day, week (seven stacked day graphs) and month, chosen by a
 * draggable three-position knob; a second knob picks which of the seven day graphs sits on top. A
 * one-shot global-layout callback sizes and positions the views, starts background drawing of the
 * past-day graphs, and shows the starting panel. The month panel offers 2, 4 or 6 extra hours
 * according to a weekly point total. A choice is written to the watch over BLE, and a 10 second
 * timeout pairs with the write listener set in onResume to end the loading ring. Most view work
 * goes through the main-thread handler created in onResume.
 */
package jp.co.norvazo.cal.w770.activity;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Scroller;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import jp.co.norvazo.cal.w770.R;
import jp.co.norvazo.cal.w770.WatchAppApplication;
import jp.co.norvazo.cal.w770.ble.BleGattClientCentral;
import jp.co.norvazo.cal.w770.model.ContinuousUseTime;
import jp.co.norvazo.cal.w770.model.LLIValueDay;
import jp.co.norvazo.cal.w770.model.NotificationCallInfo;
import jp.co.norvazo.cal.w770.util.CmdMTSS;
import jp.co.norvazo.cal.w770.util.Common;
import jp.co.norvazo.cal.w770.util.Logger;
import jp.co.norvazo.cal.w770.util.SharedPrefs;
import jp.co.norvazo.cal.w770.view.LightLevelDay;
import jp.co.norvazo.cal.w770.view.LightLevelMonth;
import jp.co.norvazo.cal.w770.view.RingAnimationImageView;

/**
 * Holds the view references and the snap-animation state for both knobs, so every touch handler
 * and animation callback shares the same fields.
 */
public class LightLevelActivity extends BaseActivity {

    /**
     * Base continuous-use time in minutes; sendLLIAdd uses the same 360 as its starting value
     * before adding hours.
     */
    public static final int CONTINUOUS_USE_TIME_DEFAULT = 360;
    /**
     * Delay in milliseconds between steps of the knob snap animations; each step re-posts its
     * runnable with this delay until its Scroller finishes.
     */
    private static final int INTERVAL = 10;
    private LightLevelMonth lightLevelMonth;

    /**
     * Which panel is shown; also selects the help image and where the top knob is placed after
     * layout.
     */
    public enum GraphState {
        day, week, month
    }

    /**
     * Set at the end of the first global layout; onResume only redraws today's graph once this is
     * true, because dayGraph has no size before that.
     */
    private boolean layoutFinished;
    /**
     * Set when the month view reports its layout finished; the write-success path only stops the
     * loading ring once this is true.
     */
    private boolean layoutMonthFinished;
    /**
     * Stays true across onPause, since endLoading does not clear it, so onRestart can start the
     * ring again.
     */
    private boolean isShowLoading = false;
    /**
     * Set when the month view finishes layout while another activity is in the foreground;
     * onRestart then resets the month scroll.
     */
    private boolean isSetScrollDefault = false;

    private RelativeLayout parentLayout;
    /**
     * Seven day-label views; index 0 is today and index i is i days ago, matching graphList and
     * graphBgList by index.
     */
    private ArrayList<View> dateSwitchTextList;

    private Scroller dateSwitchGraphScroller;
    private Handler dateSwitchGraphHandler;
    private GestureDetector dateSwitchGraphGesture;

    private ImageView headerDateSwitchBtn;
    private ImageView headerDateSwitchBar;

    private ImageView switchGraphDayBtn;
    private ImageView switchGraphWeekBtn;
    private ImageView switchGraphMonthBtn;
    private ImageView headerSwitchBtn;
    private ImageView headerSwitchBar;
    private TextView headerTextDay;
    private TextView headerTextMonth;
    private TextView headerTextYear;

    private Scroller switchGraphScroller;
    private Handler switchGraphHandler;
    private GestureDetector switchGraphGesture;

    private ImageView scalePower;
    private RelativeLayout scaleTime;
    private LightLevelDay dayGraph;
    private ArrayList<LightLevelDay> graphList;
    private ArrayList<RelativeLayout> graphBgList;
    private ImageView graphScaleBright;
    private ImageView graphScaleDark;
    private RelativeLayout graphContain;

    private ImageButton helpBtn;
    private ImageButton helpCancelBtn;
    private ImageView helpContent;
    private RelativeLayout helpLayout;

    private RelativeLayout monthLayout;
    private ImageView lightLevelBg;

    private static AlertDialog mDialog;

    /**
     * graphState follows the knob as soon as it is released, while lastGraphState changes only
     * when the snap ends; the panel animation runs only when the two differ.
     */
    private GraphState graphState, lastGraphState;
    /**
     * Index into graphList and graphBgList of the day drawn on top, where 0 is today; sortGraph
     * reads it.
     */
    private int weekSelected;
    private RingAnimationImageView ringAnimationImageView;

    private View lliDim;

    Handler handler;
    /**
     * Timeout posted 10 seconds after each BLE write in sendLLIAdd and removed by either write
     * callback for command 8; it acts only while the loading ring is still visible.
     */
    private Runnable cmdFailed = new Runnable() {
        @Override
        public void run() {
            if (ringAnimationImageView != null && ringAnimationImageView.getVisibility() == View.VISIBLE) {
                stopLoading();
                showDialogToStay(getString(R.string.err_200014));
            }
        }
    };

    /**
     * True only if the stored check date is earlier than lliAddCheckDate; showLLIAdd stores that
     * same date, so later screens in the same week see false.
     */
    private boolean canShowLLIAdd;
    private ImageButton monthAdd2, monthAdd4, monthAdd6;
    /**
     * Hours offered on the month panel: first read from the intent, then recomputed from the
     * weekly points by checkLLIAddBtn. -1 means no value came with the intent.
     */
    private int monthlyAddTime = -1;
    /**
     * Millisecond time of the Monday computed in onCreate; it is compared against, and later
     * stored as, the continuous check date.
     */
    private long lliAddCheckDate;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        System.gc();
        setContentView(R.layout.activity_light_level);

        lightLevelMonth = (LightLevelMonth) findViewById(R.id.graph_month);
        lightLevelMonth.setListener(new LightLevelMonth.LightLevelMonthListener() {
            @Override
            public void onLayoutFinish() {
                // Month-view callbacks are wrapped in runOnUiThread or handler posts so loading
                // and flag changes happen on the main thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // If this screen is not in the foreground when the month layout finishes,
                        // the scroll reset waits for onRestart.
                        if (!WatchAppApplication.getApp().chkForegroundActivity(LightLevelActivity.this)) {
                            isSetScrollDefault = true;
                        }
                        layoutMonthFinished = true;
                        stopLoading();
                    }
                });

            }

            @Override
            public void swapNext() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        startLoading();
                    }
                });
            }

            @Override
            public void swapNextFinish() {
                // Keeps the ring up for 800 ms after a month swap ends. handler is created in
                // onResume, so this relies on a swap only finishing after resume.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        stopLoading();
                    }
                }, 800);
            }

            @Override
            public void swapPrev() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        startLoading();
                    }
                });
            }

            @Override
            public void swapPrevFinish() {
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        stopLoading();
                    }
                }, 800);
            }
        });
        setNavigationWhite(getResources().getString(R.string.main_menu_light_level));
        // Day is the default panel; a valid intent extra can switch the start to month below.
        lastGraphState = graphState = GraphState.day;
        weekSelected = 0;

        // Monday 00:00 of the previous week
        Calendar calendar = Calendar.getInstance(Locale.US);
        // In a US-locale Calendar the week runs Sunday to Saturday, so setting DAY_OF_WEEK to
        // Monday on a Sunday would land on the next day. Going back two weeks on Sundays corrects
        // for that. Example: on a Wednesday, one week back and then Monday gives the Monday nine
        // days earlier. On a Sunday, two weeks back and then Monday gives the Monday thirteen days
        // earlier. Both are the Monday of the previous Monday-to-Sunday week.
        int today = calendar.get(Calendar.DAY_OF_WEEK);
        int minusNum = -1;
        if (today == Calendar.SUNDAY) {
            minusNum = -2;
        }
        calendar.add(Calendar.WEEK_OF_YEAR, minusNum);
        calendar.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
        // With AM_PM set to AM, HOUR 0 means midnight, so together with the zeroed minute, second
        // and millisecond fields the time is 00:00:00.000.
        calendar.set(Calendar.AM_PM, Calendar.AM);
        calendar.set(Calendar.HOUR, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        lliAddCheckDate = calendar.getTimeInMillis();
        canShowLLIAdd = lliAddCheckDate > SharedPrefs.getContinuousCheckDate(LightLevelActivity.this);

        Intent intent = getIntent();
        if (intent != null) {
            monthlyAddTime = intent.getIntExtra("intent_light_level_ADD_TIME", -1);
            // The month panel is opened at start only when an hour value was passed and this
            // week's offer has not been shown yet.
            if (monthlyAddTime > -1 && canShowLLIAdd) {
                lastGraphState = graphState = GraphState.month;
            }
        }

        lliDim = findViewById(R.id.lli_dim);

        switchGraphDayBtn = (ImageView) findViewById(R.id.img_switch_day);
        switchGraphWeekBtn = (ImageView) findViewById(R.id.img_switch_week);
        switchGraphMonthBtn = (ImageView) findViewById(R.id.img_switch_month);
        headerTextDay = (TextView) findViewById(R.id.header_light_day_text);
        headerTextMonth = (TextView) findViewById(R.id.header_light_month_text);
        headerTextYear = (TextView) findViewById(R.id.header_light_year_text);
        headerSwitchBar = (ImageView) findViewById(R.id.switch_bar);
        headerSwitchBtn = (ImageView) findViewById(R.id.switch_yellow);
        scalePower = (ImageView) findViewById(R.id.scale_power);
        scaleTime = (RelativeLayout) findViewById(R.id.scale_time);
        dayGraph = (LightLevelDay) findViewById(R.id.graph_day);
        graphList = new ArrayList<>();
        graphList.add(dayGraph);
        graphList.add((LightLevelDay) findViewById(R.id.graph_ago1));
        graphList.add((LightLevelDay) findViewById(R.id.graph_ago2));
        graphList.add((LightLevelDay) findViewById(R.id.graph_ago3));
        graphList.add((LightLevelDay) findViewById(R.id.graph_ago4));
        graphList.add((LightLevelDay) findViewById(R.id.graph_ago5));
        graphList.add((LightLevelDay) findViewById(R.id.graph_ago6));
        graphBgList = new ArrayList<>();
        graphBgList.add((RelativeLayout) findViewById(R.id.graph_bg));
        graphBgList.add((RelativeLayout) findViewById(R.id.graph_bg_ago1));
        graphBgList.add((RelativeLayout) findViewById(R.id.graph_bg_ago2));
        graphBgList.add((RelativeLayout) findViewById(R.id.graph_bg_ago3));
        graphBgList.add((RelativeLayout) findViewById(R.id.graph_bg_ago4));
        graphBgList.add((RelativeLayout) findViewById(R.id.graph_bg_ago5));
        graphBgList.add((RelativeLayout) findViewById(R.id.graph_bg_ago6));
        graphScaleBright = (ImageView) findViewById(R.id.scale_power_bright);
        graphScaleDark = (ImageView) findViewById(R.id.scale_power_dark);

        helpBtn = (ImageButton) findViewById(R.id.lli_help);
        helpCancelBtn = (ImageButton) findViewById(R.id.lli_help_cancel);
        helpContent = (ImageView) findViewById(R.id.lli_help_content);
        helpLayout = (RelativeLayout) findViewById(R.id.lli_help_layout);
        // Consumes every touch so that views under the help overlay do not react while it is open.
        helpLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
        helpBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showHelp();
            }
        });
        helpCancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideHelp();
            }
        });

        monthLayout = (RelativeLayout) findViewById(R.id.lli_month_layout);
        monthAdd2 = (ImageButton) findViewById(R.id.lli_add2);
        monthAdd4 = (ImageButton) findViewById(R.id.lli_add4);
        monthAdd6 = (ImageButton) findViewById(R.id.lli_add6);
        monthAdd2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showLLIAdd(2);
            }
        });
        monthAdd4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showLLIAdd(4);
            }
        });
        monthAdd6.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showLLIAdd(6);
            }
        });
        lightLevelBg = (ImageView) findViewById(R.id.graph_gradation_bg);
        ringAnimationImageView = (RingAnimationImageView) findViewById(R.id.lli_add_loading);
        // The loading ring swallows touches, blocking the screen beneath it while loading.
        ringAnimationImageView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
        // This empty full-screen layout is added after the real content only so that its
        // global-layout callback fires once the whole content has been measured; the listener
        // removes itself after the first run.
        parentLayout = new RelativeLayout(this);
        parentLayout.getViewTreeObserver().addOnGlobalLayoutListener(mGlobalLayoutListener);
        layoutFinished = false;
        layoutMonthFinished = false;
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        addContentView(parentLayout, params);

        switchGraphHandler = new Handler();
        switchGraphScroller = new Scroller(this);
        switchGraphGesture = new GestureDetector(this, new GestureDetector.OnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return false;
            }

            @Override
            public void onShowPress(MotionEvent e) {

            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                return false;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                // Dragging is ignored while a snap animation is running, so the knob is never
                // moved by both at once.
                if (!switchGraphScroller.isFinished()) {
                    return false;
                }

                float dayX, monthX;
                // Integer division here, unlike the float division in the release handler. The
                // drag is clamped so the bar centre stays strictly between the day and month
                // button centres.
                dayX = switchGraphDayBtn.getLeft() + switchGraphDayBtn.getWidth() / 2;
                monthX = switchGraphMonthBtn.getLeft() + switchGraphMonthBtn.getWidth() / 2;
                int barX = (int) (headerSwitchBar.getX() + headerSwitchBar.getWidth() / 2 - distanceX);
                if (barX <= dayX || barX >= monthX) {
                    return false;
                }

                // The bar and the knob are moved by the same amount so they stay aligned;
                // distanceX is the finger's last step reversed, hence the subtraction.
                headerSwitchBar.setX(headerSwitchBar.getX() - distanceX);
                headerSwitchBtn.setX(headerSwitchBtn.getX() - distanceX);
                return false;
            }

            @Override
            public void onLongPress(MotionEvent e) {

            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                return false;
            }
        });
        RelativeLayout switch_layout = (RelativeLayout) findViewById(R.id.switch_graph);
        switch_layout.setLongClickable(true);
        switch_layout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // On release the knob snaps to the nearest of the three centres, split at the
                // midpoints between them. Example: with centres at 100, 300 and 500, the midpoints
                // are 200 and 400, so a knob at 350 picks week and from is -50.
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    if (!switchGraphScroller.isFinished()) {
                        return false;
                    }
                    float dayX, weekX, monthX, scrollToX, nowX;
                    dayX = switchGraphDayBtn.getLeft() + switchGraphDayBtn.getWidth() / 2.0F;
                    weekX = switchGraphWeekBtn.getLeft() + switchGraphWeekBtn.getWidth() / 2.0F;
                    monthX = switchGraphMonthBtn.getLeft() + switchGraphMonthBtn.getWidth() / 2.0F;
                    scrollToX = dayX;
                    nowX = headerSwitchBtn.getX() + headerSwitchBtn.getWidth() / 2.0F;
                    if (nowX < (dayX + weekX) / 2) {
                        graphState = GraphState.day;
                        scrollToX = dayX;
                    } else if (nowX > (weekX + monthX) / 2) {
                        graphState = GraphState.month;
                        scrollToX = monthX;
                    } else {
                        graphState = GraphState.week;
                        scrollToX = weekX;
                    }
                    final float from = scrollToX - nowX;
                    // A release during an earlier snap returns above, so graphState and the
                    // knob stay in agreement.
                    if (switchGraphScroller.isFinished()) {
                        // The Scroller only interpolates a number from 0 to from over 500 ms; each
                        // step applies the change since the previous step to both views, so the
                        // knob travels exactly from pixels in total.
                        switchGraphScroller.startScroll(0, 0, (int) from, 0, 500);
                        switchGraphHandler.post(new Runnable() {
                            private float oldX = 0;

                            @Override
                            public void run() {
                                switchGraphScroller.computeScrollOffset();
                                float mDis = switchGraphScroller.getCurrX() - oldX;
                                oldX = switchGraphScroller.getCurrX();
                                headerSwitchBtn.setX(headerSwitchBtn.getX() + mDis);
                                headerSwitchBar.setX(headerSwitchBar.getX() + mDis);
                                if (switchGraphScroller.isFinished()) {
                                    // When the snap ends, a panel animation runs only if the
                                    // chosen state differs from the one shown, so releasing on the
                                    // current position does nothing.
                                    switch (graphState) {
                                        case day:
                                            if (graphState != lastGraphState) {
                                                lastGraphState = graphState;
                                                showDailyAnim();
                                            }
                                            break;
                                        case week:
                                            if (graphState != lastGraphState) {
                                                lastGraphState = graphState;
                                                showWeeklyAnim();
                                            }
                                            break;
                                        case month:
                                            if (graphState != lastGraphState) {
                                                lastGraphState = graphState;
                                                showMonthlyAnim();
                                            }
                                            break;
                                    }
                                } else {
                                    switchGraphHandler.postDelayed(this, INTERVAL);
                                }

                            }
                        });
                    }
                    return false;
                } else {
                    // Every event except release goes to the gesture detector, which drives the
                    // drag through onScroll.
                    return switchGraphGesture.onTouchEvent(event);
                }
            }

        });

        headerDateSwitchBar = (ImageView) findViewById(R.id.day_switch_bar);
        headerDateSwitchBtn = (ImageView) findViewById(R.id.day_switch_yellow);
        graphContain = (RelativeLayout) findViewById(R.id.graph_contain);
        dateSwitchTextList = new ArrayList<>();
        dateSwitchTextList.add(findViewById(R.id.lli_week_today));
        dateSwitchTextList.add(findViewById(R.id.lli_week_ago1));
        dateSwitchTextList.add(findViewById(R.id.lli_week_ago2));
        dateSwitchTextList.add(findViewById(R.id.lli_week_ago3));
        dateSwitchTextList.add(findViewById(R.id.lli_week_ago4));
        dateSwitchTextList.add(findViewById(R.id.lli_week_ago5));
        dateSwitchTextList.add(findViewById(R.id.lli_week_ago6));


        dateSwitchGraphScroller = new Scroller(this);
        dateSwitchGraphHandler = new Handler();
        dateSwitchGraphGesture = new GestureDetector(this, new GestureDetector.OnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return false;
            }

            @Override
            public void onShowPress(MotionEvent e) {

            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                return false;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                if (!dateSwitchGraphScroller.isFinished()) {
                    return false;
                }

                float agoX, todayX;
                // The last label (six days ago) has the smaller x and today the larger, so the
                // labels run right to left from today. The drag is kept strictly between those two
                // centres.
                agoX = dateSwitchTextList.get(dateSwitchTextList.size() - 1).getLeft() + dateSwitchTextList.get(dateSwitchTextList.size() - 1).getWidth() / 2;
                todayX = dateSwitchTextList.get(0).getLeft() + dateSwitchTextList.get(0).getWidth() / 2;
                int barX = (int) (headerDateSwitchBar.getX() + headerDateSwitchBar.getWidth() / 2 - distanceX);
                if (barX <= agoX || barX >= todayX) {
                    return false;
                }

                headerDateSwitchBar.setX(headerDateSwitchBar.getX() - distanceX);
                headerDateSwitchBtn.setX(headerDateSwitchBtn.getX() - distanceX);
                return false;
            }

            @Override
            public void onLongPress(MotionEvent e) {

            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                return false;
            }
        });
        RelativeLayout week_layout = (RelativeLayout) findViewById(R.id.title_date);
        week_layout.setLongClickable(true);
        week_layout.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Pairs of adjacent label centres are scanned from today leftwards. The first
                // label whose centre lies left of the knob decides the pick between it and the
                // previous label by their midpoint. Example: with centres 600, 520 and 440, a knob
                // at 500 passes 440 at i = 2; the midpoint is 480, so it snaps to 520 and selected
                // = 1.
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    int selected = 0;
                    float agoX = 0, todayX = 0, scrollToX, nowX;
                    nowX = headerDateSwitchBtn.getX() + headerDateSwitchBtn.getWidth() / 2.0F;
                    scrollToX = 0;
                    for (int i = 1; i < dateSwitchTextList.size(); i++) {
                        agoX = dateSwitchTextList.get(i - 1).getLeft() + dateSwitchTextList.get(i - 1).getWidth() / 2.0F;
                        todayX = dateSwitchTextList.get(i).getLeft() + dateSwitchTextList.get(i).getWidth() / 2.0F;

                        if (nowX > todayX) {
                            if (nowX > (agoX + todayX) / 2) {
                                scrollToX = agoX;
                                selected = i - 1;
                            } else {
                                scrollToX = todayX;
                                selected = i;
                            }
                            break;
                        }
                    }
                    final float from = scrollToX - nowX;

                    // weekSelected changes only when a new snap starts; the restacking by
                    // sortGraph waits until the knob has stopped.
                    if (dateSwitchGraphScroller.isFinished()) {
                        dateSwitchGraphScroller.startScroll(0, 0, (int) (from), 0, 500);
                        weekSelected = selected;
                        dateSwitchGraphHandler.post(new Runnable() {
                            private float oldX = 0;

                            @Override
                            public void run() {
                                dateSwitchGraphScroller.computeScrollOffset();
                                float mDis = dateSwitchGraphScroller.getCurrX() - oldX;
                                oldX = dateSwitchGraphScroller.getCurrX();
                                headerDateSwitchBtn.setX(headerDateSwitchBtn.getX() + mDis);
                                headerDateSwitchBar.setX(headerDateSwitchBar.getX() + mDis);
                                if (dateSwitchGraphScroller.isFinished()) {
                                    sortGraph();
                                } else {
                                    dateSwitchGraphHandler.postDelayed(this, INTERVAL);
                                }
                            }
                        });
                    }
                    return false;
                } else {
                    return dateSwitchGraphGesture.onTouchEvent(event);
                }
            }
        });
        // Fills the header and the seven day labels from the current date.
        setDateText();
    }

    /**
     * Runs once, after the first full layout, because it needs measured widths; it unregisters
     * itself at the end and then sets layoutFinished.
     */
    private ViewTreeObserver.OnGlobalLayoutListener mGlobalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
            float btnCenterX;
            switch (graphState) {
                case day:
                    btnCenterX = switchGraphDayBtn.getLeft() + switchGraphDayBtn.getWidth() / (float) 2;
                    break;
                case week:
                    btnCenterX = switchGraphWeekBtn.getLeft() + switchGraphWeekBtn.getWidth() / (float) 2;
                    break;
                case month:
                    btnCenterX = switchGraphMonthBtn.getLeft() + switchGraphMonthBtn.getWidth() / (float) 2;
                    break;
                default:
                    btnCenterX = 0;
            }
            // Centres the top knob on the button of the starting state and the date knob on
            // today's label, matching the initial graphState and weekSelected of 0.
            headerSwitchBar.setX(btnCenterX - headerSwitchBar.getWidth() / (float) 2);
            headerSwitchBtn.setX(btnCenterX - headerSwitchBtn.getWidth() / (float) 2);
            float textCenterX = dateSwitchTextList.get(0).getLeft() + dateSwitchTextList.get(0).getWidth() / (float) 2;
            headerDateSwitchBar.setX(textCenterX - headerDateSwitchBar.getWidth() / (float) 2);
            headerDateSwitchBtn.setX(textCenterX - headerDateSwitchBtn.getWidth() / (float) 2);

            DisplayMetrics dm = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(dm);
            // 13 dp converted to pixels with the display density, for example 26 px at density
            // 2.0; it is passed to every day graph as a margin.
            int power_scale_margin = (int) (13 * dm.density);

            dayGraph.setSize(scaleTime.getWidth(), scalePower.getHeight(), power_scale_margin);
            if (graphList != null) {
                for (int i = 1; i < graphList.size(); i++) {
                    graphList.get(i).setSize(scaleTime.getWidth(), scalePower.getHeight(), power_scale_margin);
                }
            }
            ImageView scaleTimeText0 = (ImageView) findViewById(R.id.scale_time_0);
            ImageView scaleTimeText6 = (ImageView) findViewById(R.id.scale_time_6);
            ImageView scaleTimeText12 = (ImageView) findViewById(R.id.scale_time_12);
            ImageView scaleTimeText18 = (ImageView) findViewById(R.id.scale_time_18);
            // Time labels are centred on 0, 25, 50 and 75 percent of the scale width. Example:
            // with a width of 800 and a label 40 wide, the 6 label starts at 200 - 20 = 180.
            scaleTimeText0.setX(-scaleTimeText0.getWidth() * (float) 0.5);
            scaleTimeText6.setX(scaleTime.getWidth() * (float) 0.25 - scaleTimeText6.getWidth() * (float) 0.5);
            scaleTimeText12.setX(scaleTime.getWidth() * (float) 0.5 - scaleTimeText12.getWidth() * (float) 0.5);
            scaleTimeText18.setX(scaleTime.getWidth() * (float) 0.75 - scaleTimeText18.getWidth() * (float) 0.5);

            {
                // The ring and the disabled UI cover the background drawing; the month layout
                // callback and the write callbacks stop the ring later.
                startLoading();
                uiDisable();
                Calendar calendar = Calendar.getInstance();
                calendar.setTime(new Date());
                if (dayGraph.getChildCount() > 0) {
                    dayGraph.removeAllViews();
                }

                if (graphList != null) {
                    for (int i = 1; i < graphList.size(); i++) {
                        // The calendar steps back one day per graph before cloning, so graph i
                        // gets the date i days ago, and each thread owns its own Calendar copy.
                        calendar.add(Calendar.DAY_OF_MONTH, -1);
                        final Calendar cal = (Calendar) calendar.clone();
                        if (graphList.get(i).getChildCount() > 0) {
                            graphList.get(i).removeAllViews();
                        }
                        try {
                            final int idx = i;
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    graphList.get(idx).drawGraph(cal, false);
                                }
                            }).start();
                        } catch (RuntimeException e) {
                            Logger.printStackTrace(e);
                        }
                    }
                }

                // Stacks the backgrounds for weekSelected before the starting panel is shown.
                sortGraph();

                switch (graphState) {
                    case day:
                        showDaily();
                        break;
                    case week:
                        showWeekly();
                        break;
                    case month:
                        showMonthly();
                        // When month is the starting panel and an hour value is set, the choice
                        // dialog opens at once; 0 is excluded here by the > 0 test.
                        if (monthlyAddTime > 0 && canShowLLIAdd) {
                            showLLIAdd(monthlyAddTime);
                        }
                        break;
                }
            }
            ViewTreeObserver obs = parentLayout.getViewTreeObserver();
            if (obs != null) {
                obs.removeOnGlobalLayoutListener(mGlobalLayoutListener);
            }
            layoutFinished = true;
        }
    };

    @Override
    protected void onResume() {
        super.onResume();

        // A new main-thread handler is created on every resume; all posts, including the cmdFailed
        // timeout, go through the current one.
        handler = new Handler();
        BleGattClientCentral.getInstance(LightLevelActivity.this).setCharacteristicWriteListener(new BleGattClientCentral.CharacteristicWriteListener() {
            @Override
            public void onWriteSuccess() {

            }

            @Override
            public void onWriteFailed() {

            }

            @Override
            public void onWriteSuccess(int cmd) {
                // Only command 8, the one sendLLIAdd writes, is handled: the timeout is cancelled,
                // and the ring stops only if the month view has finished its layout.
                if (cmd == 8) {
                    handler.removeCallbacks(cmdFailed);
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (layoutMonthFinished) {
                                stopLoading();
                            }
                        }
                    });

                    if (BleGattClientCentral.getInstance(LightLevelActivity.this).getConnectionSequenceFlag() && WatchAppApplication.getApp().isForeground(LightLevelActivity.this)) {
                        checkMustVersion();
                    }
                }
            }

            @Override
            public void onWriteFailed(int cmd) {
                // On a failed write the ring stops unconditionally, and the error dialog appears
                // only when this screen is in the foreground.
                if (cmd == 8) {
                    handler.removeCallbacks(cmdFailed);
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            stopLoading();
                            if (WatchAppApplication.getApp().chkForegroundActivity(LightLevelActivity.this)) {
                                showDialogToStay(getString(R.string.err_200014));
                            }
                        }
                    });
                }
            }
        });
        // After the first layout, every resume redraws today's graph so it reflects current data;
        // before that, the layout callback and stopLoading handle drawing.
        if (layoutFinished) {
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(new Date());
            if (dayGraph.getChildCount() > 0) {
                dayGraph.removeAllViews();
            }
            dayGraph.drawGraph((Calendar) calendar.clone());
        }

        // Recomputes the offered hours from the latest weekly points each time the screen returns.
        checkLLIAddBtn();

        if (lightLevelMonth != null && lightLevelMonth.IsPaused()) {
            lightLevelMonth.animatorRestart();
        }

        if (graphList != null) {
            for (LightLevelDay ld : graphList) {
                if (ld != null && ld.IsPaused()) {
                    ld.animatorRestart();
                }
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (lightLevelMonth != null && !lightLevelMonth.IsPaused()) {
            lightLevelMonth.animatorPause();
        }
        // endLoading stops the ring but leaves isShowLoading true, which onRestart uses to restart
        // it.
        if (isShowLoading) {
            endLoading();
        }

        if (mDialog != null && mDialog.isShowing()) {
            mDialog.dismiss();
        }

        // The base dialog reference is cleared here, so onDestroy skips dismissing it again.
        if (mBaseActivityDialog != null && mBaseActivityDialog.isShowing()) {
            mBaseActivityDialog.dismiss();
            mBaseActivityDialog = null;
        }

        if (graphList != null) {
            for (LightLevelDay ld : graphList) {
                if (ld != null && !ld.IsPaused()) {
                    ld.animatorPause();
                }
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // handler exists only after onResume, which Android always runs before an activity can be
        // destroyed through this path.
        handler.removeCallbacksAndMessages(null);

        if (dateSwitchTextList != null) {
            dateSwitchTextList.clear();
            dateSwitchTextList = null;
        }

        // Each day graph releases its data before the lists are dropped; the month view is
        // released through a fresh lookup.
        if (graphList != null) {
            for (LightLevelDay ld : graphList) {
                ld.delData();
            }
            graphList.clear();
            graphList = null;
        }

        if (graphBgList != null) {
            graphBgList.clear();
            graphBgList = null;
        }

        ((LightLevelMonth) findViewById(R.id.graph_month)).delData();
        layoutMonthFinished = false;

        if (ringAnimationImageView != null) {
            ringAnimationImageView.release();
        }
        ringAnimationImageView = null;
        isShowLoading = false;
        removeView(findViewById(R.id.activity_root));

        if (mDialog != null) {
            mDialog.dismiss();

        }

        if (mBaseActivityDialog != null) {
            mBaseActivityDialog.dismiss();
        }
    }

    /**
     * Header texts are the current day number, English short month and year. Labels are filled
     * from today backwards: the first step adds 0 and each later step adds -1. Example: on the
     * 2nd, the labels read 2, 1, then the last two days of the previous month.
     */
    public void setDateText() {
        Date date = new Date();
        SimpleDateFormat monthFormat = new SimpleDateFormat("d", Locale.ENGLISH);
        SimpleDateFormat monthDayFormat = new SimpleDateFormat("MMM", Locale.ENGLISH);
        SimpleDateFormat yearFormat = new SimpleDateFormat("yyyy", Locale.ENGLISH);
        headerTextDay.setText(monthFormat.format(date));
        headerTextMonth.setText(monthDayFormat.format(date));
        headerTextYear.setText(yearFormat.format(date));
        SimpleDateFormat dayFormat = new SimpleDateFormat("d", Locale.ENGLISH);
        Calendar calendar = Calendar.getInstance();
        int diff = 0;
        for (View dayText : dateSwitchTextList) {
            calendar.add(Calendar.DAY_OF_MONTH, diff);
            ((TextView) dayText).setText(dayFormat.format(calendar.getTime()));
            diff = -1;
        }
    }

    @Override
    protected void showHelp() {
        super.showHelp();

        helpBtn.setVisibility(View.INVISIBLE);

        helpLayout.bringToFront();
        helpLayout.setVisibility(View.VISIBLE);

        switch (graphState) {
            case day:
                helpContent.setImageResource(R.mipmap.help_day);
                break;
            case week:
                helpContent.setImageResource(R.mipmap.help_week);
                break;
            case month:
                helpContent.setImageResource(R.mipmap.help_month);
                break;
        }
    }

    @Override
    protected void hideHelp() {
        super.hideHelp();

        helpLayout.setVisibility(View.INVISIBLE);
        helpBtn.setVisibility(View.VISIBLE);
    }

    private void showDaily() {
        hideWeekly();
        hideMonthly();
    }

    /**
     * Fades the dim layer in over 300 ms, swaps panels at the end while it is opaque, then fades
     * it out. The listener is removed first so the swap runs once per call.
     */
    private void showDailyAnim() {
        final ObjectAnimator animShow = ObjectAnimator.ofFloat(lliDim, "alpha", 1, 0);
        animShow.setDuration(300);
        final ObjectAnimator anim = ObjectAnimator.ofFloat(lliDim, "alpha", 0, 1);
        anim.setDuration(300);
        anim.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                showDaily();
                anim.removeAllListeners();
                animShow.start();
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        anim.start();
    }

    private void hideDaily() {

    }

    /**
     * Unlike hideWeekly, this makes all seven graphs and backgrounds visible, including index 0,
     * and then restacks them.
     */
    private void showWeekly() {
        hideDaily();
        hideMonthly();
        if (graphList == null) {
            return;
        }

        for (int i = 0; i < graphList.size(); i++) {
            graphList.get(i).setVisibility(View.VISIBLE);
            graphBgList.get(i).setVisibility(View.VISIBLE);
        }
        sortGraph();
        findViewById(R.id.switch_date).setVisibility(View.VISIBLE);
    }

    private void showWeeklyAnim() {
        final ObjectAnimator animShow = ObjectAnimator.ofFloat(lliDim, "alpha", 1, 0);
        animShow.setDuration(300);
        final ObjectAnimator anim = ObjectAnimator.ofFloat(lliDim, "alpha", 0, 1);
        anim.setDuration(300);
        anim.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                showWeekly();
                anim.removeAllListeners();
                animShow.start();
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        anim.start();
    }

    private void hideWeekly() {
        // The null check is needed because the state switch may call this before the layout is in
        // place.
        if (findViewById(R.id.switch_date) == null) {
            return;
        }
        findViewById(R.id.switch_date).setVisibility(View.INVISIBLE);
        if (graphList == null) {
            return;
        }

        // Index 0, today's graph, stays visible because the day panel shows it; its background
        // alpha is reset to 1, since sortGraph may have dimmed it.
        for (int i = 1; i < graphList.size(); i++) {
            graphList.get(i).setVisibility(View.INVISIBLE);
            graphBgList.get(i).setVisibility(View.INVISIBLE);
        }
        graphBgList.get(0).setAlpha(1);
    }

    private void showMonthly() {
        hideDaily();
        hideWeekly();

        // Refreshes the hour buttons before the month panel appears.
        checkLLIAddBtn();
        monthLayout.setVisibility(View.VISIBLE);
    }

    private void showMonthlyAnim() {
        final ObjectAnimator animShow = ObjectAnimator.ofFloat(lliDim, "alpha", 1, 0);
        animShow.setDuration(300);
        final ObjectAnimator anim = ObjectAnimator.ofFloat(lliDim, "alpha", 0, 1);
        anim.setDuration(300);
        anim.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                showMonthly();
                anim.removeAllListeners();
                animShow.start();
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        anim.start();
    }

    private void hideMonthly() {
        monthLayout.setVisibility(View.INVISIBLE);
    }

    /**
     * Maps the weekly point total to offered hours at thresholds 5600, 4666 and 3733. Example:
     * 5000 points passes 4666 but not 5600, so monthlyAddTime becomes 4.
     */
    private void checkLLIAddBtn() {
        int weekPoint = LLIValueDay.getLLIWeekTotalPoint(LightLevelActivity.this);
        if (weekPoint >= 5600) {
            monthlyAddTime = 6;
        } else if (weekPoint >= 4666) {
            monthlyAddTime = 4;
        } else if (weekPoint >= 3733) {
            monthlyAddTime = 2;
        } else {
            monthlyAddTime = 0;
        }

        int addTime = SharedPrefs.getContinuousUseTime(LightLevelActivity.this).continuousUseTimeMinutes;
        // Both branches make the same call, so the stored use time has no effect on the buttons.
        if (addTime != CONTINUOUS_USE_TIME_DEFAULT + (monthlyAddTime * 60)) {
            setLLIAdd(monthlyAddTime);
        } else {
            setLLIAdd(monthlyAddTime);
        }
    }

    private void setLLIAdd(int addTime) {

        // A button is clickable, and activated for its look, only up to the offered hours.
        // Example: with 4 offered, the 2 and 4 buttons are enabled and the 6 button is not.
        monthAdd2.setClickable(addTime >= 2);
        monthAdd2.setActivated(monthAdd2.isClickable());
        monthAdd4.setClickable(addTime >= 4);
        monthAdd4.setActivated(monthAdd4.isClickable());
        monthAdd6.setClickable(addTime >= 6);
        monthAdd6.setActivated(monthAdd6.isClickable());
    }

    private void showLLIAdd(final int addTime) {
        // Storing the check date first means the offer counts as shown for this week even if the
        // user backs out of the dialog.
        SharedPrefs.storeContinuousCheckDate(LightLevelActivity.this, lliAddCheckDate);
        uiDisable();
        // Only 2, 4 and 6 set a selection image; any other value keeps whatever image was shown
        // before.
        switch (addTime) {
            case 2:
                ((ImageView) findViewById(R.id.lli_add_select)).setImageResource(R.mipmap.select_2hour);
                break;
            case 4:
                ((ImageView) findViewById(R.id.lli_add_select)).setImageResource(R.mipmap.select_4hour);
                break;
            case 6:
                ((ImageView) findViewById(R.id.lli_add_select)).setImageResource(R.mipmap.select_6hour);
                break;
        }
        ((TextView) findViewById(R.id.lli_add_text)).setText(getString(R.string.lli_add));
        findViewById(R.id.lli_add_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Either button sends the write, closes the dialog and shows the ring; the default
                // button sends 0, which becomes the base 360 minutes.
                sendLLIAdd(addTime);
                hideLLIAdd();
                startLoading();
            }
        });
        findViewById(R.id.lli_default_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendLLIAdd(0);
                hideLLIAdd();
                startLoading();
            }
        });

        RelativeLayout layout = (RelativeLayout) findViewById(R.id.add_layout);
        // The overlay consumes all touches, so only its own buttons respond while it is open.
        layout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
        layout.setVisibility(View.VISIBLE);
    }

    private void hideLLIAdd() {
        uiEnable();
        findViewById(R.id.add_layout).setVisibility(View.INVISIBLE);
    }

    private void sendLLIAdd(int addTime) {

        // Converts hours to total minutes on top of the 360 base. Example: 4 becomes 360 + 240 =
        // 600. The result is capped at 0x0FFF, which is 4095.
        addTime = 360 + addTime * 60;
        if (0x0FFF < addTime) {
            addTime = 0x0FFF;
        }

        // The motor and buzzer patterns come from the stored link-loss setting, and the end time
        // from the stored terminate time; only the minutes and the 00:00 start come from this
        // call.
        NotificationCallInfo mInfoLoss = NotificationCallInfo.getInfoFromPattern(SharedPrefs.getNotificationCallPatternLinkLoss(LightLevelActivity.this));
        ContinuousUseTime mContinuousUseTime = new ContinuousUseTime();
        mContinuousUseTime.continuousUseTimeMinutes = addTime;
        mContinuousUseTime.startTimeHour = 0;
        mContinuousUseTime.startTimeMinute = 0;
        mContinuousUseTime.endTimeHour = SharedPrefs.getTerminateTimeHour(LightLevelActivity.this);
        mContinuousUseTime.endTimeMinute = SharedPrefs.getTerminateTimeMinute(LightLevelActivity.this);
        mContinuousUseTime.motorPattern = mInfoLoss.motor;
        mContinuousUseTime.buzzerPattern = mInfoLoss.buzzer;
        byte[] sendData = CmdMTSS.cpc08(mContinuousUseTime);
        // The encoded command is saved as hex in preferences before it is sent, so the stored
        // value reflects the attempted setting even if the write fails.
        SharedPrefs.storeContinuousUseTime(LightLevelActivity.this, Common.bin2hex(sendData));

        BleGattClientCentral.getInstance(LightLevelActivity.this).writeMTSS(sendData);
        // The timeout is posted after the write is requested; the command 8 callbacks in onResume
        // remove it.
        handler.postDelayed(cmdFailed, 10000);
    }

    /**
     * Rebuilds graphContain's child order, since later children draw on top. The gradient goes
     * first, then the unselected backgrounds from six days ago up to today, then the selected one,
     * then the scale images.
     */
    private void sortGraph() {
        if (graphContain.getChildCount() > 0) {
            graphContain.removeAllViews();
        }
        graphContain.addView(lightLevelBg);
        float backAlpha = 0;
        if (graphList != null) {
            // Each unselected background gets 0.06 more alpha than the one behind it. Example:
            // with weekSelected = 2, indexes 6, 5, 4, 3, 1 and 0 get 0.06, 0.12, 0.18, 0.24, 0.30
            // and 0.36, and index 2 animates to 1.
            for (int i = graphList.size() - 1; i >= 0; i--) {
                if (i != weekSelected) {
                    backAlpha = backAlpha + 0.06f;
                    graphContain.addView(graphBgList.get(i));
                    // Only a background that is fully opaque, such as the previously selected one,
                    // fades down over 300 ms; the others jump straight to their new alpha.
                    if (graphBgList.get(i).getAlpha() == 1) {
                        ObjectAnimator bgAnim = ObjectAnimator.ofFloat(graphBgList.get(i), "alpha", graphBgList.get(i).getAlpha(), backAlpha);
                        bgAnim.setDuration(300);
                        bgAnim.start();
                    } else {
                        graphBgList.get(i).setAlpha(backAlpha);
                    }
                }
            }
            graphContain.addView(graphBgList.get(weekSelected));
            ObjectAnimator bgAnim = ObjectAnimator.ofFloat(graphBgList.get(weekSelected), "alpha", graphBgList.get(weekSelected).getAlpha(), 1);
            bgAnim.setDuration(300);
            bgAnim.start();

            graphContain.addView(scalePower);
            graphContain.addView(graphScaleBright);
            graphContain.addView(graphScaleDark);
        }
    }


    @Override
    public void startLoading() {
        super.startLoading();

        // isShowLoading is only set when the ring view exists, so after onDestroy clears the ring
        // this does nothing locally.
        if (ringAnimationImageView != null) {
            isShowLoading = true;
            ringAnimationImageView.startAnimation(2);
        }
    }

    @Override
    public void stopLoading() {
        super.stopLoading();

        if (ringAnimationImageView != null) {
            ringAnimationImageView.stopAnimation();
            isShowLoading = false;
        }
        // Today's graph is not drawn by the layout threads; when it is still empty at the end of
        // loading, it is drawn here from the current date.
        if (dayGraph != null && dayGraph.getChildCount() == 0) {
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(new Date());
            dayGraph.drawGraph((Calendar) calendar.clone());
        }

    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (isShowLoading) {
            startLoading();
        }

        // Applies the month scroll reset deferred by the layout callback while the screen was in
        // the background.
        if (isSetScrollDefault) {
            if (lightLevelMonth != null) {
                lightLevelMonth.setScrollDefault();
                isSetScrollDefault = false;
            }
        }
    }

    @Override
    public void endLoading() {
        // Stops the ring without clearing isShowLoading, unlike stopLoading.
        super.endLoading();

        if (ringAnimationImageView != null) {
            ringAnimationImageView.endAnimation();
        }
    }

    @Override
    public void showDialogToStay(String message) {
        super.showDialogToStay(message);
    }

}
