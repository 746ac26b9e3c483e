/*
 * Draws two rotating dial images side by side, hour on the left half and minute on the right, and
 * turns vertical drags and flings on either half into rotations of that dial. Each dial's Matrix
 * holds its screen placement plus its rotation, and angleHour and angleMinute track the summed
 * rotation in degrees. A polling loop started by handlerStart compares those angles every few
 * milliseconds and tells the listener when a dial starts. Once the dial is released and its fling
 * is done, the loop snaps it to a step and reports the hour (15-degree steps) or the minute
 * (6-degree steps). handlerStart must run before any fling, since fling runnables post on handlers
 * it creates, and handlerStop ends all loops.
 */
package jp.co.norvazo.cal.w770.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Scroller;

import jp.co.norvazo.cal.w770.R;

/**
 * アラーム時間を設定するアラームの秒針ような画像がある View.
 */
public class AlarmPicker extends View {
    private Bitmap bmpHour;
    private Bitmap bmpMinute;
    private Bitmap bmpGradation;
    private Bitmap bmpCircleBack;
    private Matrix mtxHour;
    private Matrix mtxMinute;
    private Matrix mtxCircleHour;
    private Matrix mtxCircleMinute;
    private Matrix mtxGradation;
    private float angleHour;
    private float angleMinute;
    private float centerXHour;
    private float centerYHour;
    private float centerXMinute;
    private float centerYMinute;

    /**
     * Set once the first draw has scaled and placed each disc, so that setup runs only once, using
     * the view size at that time.
     */
    private boolean scaledHour, scaledMinute;
    private float density;
    private Scroller scrollerHour, scrollerMinute;
    /**
     * Last scroller Y read by each fling runnable; each tick rotates by the Y change since the
     * previous tick.
     */
    private float hourY, minuteY;
    private GestureDetector gesture;

    private Handler handlerPicker;
    private boolean handlerPickerLoop = false;
    private Handler handlerHour, handlerMinute;
    /**
     * Set while a finger that went down on that half stays on the screen; the poller reports no
     * stop while it is set.
     */
    private boolean touchHour, touchMinute;
    public boolean startHour = false, startMinute = false;

    private final Paint paint = new Paint();

    /**
     * Each disc is scaled so its height is 1.3 times the view height.
     */
    private final float DISC_SCALE = 1.3f;
    private static final int INTERVAL = 10;
    private static final int INTERVAL_PICKER = 10;
    /**
     * Gap, in unscaled bitmap pixels, between each disc's inner edge and the view's vertical
     * middle line.
     */
    private final int DISTANCE_CENTER = 12;
    private boolean loop;
    private AlarmPickerListener listener;

    public AlarmPicker(Context context) {
        super(context);
        paint.setAntiAlias(true);
        viewInit(context);
    }

