/*
 * Draws one day's light readings as 24 hourly star images over a line graph, then makes the stars
 * pulse. drawGraph loads an average value for each hour into dayData and calls appearStar, which
 * adds one star per hour. With animation, the stars fade in 150 ms apart, the line fades in after
 * the star of the last hour with data, and when the line finishes, every star's blink set starts.
 * Each blink set restarts itself while the light level activity is in the foreground and not
 * paused. blinkList, starHandler and isPaused are shared between these steps and guarded by one
 * lock in drawGraph, animatorPause, animatorRestart and delData.
 */
package jp.co.norvazo.cal.w770.view;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Random;
import java.util.concurrent.locks.ReentrantLock;

import jp.co.norvazo.cal.w770.R;
import jp.co.norvazo.cal.w770.WatchAppApplication;
import jp.co.norvazo.cal.w770.activity.LightLevelActivity;
import jp.co.norvazo.cal.w770.model.DailyLLI;
import jp.co.norvazo.cal.w770.model.LLIValueHour;
import jp.co.norvazo.cal.w770.util.Logger;

public class LightLevelDay extends FrameLayout {
    /**
     * Each star's half-pulse length is picked at random in the range from MIN up to but not
     * including MAX.
     */
    public static final int BLINK_INTERVAL_MAX = 700; // msec
    public static final int BLINK_INTERVAL_MIN = 500; // msec
    /**
     * Scale a star shrinks to at the middle of each pulse before growing back to 1.
     */
    public static final float BLINK_SIZE = 0.9f; // ratio

    /**
     * Counts finished star fade-ins; the line appears when this count reaches LINE_APPEAR_TIME.
     */
    private int starCount = 0;
    /**
     * Handlers that hold the delayed fade-in starts, kept so delData can drop the ones still
     * pending.
     */
    private List<Handler> starHandler = null;

    private DailyLLI dayData;
    private GraphLine graphLine;
    private float circleSize;
    /**
     * One blink AnimatorSet per star, added by setBlink and started by startBlink or
     * animatorRestart.
     */
    private List<AnimatorSet> blinkList;
    private boolean needAnim;
    private boolean isPaused;
    /**
     * Reentrant, so drawGraph can call delData, which locks again, while it already holds this
     * lock.
     */
    private ReentrantLock LightLevelDayLock = new ReentrantLock();

    /**
     * Delay in ms between the fade-in starts of consecutive hours.
     */
    private final int APPEAR_INTERVAL = 150;
    /**
     * Length in ms of each star's fade-in.
     */
    private final int APPEAR_REQUIRED = 800;
    /**
     * Index of the last hour with data; appearStar sets it before any star fades in.
     */
    private int LINE_APPEAR_TIME = 0;
    /**
     * Length in ms of the graph line's fade-in.
     */
    private final int LINE_APPEAR_REQUIRED = 2000;

    /**
     * Shared by all blink sets: any start clears it and any cancel sets it, and onAnimationEnd
     * reads it to decide whether to restart.
     */
    private boolean blinkCanceled = false;

    public LightLevelDay(Context context) {
        super(context);
        graphLine = new GraphLine(context);
        starHandler = new ArrayList<Handler>();
        isPaused = false;
    }

    public LightLevelDay(Context context, AttributeSet attrs) {
        super(context, attrs);
        graphLine = new GraphLine(context, attrs);
        starHandler = new ArrayList<Handler>();
        isPaused = false;
    }

    public LightLevelDay(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        graphLine = new GraphLine(context, attrs, defStyle);
        starHandler = new ArrayList<Handler>();
        isPaused = false;
    }

    public LightLevelDay(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
        super(context, attrs, defStyle, defStyleRes);
        graphLine = new GraphLine(context, attrs, defStyle, defStyleRes);
        starHandler = new ArrayList<Handler>();
        isPaused = false;
    }

    public boolean IsPaused(){
        return isPaused;
    }

    public void setSize(int w, int h, int graphPadding) {
        setSize(w, h);
    }