    public AlarmPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setAntiAlias(true);
        viewInit(context);
    }

    public AlarmPicker(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        paint.setAntiAlias(true);
        viewInit(context);
    }

    public interface AlarmPickerListener {
        void startHour();
        void startMinute();
        void stopHour(int oh);
        void stopMinute(int om);
    }

    public void startPicker() {
        if (!loop) {
            loop = true;
        }
    }

    public void stopPicker() {
        loop = false;
    }

    public void setAlarmPickerListener(AlarmPickerListener listenser) {
        this.listener = listenser;
    }

    private void viewInit(Context c) {
        setLongClickable(true);

        this.scaledHour = false;
        this.scaledMinute = false;

        scrollerHour = new Scroller(c);
        scrollerMinute = new Scroller(c);

        density = c.getResources().getDisplayMetrics().density;

        // アラームのコンテナ画像を初期化
        bmpHour = BitmapFactory.decodeResource(getResources(),
                R.mipmap.time_hour);
        bmpMinute = BitmapFactory.decodeResource(getResources(),
                R.mipmap.time_minute);
        bmpGradation = BitmapFactory.decodeResource(getResources(),
                R.mipmap.top_bottom_gradation);
        bmpCircleBack = BitmapFactory.decodeResource(getResources(),
                R.mipmap.time_minute_circle);

        // 表示画像にトランジション、スケール、回転をかけるための Matrix を生成
        this.mtxHour = new Matrix();
        this.mtxMinute = new Matrix();
        this.mtxCircleHour = new Matrix();
        this.mtxCircleMinute = new Matrix();
        this.mtxGradation = new Matrix();

        // Pivot points start in bitmap pixels; onDraw later scales and moves them so they match
        // each disc's center on screen.
        this.centerXHour = bmpHour.getWidth() / 2.0f;
        this.centerYHour = bmpHour.getHeight() / 2.0f;

        this.centerXMinute = bmpMinute.getWidth() / 2.0f;
        this.centerYMinute = bmpMinute.getHeight() / 2.0f;

        gesture = new GestureDetector(c, new GestureDetector.OnGestureListener() {

            private boolean hourTouched;

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                return false;
            }

            @Override
            public void onShowPress(MotionEvent e) {
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2,
                                    float distanceX, float distanceY) {
                float angle;
                if (hourTouched) {
                    // The Y step becomes an angle as if moved along a circle of half the bitmap
                    // width. The hour disc uses -distanceY and the minute disc uses distanceY, so
                    // one drag turns them in opposite directions. Java's % keeps the sign, so this
                    // sum lies strictly between -360 and 360.
                    angle = (float) Math.atan2(-distanceY, bmpHour.getWidth() / 2.0f) / (float) Math.PI * 180f;
                    mtxHour.postRotate(angle, centerXHour, centerYHour);
                    angleHour = (angleHour + angle) % 360;
                } else {
                    angle = (float) Math.atan2(distanceY, bmpMinute.getWidth() / 2.0f) / (float) Math.PI * 180f;
                    mtxMinute.postRotate(angle, centerXMinute, centerYMinute);
                    angleMinute = (angleMinute + angle) % 360;
                }
                invalidate();
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2,
                                   float velocityX, float velocityY) {

                int startX = (int) e2.getX();
                int startY = (int) e2.getY();
                int velX = (int) velocityX;
                int velY = (int) velocityY;

                if (hourTouched) {
                    // The fling is simulated from the lift-off point with the view bounds as
                    // limits. Its position is polled every INTERVAL milliseconds through
                    // handlerHour, which handlerStart must already have created.
                    scrollerHour.fling(startX, startY, velX, velY, 0,
                            getWidth(), 0, getHeight());
                    hourY = startY;
                    handlerHour.post(new Runnable() {

                        @Override
                        public void run() {
                            scrollerHour.computeScrollOffset();

                            // Current minus previous Y equals the -distanceY that onScroll uses
                            // for this disc, so a fling keeps turning the disc the same way the
                            // drag did.
                            float angle = (float) Math.atan2(
                                    scrollerHour.getCurrY() - hourY,
                                    bmpHour.getWidth() / 2.0f)
                                    / (float) Math.PI * 180f;
                            mtxHour.postRotate(angle, centerXHour, centerYHour);
                            angleHour = (angleHour + angle) % 360;

                            hourY = scrollerHour.getCurrY();

                            invalidate();

                            // Reposting stops once the scroller finishes, either by running out or
                            // through forceFinished in onDown or handlerStop.
                            if (!scrollerHour.isFinished()) {
                                handlerHour.postDelayed(this, INTERVAL);
                            }
                        }
                    });
                } else {
                    scrollerMinute.fling(startX, startY, velX, velY, 0,
                            getWidth(), 0, getHeight());
                    minuteY = startY;
                    handlerMinute.post(new Runnable() {

                        @Override
                        public void run() {
                            scrollerMinute.computeScrollOffset();

                            float angle = (float) Math.atan2(
                                    -(scrollerMinute.getCurrY() - minuteY),
                                    bmpMinute.getWidth() / 2.0f)
                                    / (float) Math.PI * 180f;
                            mtxMinute.postRotate(angle, centerXMinute,
                                    centerYMinute);
                            angleMinute = (angleMinute + angle) % 360;

                            minuteY = scrollerMinute.getCurrY();

                            invalidate();

                            if (!scrollerMinute.isFinished()) {
                                handlerMinute.postDelayed(this, INTERVAL);
                            }
                        }
                    });
                }
                return false;
            }

            @Override
            public boolean onDown(MotionEvent e) {
                // A touch left of the middle targets the hour disc, and this choice holds for the
                // scroll and fling that follow. Stopping that disc's scroller ends any running
                // fling, so a tap catches a spinning disc.
                hourTouched = e.getX() < getWidth() / 2.0f;

                if (hourTouched) {
                    scrollerHour.forceFinished(true);
                } else {
                    scrollerMinute.forceFinished(true);
                }

                return false;
            }
        });
    }

    private void setHandler() {
        if (handlerPicker == null) {
            handlerPicker = new Handler();
        }
        if (handlerHour == null) {
            handlerHour = new Handler();
        }
        if (handlerMinute == null) {
            handlerMinute = new Handler();
        }
    }

    public void handlerStart() {
        setHandler();

        handlerPickerLoop = true;

        // 回転の開始・停止を監視してリスナーへ通知
        handlerPicker.post(new Runnable() {

            // Angles seen on the previous tick. Both start at 0, so a dial already turned, for
            // instance by setHourToAngle, is reported as started on the first tick.
            public float oldAngleHour, oldAngleMinute;

            @Override
            public void run() {
                // hour
                if ((oldAngleHour == angleHour) && startHour) {
                    // While the finger stays down or a fling is running, a still disc keeps its
                    // started state.
                    if (!touchHour && scrollerHour.isFinished()) {
                        // Reached only after a tick with no change in angle; the dial is snapped
                        // to the nearest step before its value is read.
                        startHour = false;
                        adjustHour();
                        if (listener != null) {
                            listener.stopHour(getHourWithAngle());
                            invalidate();
                        }
                    }
                    Log.d("listener", "hour stopped");
                } else if ((oldAngleHour != angleHour) && !startHour) {
                    startHour = true;
                    if (listener != null) {
                        listener.startHour();
                    }
                    Log.d("listener", "hour started");
                }

                // minute
                if ((oldAngleMinute == angleMinute) && startMinute) {
                    if (!touchMinute && scrollerMinute.isFinished()) {
                        startMinute = false;
                        adjustMinute();
                        if (listener != null) {
                            listener.stopMinute(getMinuteWithAngle());
                            invalidate();
                        }
                    }
                    Log.d("listener", "minute stopped");
                } else if ((oldAngleMinute != angleMinute) && !startMinute) {
                    startMinute = true;
                    if (listener != null) {
                        listener.startMinute();
                    }
                    Log.d("listener", "minute started");
                }

                // These are saved after the checks, so the snap done by adjustHour or adjustMinute
                // above becomes the new baseline and does not count as a fresh start.
                oldAngleHour = angleHour;
                oldAngleMinute = angleMinute;

                if (handlerPickerLoop) {
                    handlerPicker.postDelayed(this, INTERVAL_PICKER);
                }
            }
        });
    }

    /**
     * Clearing the handlers lets a later handlerStart build new ones; flings need handlerStart to
     * run again before they can post.
     */
    public void handlerStop() {
        handlerPickerLoop = false;
        scrollerHour.forceFinished(true);
        scrollerMinute.forceFinished(true);
        if (handlerPicker != null) {
            handlerPicker.removeCallbacksAndMessages(null);
            handlerPicker = null;
        }
        if (handlerHour != null) {
            handlerHour.removeCallbacksAndMessages(null);
            handlerHour = null;
        }
        if (handlerMinute != null) {
            handlerMinute.removeCallbacksAndMessages(null);
            handlerMinute = null;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        /**************************************
         * 対象 :
         * 処理 : 時間ピッカー, 分ピッカー, 背景のグラデーションの拡大 縮小 回転 流動を描画します
         * 備考 : 特になし
         ***************************************/
        if (!scaledHour) {
            {
                // Worked case: a 600 by 400 view with a 520 by 520 bitmap gives scale 400 × 1.3 /
                // 520 = 1.0 and center (260, 260), then dx = 300 - 520 - 12 = -232 and dy = 200 -
                // 260 = -60, so the pivot lands at (28, 200).
                float scale = getHeight() * DISC_SCALE / bmpHour.getHeight();

                mtxHour.postScale(scale, scale);

                centerXHour *= scale;
                centerYHour *= scale;

                // 中心に移動 点
                float dx = getWidth() / 2.0f - centerXHour * 2f - DISTANCE_CENTER * scale;
                float dy = getHeight() / 2.0f - centerYHour;
                // In dx, centerXHour * 2 is the scaled bitmap width, so the disc's right edge ends
                // DISTANCE_CENTER scaled pixels left of the middle; dy centers it vertically.
                mtxHour.postTranslate(dx, dy);

                // The pivot moves with the matrix, so later rotations turn the disc about its
                // center on screen.
                centerXHour += dx;
                centerYHour += dy;

                // The ring gets the same scale and shift but no rotation, so it stays still under
                // the turning disc.
                mtxCircleHour.reset();
                mtxCircleHour.postScale(scale, scale);
                mtxCircleHour.postTranslate(dx, dy);
            }

            // 上部、下部グラデーションをキャンバス最大に拡大
            {
                float scaleHeight = (float) canvas.getHeight() / bmpGradation.getHeight();
                float scaleWidth = (float) canvas.getWidth() / bmpGradation.getWidth();

                // Uses the larger of the two ratios so the image covers the whole canvas, centered
                // along the other axis. A 300 by 100 image on a 600 by 400 canvas takes ratio 4,
                // becomes 1200 wide and shifts left by 300.
                if (scaleHeight < scaleWidth) {
                    mtxGradation.postScale(scaleWidth, scaleWidth);
                    float dy = (canvas.getHeight() - bmpGradation.getHeight() * scaleWidth) / 2.0f;
                    mtxGradation.postTranslate(0, dy);
                } else {
                    mtxGradation.postScale(scaleHeight, scaleHeight);
                    float dx = (canvas.getWidth() - bmpGradation.getWidth() * scaleHeight) / 2.0f;
                    mtxGradation.postTranslate(dx, 0);
                }
            }

            // The gradation is set up inside the hour block, so it is also computed only once.
            scaledHour = true;
        }

        if (!scaledMinute) {

            float scale = getHeight() * DISC_SCALE / bmpMinute.getHeight();

            mtxMinute.postScale(scale, scale);

            centerXMinute *= scale;
            centerYMinute *= scale;

            // 中心に移動 点
            float dx = getWidth() / 2.0f + DISTANCE_CENTER * scale;
            float dy = getHeight() / 2.0f - centerYMinute;
            // The minute disc's left edge starts DISTANCE_CENTER scaled pixels right of the
            // middle, mirroring the hour disc; with the numbers above its pivot lands at (572,
            // 200).
            mtxMinute.postTranslate(dx, dy);

            centerXMinute += dx;
            centerYMinute += dy;

            mtxCircleMinute.reset();
            mtxCircleMinute.postScale(scale, scale);
            mtxCircleMinute.postTranslate(dx, dy);

            scaledMinute = true;

        }
        // Drawing order puts a moving dial's ring behind its disc, and the gradation over both
        // discs.
        canvas.drawColor(Color.WHITE);
        if (startHour) {
            canvas.drawBitmap(bmpCircleBack, mtxCircleHour, paint);
        }
        if (startMinute) {
            canvas.drawBitmap(bmpCircleBack, mtxCircleMinute, paint);
        }
        canvas.drawBitmap(bmpHour, mtxHour, paint);
        canvas.drawBitmap(bmpMinute, mtxMinute, paint);

        canvas.drawBitmap(bmpGradation, mtxGradation, paint);
    }

    private void adjustHour() {
        float d = (angleHour % 15);
        if (d != 0) {
            // Snaps to the nearest multiple of 15 degrees, 24 steps per turn: 37 gives round(2.47)
            // = 2 and so 30, turning the disc back by 7; -37 gives -30.
            float angle = Math.round(angleHour / 15.0f) * 15.0f;
            float da = angle - angleHour;
            mtxHour.postRotate(da, centerXHour, centerYHour);
            angleHour = angle;
            invalidate();
        }
    }

    private void adjustMinute() {
        float d = (angleMinute % (360 / 60));
        if (d != 0) {
            // The same snap with 6-degree steps, 60 per turn: 44 gives round(7.33) = 7 and so 42.
            float angle = Math.round(angleMinute / (360.0f / 60.0f)) * (360.0f / 60.0f);
            float da = angle - angleMinute;
            mtxMinute.postRotate(da, centerXMinute, centerYMinute);
            angleMinute = angle;
            invalidate();
        }
    }

    private int getHourWithAngle() {
        // The minus applies to the rounded step count before the remainder, so the hour grows as
        // the angle goes negative: -45 gives 3, while 45 gives -3 and then 21.
        int hour = -Math.round(angleHour / 15) % 24;
        if (hour < 0) {
            hour += 24;
        }
        return hour;
    }

    public void setHourToAngle(int hour) {
        // Rotates relative to the current angle, by -15 degrees per hour to match
        // getHourWithAngle; from 0, hour 5 gives -75, which reads back as 5. The sum is not
        // wrapped here.
        float da = -(hour * 15);
        mtxHour.postRotate(da, centerXHour, centerYHour);
        angleHour += da;
        invalidate();
    }

    private int getMinuteWithAngle() {
        // There is no sign flip here, so the minute grows with the angle at 6 degrees each: -12
        // degrees reads as -2 and then 58.
        int min = Math.round(angleMinute / (360 / 60)) % 60;
        if (min < 0) {
            min += 60;
        }
        return min;
    }

    public void setMinuteToAngle(int minute) {
        // 360 / 60 is integer division and gives 6. The turn is added to the current angle, so it
        // yields the given minute only when starting from angle 0.
        float da = minute * (360 / 60);
        mtxMinute.postRotate(da, centerXMinute, centerYMinute);
        angleMinute += da;
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent me) {
        /**************************************
         * 対象 :
         * 処理 : view の領域に触れた際のイベントを処理します
         * 備考 : 特になし
         ***************************************/
        boolean result = false;

        switch (me.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // The same left-half test as onDown picks the disc. startHour is set here only
                // when a listener exists, and then the poller sees the dial as already started and
                // sends no second start.
                if (me.getX() < getWidth() / 2.0f) {
                    touchHour = true;

                    if (listener != null) {
                        listener.startHour();
                        startHour = true;
                        invalidate();
                    }
                } else {
                    touchMinute = true;

                    if (listener != null) {
                        listener.startMinute();
                        startMinute = true;
                        invalidate();
                    }
                }
                break;
            // ACTION_UP and ACTION_CANCEL fall through to default and clear both touch flags,
            // which lets the poller report the stop.
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                touchHour = false;
                touchMinute = false;
            default:
                break;
        }

        // super.onTouchEvent is consulted only when the gesture detector does not consume the
        // event.
        if (gesture.onTouchEvent(me) || super.onTouchEvent(me)) {
            result = true;
        }
        return result;
    }

    /**
     * Hides both rings and reports the current hour and minute without snapping to a step.
     */
    public void clearCircle() {
        startHour = false;
        startMinute = false;
        invalidate();

        if (listener != null) {
            listener.stopHour(getHourWithAngle());
            listener.stopMinute(getMinuteWithAngle());
        }
    }

    /**
     * The bitmaps are recycled and cleared, so the view must not be drawn again after this call.
     */
    public void delData() {
        bmpHour.recycle();
        bmpHour = null;

        bmpMinute.recycle();
        bmpMinute = null;

        bmpCircleBack.recycle();
        bmpCircleBack = null;

        bmpGradation.recycle();
        bmpGradation = null;
    }
}