    /**
     * The layout changes are posted to the UI thread, while circleSize is updated at once on the
     * calling thread; the context must be an Activity.
     */
    public void setSize(final int w, final int h) {
        ((Activity)getContext()).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ViewGroup.LayoutParams params= getLayoutParams();
                params.width = w;
                params.height = h;
                setLayoutParams(params);
                // Padding 0 makes the line's drawing area match the area the stars are placed in.
                graphLine.setSize(w, h, 0);
            }
        });
        // For example, a width of 480 gives stars 60 px across.
        circleSize = w / 8f; // 1/8 of width
    }

    public void drawGraph(Calendar today_cal) {
        drawGraph(today_cal, true);
    }

    public void drawGraph(Calendar today_cal, boolean needAnim)
    {
        LightLevelDayLock.lock();
        // Clears the previous stars' blink sets and pending fade-in callbacks before building new
        // ones.
        delData();

        // アニメーション許可/不可
        this.needAnim = needAnim;

        starCount = 0;
        if (blinkList != null) {
            // 星の点滅が途中だったものなどを終了しておく
            for (AnimatorSet set : blinkList) {
                set.end();
            }
        }

        // Get avarage lli value by hours of the day.
        if (dayData == null) {
            // Created once and refilled by each later call.
            dayData = new DailyLLI();
        }

        // Rewinds the caller's Calendar to midnight. The loop then advances it by 24 hours, so the
        // same object is left at the next day's midnight on return.
        today_cal.set(today_cal.get(Calendar.YEAR), today_cal.get(Calendar.MONTH), today_cal.get(Calendar.DATE), 0, 0, 0);
        for (int i = 0; i < 24; i++) {
            LLIValueHour lli = LLIValueHour.getLLIValueHour(getContext(), today_cal);
            // The value for hour i is stored under index i, from 0 to 23.
            dayData.setAverageLLIHour(i, lli.LLIValue);

            // 1時間進める
            today_cal.add(Calendar.HOUR_OF_DAY, 1);
        }

        // A fresh list, because delData has cleared and dropped the old one, and setBlink appends
        // to this list only when it is not null.
        blinkList = new ArrayList<AnimatorSet>();
        appearStar();

        LightLevelDayLock.unlock();
    }

    private void appearStar() {
        //Sets a star in the appropriate place.
        float increaseX = getLayoutParams().width / 24f;
        // For example, a 480 x 400 area gives 20 px per hour and 4 px per unit of value, so values
        // map from 0 to 100 across the height.
        float increaseY = getLayoutParams().height / 100f;

        LINE_APPEAR_TIME = 0;
        for (int i = 0; i < 24; i++) {
            // 直線は、データがある最後の時間の星が出た後に表示する
            if (dayData.getAverageLLIHour(i) > -1) {
                // Hours with a value of -1 or lower count as having no data; if every hour is
                // empty, this stays 0.
                LINE_APPEAR_TIME = i;
            }
        }

        for (int i = 0; i < 24; i++) {
            // Centres each star on its point. With the 480 x 400 example and 60 px stars, hour 3
            // with value 50 gets a left margin of 60 - 30 = 30 and a top margin of 400 - 200 - 30
            // = 170.
            final float x = i * increaseX - circleSize / 2f;
            final float y = getLayoutParams().height - (dayData.getAverageLLIHour(i) * increaseY) - circleSize / 2f;
            final int power = dayData.getAverageLLIHour(i);

            final ImageView star = getCircleWithPower(dayData.getAverageLLIHour(i));
            final FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams((int)circleSize, (int)circleSize);
            lp.setMargins((int)x, (int)y, 0, 0);

            ((Activity)getContext()).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Each star is added invisible; its fade-in or the no-animation branch of
                    // setBlink makes it visible.
                    star.setAlpha(0f);
                    addView(star, lp);
                }
            });

            if (needAnim) {
                if (starHandler == null) {
                    starHandler = new ArrayList<Handler>();
                }
                try {
                    // new Handler() needs a Looper on the calling thread and throws without one;
                    // the catch logs the error, and that star gets no fade-in.
                    Handler handler = new Handler();
                    starHandler.add(handler);

                    //Show the stars in order.
                    handler.postDelayed(new Runnable() {
                        // Star i starts i * 150 ms after this loop runs; for example, hour 10
                        // starts at 1500 ms.
                        @Override
                        public void run() {
                            setBlink(star, power);
                        }
                    }, i * APPEAR_INTERVAL);
                } catch (RuntimeException re) {
                    Logger.printStackTrace(re);
                }
            } else {
                setBlink(star,power);
            }
        }
    }

    /**
     * Gives the line the same data as the stars, then removes and re-adds it at child index 0 so
     * it is drawn beneath them.
     */
    private void appearLine() {
        graphLine.setDayData(dayData);
        // 最背面に表示
        ((Activity)getContext()).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                removeView(graphLine);
                addView(graphLine, 0);
            }
        });

        ObjectAnimator alphaBlink = ObjectAnimator.ofFloat(graphLine, "alpha", 0f, 1f);
        alphaBlink.setDuration(LINE_APPEAR_REQUIRED);
        alphaBlink.addListener(new ObjectAnimator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                //Do nothing
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // Blinking begins only after the line is fully shown.
                startBlink();
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                //Do nothing
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
                //Do nothing
            }
        });
        alphaBlink.start();
    }

    private void startBlink() {
        if (blinkList != null && blinkList.size() > 0) {
            for (final AnimatorSet blink : blinkList) {
                ((Activity)getContext()).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Each start is posted to the UI thread because this can run from an
                        // animator callback or from setBlink.
                        blink.start();
                    }
                });
            }
        }
    }

    private void setBlink(final ImageView target, int power) {
        List<Animator> animList  = new ArrayList<Animator>();
        // nextInt(200) + 500 gives a value from 500 to 699 ms.
        int interval = new Random().nextInt(BLINK_INTERVAL_MAX - BLINK_INTERVAL_MIN) + BLINK_INTERVAL_MIN;
        animList.add(ObjectAnimator.ofPropertyValuesHolder(
                target,
                PropertyValuesHolder.ofFloat("scaleX", 1f, BLINK_SIZE),
                PropertyValuesHolder.ofFloat("scaleY", 1f, BLINK_SIZE)));
        animList.add(ObjectAnimator.ofPropertyValuesHolder(
                target,
                PropertyValuesHolder.ofFloat("scaleX", BLINK_SIZE, 1f),
                PropertyValuesHolder.ofFloat("scaleY", BLINK_SIZE, 1f)));
        final AnimatorSet set  = new AnimatorSet();
        set.playSequentially(animList);
        // setDuration applies to each child animator, so one pulse lasts twice the interval; for
        // example, 600 gives 1200 ms.
        set.setDuration(interval);
        set.addListener(new AnimatorSet.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {
                blinkCanceled  = false;
            }

            @Override
            public void onAnimationEnd(Animator animator) {
                if (!blinkCanceled) {
                    //Restart only while the light level screen is in the foreground.
                    Context context = getContext();
                    // Casts the context to LightLevelActivity, so this view must be hosted by that
                    // activity.
                    if (WatchAppApplication.getApp().chkForegroundActivity((LightLevelActivity)context)) {
                        if(!isPaused) {
                            try {
                                // Restarting from its own end callback repeats the pulse for as
                                // long as the conditions above hold.
                                animator.start();
                            } catch (StackOverflowError e) {
                                // If restarting overflows the stack, the set is cancelled instead,
                                // which also sets blinkCanceled.
                                animator.cancel();
                            }
                        }
                    }
                }
            }

            @Override
            public void onAnimationCancel(Animator animator) {
                // animatorPause cancels before it ends, so this flag stops the following
                // onAnimationEnd from restarting the set.
                blinkCanceled  = true;
            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }
        });

        if (blinkList != null) {
            blinkList.add(set);
        }

        if (needAnim) {
            ObjectAnimator appearAlpha = ObjectAnimator.ofFloat(target, "alpha", 0f, 1f);
            appearAlpha.setDuration(APPEAR_REQUIRED);
            appearAlpha.addListener(new ObjectAnimator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                    //Do nothing
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    // The fade-ins share one duration and start 150 ms apart, so they finish in
                    // order, and this fires once per drawGraph, when the star for LINE_APPEAR_TIME
                    // finishes.
                    if (starCount == LINE_APPEAR_TIME) {
                        appearLine();
                    }
                    starCount++;
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                    //Do nothing
                }

                @Override
                public void onAnimationRepeat(Animator animation) {
                    //Do nothing
                }
            });

            appearAlpha.start();
        } else {
            ((Activity)getContext()).runOnUiThread(new Runnable() {
                // Without animation, the star is shown at full alpha at once.
                @Override
                public void run() {
                    target.setVisibility(VISIBLE);
                    target.setAlpha(1f);

                    if (graphLine.getVisibility() != View.VISIBLE) {
                        // 星の直線を表示
                        graphLine.setDayData(dayData);
                        // The line is added behind the stars only when it is not already visible.
                        addView(graphLine, 0);
                        graphLine.setVisibility(View.VISIBLE);
                        graphLine.setAlpha(1f);
                    }
                }
            });

            // Starts every blink set in blinkList at this point, including those of earlier stars.
            startBlink();
        }
   }

    //Get the appropriate drawable resource depending on the illuminance.
    public ImageView getCircleWithPower(int power) {
        // Every star gets the same circleSize box; padding shrinks the image inside it.
        ImageView view = new ImageView(getContext());
        if (power >= 0) {
            // A negative value gets no image, so an hour with no data shows nothing but padding.
            view.setImageResource(R.mipmap.lightpart100);
        }
        // Brighter hours get larger stars: a value of 100 gives 0 px padding per side, 50 gives 23
        // px, and 0 gives 46 px.
        int padding = (int) ((100 - power) * 0.46f);
        view.setPadding(padding, padding, padding, padding);
        return view;
    }

    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);

        // Showing this view also shows and redraws the line.
        if (visibility == View.VISIBLE) {
            graphLine.setVisibility(visibility);
            graphLine.invalidate();
        }
    }

    public void animatorRestart(){
        LightLevelDayLock.lock();
        // Acts only on a change of state, so calling it twice in a row does nothing the second
        // time.
        if (isPaused) {
            isPaused = false;
            if (blinkList != null) {
                try {
                    for (AnimatorSet set: blinkList) {
                        // Starts only the sets that are not already running.
                        if (!set.isRunning()) {
                            set.start();
                        }
                    }
                } catch (Exception e){
                    Logger.d("#1207 blinkList is destroyed");
                }
            }
        }
        LightLevelDayLock.unlock();
    }

    public void animatorPause(){
        LightLevelDayLock.lock();
        if (!isPaused) {
            // Set before cancelling, so any end callback that runs during the loop sees the paused
            // state.
            isPaused = true;
            if (blinkList != null) {
                try {
                    for (final AnimatorSet set : blinkList) {
                        // cancel fires onAnimationCancel, which sets blinkCanceled, so the
                        // onAnimationEnd that follows does not restart the set.
                        set.cancel();
                        set.end();
                    }
                } catch (Exception e){
                    Logger.d("#1207 blinkList is destroyed");
                }
            }
        }
        LightLevelDayLock.unlock();
    }

    public void delData(){
        LightLevelDayLock.lock();
        if (blinkList != null) {
            for (AnimatorSet set: blinkList) {
                set.end();
                // Listeners are removed after end, so no callback can restart the set later.
                set.removeAllListeners();
            }
            blinkList.clear();
            blinkList = null;
        }

        if (starHandler != null) {
            if (starHandler.size() > 0) {
                for (Handler handler : starHandler) {
                    // Drops fade-in starts still waiting, so stars from an earlier call do not
                    // appear later.
                    handler.removeCallbacksAndMessages(null);
                }
            }
            starHandler.clear();
            // appearStar creates a new list the next time animation is requested.
            starHandler = null;
        }
        LightLevelDayLock.unlock();
    }

    /**
     * Draws the day's line segments between the hourly star centres; it is added behind the stars
     * at child index 0.
     */
    private class GraphLine extends View {
        private Paint paint;

        private int graphPadding = 0;
        private DailyLLI day = new DailyLLI();

        public GraphLine(Context context) {
            super(context);
        }

        public GraphLine(Context context, AttributeSet attributeSet) {
            super(context, attributeSet);
        }

        public GraphLine(Context context, AttributeSet attributeSet, int defaultStyle) {
            super(context, attributeSet, defaultStyle);
        }

        public GraphLine(Context context, AttributeSet attributeSet, int defaultStyle, int defaultStyleRes) {
            super(context, attributeSet, defaultStyle, defaultStyleRes);
        }

        /**
         * グラフの表示範囲枠を設定します
         * @param w 幅
         * @param h 縦
         * @param graphPadding CHART PADDING
         */
        public void setSize(int w, int h, int graphPadding) {
            // The view is enlarged by graphPadding in both directions, and onDraw insets its
            // points by half that amount.
            this.graphPadding = graphPadding;
            // graphPadding の大きさだけ広くする
            setLayoutParams(new ViewGroup.LayoutParams(w + this.graphPadding, h + this.graphPadding));
            setSize(w + this.graphPadding, h + this.graphPadding);
        }

        public void setSize(int w, int h) {
            setLayoutParams(new ViewGroup.LayoutParams(w, h));
        }

        public void setDayData(DailyLLI day) {
            this.day = day;
            invalidate();
        }

        private Paint getPaint() {
            if (paint == null) {
                paint = new Paint();
                paint.setAntiAlias(true);
                paint.setColor(Color.argb(255, 236, 235, 218));
                paint.setStrokeWidth(2.2f);
            }
            return paint;
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);

            // For example, a 480 x 400 canvas with no padding gives 20 px per hour and 4 px per
            // unit of value.
            float increaseX = (canvas.getWidth() - graphPadding) / 24f;
            float increaseY = (canvas.getHeight() - graphPadding) / 100f;

            // This starting point is never drawn from, because beforeLlI is -1 for hour 0.
            float startX = 0f + graphPadding / 2;
            float startY = 0f + graphPadding / 2;

            int beforeLlI = -1;

            for (int i = 0; i < 24; i++) {
                float endX = i * increaseX + graphPadding / 2;
                // With the 480 x 400 example and no padding, hour 5 with value 60 ends at (100,
                // 160), which is the centre of that hour's star.
                float endY = canvas.getHeight() - (day.getAverageLLIHour(i) * increaseY) - graphPadding / 8;

                int llival = day.getAverageLLIHour(i);
                // A segment is drawn only when both the previous hour and this hour have data, so
                // hours with no data leave gaps in the line.
                if (beforeLlI > -1 && llival > -1 && day.getAverageLLIHour(i) >= 0) {
                    // Skips zero-length segments.
                    if (startX != endX) {
                        canvas.drawLine(startX, startY, endX, endY, getPaint());
                    }
                }

                beforeLlI = llival;

                startX = endX;
                startY = endY;
            }
        }
    }
}
