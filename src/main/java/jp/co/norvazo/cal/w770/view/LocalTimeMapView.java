/*
 * Draws a world map that wraps horizontally, with a daylight background shifted by the current UTC
 * hour, city labels filtered by zoom level, a pin for the selected city and a pulsing
 * current-location marker. initView builds one large composite bitmap on a worker thread, then
 * posts back to set mFinishCreateImage and replay any startDraw call that arrived early. startDraw
 * runs a centering animation and a 24 fps invalidate loop, and onDraw paints two side-by-side
 * copies of the map so scrolling past the right edge stays continuous. Offsets are kept in
 * unscaled base-map units and multiplied by mScale when drawing. Drags, pinches and short taps
 * update that shared state, gated by mLastDrawEvent.
 */
package jp.co.norvazo.cal.w770.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.RelativeLayout;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.TimeZone;

import jp.co.norvazo.cal.w770.R;
import jp.co.norvazo.cal.w770.model.CityDataModel;
import jp.co.norvazo.cal.w770.model.UTCTimeModel;
import jp.co.norvazo.cal.w770.util.Common;

public class LocalTimeMapView extends RelativeLayout {

    /** マップ背景イメージID（月ごと） */
    private static final int[] mMapBgImageIdList = new int[] {
            R.drawable.map_bg_01,
            R.drawable.map_bg_02,
            R.drawable.map_bg_03_09,
            R.drawable.map_bg_04_08,
            R.drawable.map_bg_05,
            R.drawable.map_bg_06,
            R.drawable.map_bg_07,
            R.drawable.map_bg_04_08,
            R.drawable.map_bg_03_09,
            R.drawable.map_bg_10,
            R.drawable.map_bg_11,
            R.drawable.map_bg_12
    };

    private ArrayList<CityDataModel> mCityDataList;
    private UTCTimeModel mFirstUTCTimeModel; // startDrawが実行された順番で描画可能タイミングが変わるため、先に保存しておく。

    /**
     * Holds the decoded overlay only while it is being painted onto mMapImage, then it is recycled
     * and set back to null.
     */
    private Bitmap originalMapBgImage;
    private Bitmap originalMapImage;

    /**
     * Set to true only on the main thread after the composite bitmap and icons are ready; onDraw
     * and startDraw do nothing until then.
     */
    private boolean mFinishCreateImage = false;
    private Handler mFinishCreateImageHandler;
    private Handler mDrawHandler;

    private Thread mCreateImageThread;

    /**
     * Size of the map at mScale 1.0, derived from the view height; every other coordinate in the
     * class is measured against it.
     */
    private static Point mBaseMapImageSize = null;
    private int mHorizontalMapImageRepeatCount;
    private static Bitmap mMapImage;
    private Bitmap mPinImage = null;
    private Bitmap mLocationPointImage = null;
    private Bitmap mLocationRippleImage = null;
    /**
     * Pixel size of the composite bitmap that the background and map overlay are painted into.
     */
    private final Point MAP_IMAGE_SIZE = new Point(7345, 3021);

    /**
     * Fraction of the map height, from the top, where latitude 0 is placed by
     * pointOnScaledMapImageFromLatLng.
     */
    private final double MAP_IMAGE_NORTHERN_RATE = 0.6077457666397095;

    PaintFlagsDrawFilter mAntiAliasDrawFilter = new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    /**
     * onDraw enables bitmap filtering only when mScale is above this value.
     */
    private float mMinAntiAliasScale;

    private long mLastTouchDownTimeMillis = 0;

    /**
     * Milliseconds; a touch released sooner than this after ACTION_DOWN counts as a tap and
     * triggers city selection.
     */
    private final int CITY_TOUCH_TIME_LIMIT = 150;
    /**
     * Converted with Common.dpToPx before comparing with the distance from the tap to a city.
     */
    private final int CITY_TOUCHABLE_RADIUS_DP = 20;

    // 定数
    private final float BASE_SCALE = 15.407022f;
    /**
     * Ascending zoom levels: the first entry is the smallest allowed mScale, the last the largest,
     * and the index of the first entry not below mScale is the highest city level shown. Example:
     * mScale 0.1 is below 0.0779 and 0.0935 but not above 0.1122, so levels 1 to 3 are drawn.
     */
    private final float[] SCALE_LIST_FOR_CITY_VISIBILITY = {
            0.064905465f,
            0.07788657f,
            0.093463875f,
            0.11215665f,
            0.13458799f,
            0.16150558f,
            0.1938067f,
            0.23256803f,
            0.27908164f,
            0.33489794f,
            0.40187752f,
            0.4822531f,
            0.5787036f,
            0.6944444f,
            0.8333333f,
            1.0f,
    };
    /**
     * Raised by 0.2 per centering-animation frame and used by drawPin through 1 - cos(rate·π/2),
     * so the pin grows slowly at first.
     */
    private float mPinSizeRate = 0.f; //0.0から1.0
    private LatLng mLocationLatLng = null;
    /**
     * Advanced on every drawLocation call and wrapped back below 1, making the ripple repeat.
     */
    private float mLocationRippleSizeRate = 0.f; //0.0から1.0

    /**
     * Holds one DrawEvent constant; onTouchEvent reads it to ignore touches during the centering
     * animation and to restart a drag after a pinch.
     */
    private int mLastDrawEvent = 0;
    /**
     * Starts as true, so the redraw loop in startDraw does not invalidate until stopDraw(false) is
     * called.
     */
    private boolean mStopDraw = true;
    private CityDataModel mSelectedCityData;

    private float mScale = SCALE_LIST_FOR_CITY_VISIBILITY[0];

    private float mScaleWhenMultiTouchBegin = mScale;
    private Point mScalingCenterPointOnBaseMapImage = new Point(0, 0);
    private Point mScalingCenterPointOnView = new Point(0, 0);
    /**
     * Top-left of the visible area in base-map units (mScale 1.0); recomputed in each onDraw from
     * mLastOffsetOnBaseMapImage and mTouchMovingDistanceOnView.
     */
    private Point mOffsetOnBaseMapImage = new Point(0, 0);
    /**
     * Offset at the start of the current drag, pinch or animation step; the moving distance is
     * added to it.
     */
    private Point mLastOffsetOnBaseMapImage = new Point(0, 0);
    private Point mTouchDownPointOnView = new Point(0, 0);
    /**
     * View-pixel distance from the touch-down point to the current finger, positive when the
     * finger moves left or up, so the map follows the finger.
     */
    private Point mTouchMovingDistanceOnView = new Point(0, 0);

    private Handler mCenteringAnimationHandler;
    private LatLng mCenterLatLng;

    private final int FPS = 24;

    private ScaleGestureDetector mGestureDetector;
    /**
     * Pinch zoom that keeps the base-map point under the pinch focus fixed on screen while mScale
     * changes.
     */
    private ScaleGestureDetector.SimpleOnScaleGestureListener mSimpleListener = new ScaleGestureDetector.SimpleOnScaleGestureListener() {
        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {

            mLastDrawEvent = DrawEvent.SCALE_BEGIN;
            mScaleWhenMultiTouchBegin = mScale;
            mScalingCenterPointOnView = new Point((int) detector.getFocusX(), (int) detector.getFocusY());
            // Current offset converted to view pixels at the current scale.
            Point offset = new Point(scaleCoordinate(mOffsetOnBaseMapImage.x, mScale), scaleCoordinate(mOffsetOnBaseMapImage.y, mScale));
            // Focus point converted back to base-map units. Example: mScale 0.5, offset (1000, 0),
            // focus (200, 100): scaled offset (500, 0), so the base point is (700·2, 100·2) =
            // (1400, 200).
            mScalingCenterPointOnBaseMapImage = new Point(scaleCoordinate(offset.x + mScalingCenterPointOnView.x, 1 / mScale), scaleCoordinate(offset.y + mScalingCenterPointOnView.y, 1 / mScale));
            // Later focus movement is measured from here, so moving the fingers while pinching
            // also pans the map.
            mTouchDownPointOnView = new Point(mScalingCenterPointOnView);
            return super.onScaleBegin(detector);
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
            mLastDrawEvent = DrawEvent.SCALE_END;
            super.onScaleEnd(detector);
        }

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            mLastDrawEvent = DrawEvent.SCALE;
            // getScaleFactor stays relative to the pinch start because onScale returns false, so
            // multiplying the scale at pinch start gives the total zoom.
            mScale = mScaleWhenMultiTouchBegin * detector.getScaleFactor();
            float maxScale = SCALE_LIST_FOR_CITY_VISIBILITY[SCALE_LIST_FOR_CITY_VISIBILITY.length - 1];
            float minScale = SCALE_LIST_FOR_CITY_VISIBILITY[0];
            if (mScale < minScale) {
                mScale = minScale;
            } else if (maxScale < mScale) {
                mScale = maxScale;
            }
            Point scalingCenterPointOnBaseMapImageWithMapZoomRate = new Point(scaleCoordinate(mScalingCenterPointOnBaseMapImage.x, mScale), scaleCoordinate(mScalingCenterPointOnBaseMapImage.y, mScale));
            // Offset that puts the saved base point back under the focus. Continuing the example
            // with new mScale 1.0: (1400 - 200, 200 - 100) = (1200, 100).
            mLastOffsetOnBaseMapImage = new Point(scaleCoordinate(scalingCenterPointOnBaseMapImageWithMapZoomRate.x - mScalingCenterPointOnView.x, 1 / mScale), scaleCoordinate(scalingCenterPointOnBaseMapImageWithMapZoomRate.y - mScalingCenterPointOnView.y, 1 / mScale));

            mTouchMovingDistanceOnView = new Point(mTouchDownPointOnView.x - (int) detector.getFocusX(), mTouchDownPointOnView.y - (int) detector.getFocusY());
            // Returning false tells ScaleGestureDetector not to reset its baseline, which the
            // calculation of mScale above depends on.
            return false;
        }
    };
    /**
     * Multiplies and truncates toward zero, so results lose any fraction; for example
     * scaleCoordinate(-5, 0.5f) gives -2.
     */
    private int scaleCoordinate(int direction, float scale) {
        return (int) (direction * scale);
    }

    /**
     * setSelectedCityWithPointOnView calls the listener without a null check, so set it before the
     * first tap that lands on a city.
     */
    public void setMapListener(MapListener mMapListener) {
        this.mMapListener = mMapListener;
    }

    private MapListener mMapListener;

    public interface MapListener {
        /**
         * Called from a short tap within the touch radius of a city that passes the current zoom
         * filter.
         */
        void onSelectCity(CityDataModel city);
    }

    /**
     * Values stored in mLastDrawEvent to record the last gesture or animation step.
     */
    private class DrawEvent{
        public static final int TOUCH_DOWN = 1;
        public static final int TOUCH_MOVE = 2;
        public static final int TOUCH_UP = 3;
        public static final int TOUCH_CANCEL = 4;
        public static final int SCALE_BEGIN = 5;
        public static final int SCALE_END = 6;
        public static final int SCALE = 7;
        public static final int ANIMATE = 8;
        public static final int ANIMATE_END = 9;
    }

    public LocalTimeMapView(Context context) {
        super(context);
    }

    public LocalTimeMapView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LocalTimeMapView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Must run before startDraw can draw anything; the bitmap work runs on a new thread and its
     * result is posted to a Handler created here, on the calling thread's looper.
     */
    public void initView(Context context) {
        mFinishCreateImageHandler = new Handler();
        mGestureDetector = new ScaleGestureDetector(getContext(), mSimpleListener);
        mCreateImageThread = new Thread(new Runnable() {
            @Override
            public void run() {
                Resources r = getContext().getResources();
                try {
                    // ARGB_4444 uses two bytes per pixel, half the memory of ARGB_8888, for this
                    // very large bitmap.
                    mMapImage = Bitmap.createBitmap(MAP_IMAGE_SIZE.x, MAP_IMAGE_SIZE.y, Bitmap.Config.ARGB_4444);
                    Canvas mapCanvas = new Canvas(mMapImage);
                    mapCanvas.setDrawFilter(mAntiAliasDrawFilter);
                    Point black = new Point(0, 0);

                    Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
                    // Fraction of the UTC day that has passed; for example 06:30 gives (6 + 0.5) /
                    // 24 ≈ 0.271.
                    float rateOfDay = (calendar.get(Calendar.HOUR_OF_DAY) + (calendar.get(Calendar.MINUTE) / 60.0f)) / 24.0f;

                    Rect background = null;
                    // Shifts the background left by that fraction of the width; the second copy
                    // starts one width further right so together they cover the whole bitmap.
                    // Example: width 7345 and rate 0.25 give x = -1836 and 5509.
                    black.offset(-(int) (mMapImage.getWidth() * rateOfDay), 0);
                    Point black2 = new Point(black.x + mMapImage.getWidth(), 0);

                    // The month uses the default time zone, while the hour above uses UTC.
                    Bitmap bm1 = BitmapFactory.decodeResource(r, mMapBgImageIdList[Calendar.getInstance().get(Calendar.MONTH)]);
                    background = new Rect(0, 0, bm1.getWidth(), bm1.getHeight());
                    Rect dst = new Rect(0, 0, mMapImage.getWidth(), mMapImage.getHeight());
                    dst.offset(black.x, black.y);
                    mapCanvas.drawBitmap(bm1, background, dst, null);
                    background = new Rect(0, 0, bm1.getWidth(), bm1.getHeight());
                    dst = new Rect(0, 0, mMapImage.getWidth(), mMapImage.getHeight());
                    dst.offset(black2.x, black2.y);
                    mapCanvas.drawBitmap(bm1, background, dst, null);
                    bm1.recycle();
                    System.gc();

                    originalMapImage = BitmapFactory.decodeResource(r, R.drawable.map);
                    // The overlay is drawn unscaled at the origin over the shifted background.
                    mapCanvas.drawBitmap(originalMapImage, 0, 0, null);
                    originalMapImage.recycle();
                    originalMapImage = null;
                    System.gc();
                } catch (Exception e) {
                    onFinishInflate();
                    return;
                }

                // 画像のロード
                try {
                    mPinImage = BitmapFactory.decodeResource(r, R.mipmap.pin);
                    mLocationPointImage = BitmapFactory.decodeResource(r, R.mipmap.local_time_utc_location_icon);
                    mLocationRippleImage = BitmapFactory.decodeResource(r, R.mipmap.local_time_utc_gradation_cycle);

                    // ビューの高さ×BASE_SCALEにMapBitmapの縦横比を合わせた横幅
                    final float MAP_IMAGE_SQUARE_RATE = (float) (mMapImage.getWidth()) * getHeight()  * BASE_SCALE / mMapImage.getHeight();
                    // Base height is the view height times BASE_SCALE and the width keeps the
                    // bitmap's aspect ratio; a height of 1000 gives about 37459 × 15407. It uses
                    // whatever getHeight() returns when this worker thread reaches this line.
                    mBaseMapImageSize = new Point((int) MAP_IMAGE_SQUARE_RATE , (int) (getHeight() * BASE_SCALE));
                    // With a base width of about 37459 this is 7345 / 37459 × 2.5 ≈ 0.49, so
                    // filtering starts a little below half zoom.
                    mMinAntiAliasScale = (mMapImage.getWidth() / (float) mBaseMapImageSize.x) * 2.5f;
                } catch (Exception e) {
                    return;
                }
                // 横方向のmapImageリピート回数
                mHorizontalMapImageRepeatCount = 2;


                // Runs on the thread that called initView, so the flag and the replayed startDraw
                // never race the UI thread.
                mFinishCreateImageHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mFinishCreateImage = true;

                        if (mFirstUTCTimeModel != null) {
                            startDraw(mFirstUTCTimeModel);
                        }
                    }
                });
            }
        });
        mCreateImageThread.start();
    }

    /**
     * The model is saved first so that, if the bitmap is not ready yet, the worker thread's
     * completion can call this again with it.
     */
    public void startDraw(UTCTimeModel utcTimeModel) {
        mFirstUTCTimeModel = utcTimeModel;
        if (!mFinishCreateImage) {
            return;
        }
        centeringAnimation(utcTimeModel);

        // The loop re-posts itself every 1000 / 24 = 41 ms (integer division) until mDrawHandler
        // becomes null.
        mDrawHandler = new Handler();
        mDrawHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (mDrawHandler != null) {
                    if (!mStopDraw) {
                        invalidate();
                    }
                    mDrawHandler.postDelayed(this, 1000 / FPS);
                }
            }
        }, 0);
    }
    public void setCityDataList(ArrayList<CityDataModel> cityDataList) {
        mCityDataList = cityDataList;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (!mFinishCreateImage) {
            return;
        }

        // Filtering applies only when zoomed in past mMinAntiAliasScale.
        if (mMinAntiAliasScale < mScale) {
            canvas.setDrawFilter(mAntiAliasDrawFilter);
        }


        // mOffsetOnbaseMapImageこのタイミングで算出
        calculateOffsetOnBaseMapImage();

        // MapImage 描画
        for (int index = 0; index < mHorizontalMapImageRepeatCount; index++) {
            // All map copies are drawn before any overlay, so cities, pins and the location marker
            // stay on top of both copies.
            drawMap(canvas, index);
        }
        for (int index = 0; index < mHorizontalMapImageRepeatCount; index++) {
            // Cities 描画
            drawCities(canvas, index);

            // Pin 描画
            drawPin(canvas, index);

            // Location 描画
            drawLocation(canvas, index);
        }
    }

    /**
     * Adds the drag or animation step, converted from view pixels to base units, to the saved
     * offset. X wraps by one map width so scrolling never ends. Y is clamped so the top and bottom
     * edges never leave the view; for example, base height 15407, mScale 0.1 and view height 1000
     * give a maximum of (1540 - 1000) × 10 = 5400.
     */
    private void calculateOffsetOnBaseMapImage() {
        Point mapSizeWithScaleRate = new Point(scaleCoordinate(mBaseMapImageSize.x, mScale), scaleCoordinate(mBaseMapImageSize.y, mScale));
        mOffsetOnBaseMapImage = new Point(
                mLastOffsetOnBaseMapImage.x + scaleCoordinate(mTouchMovingDistanceOnView.x, (1 / mScale)),
                mLastOffsetOnBaseMapImage.y + scaleCoordinate(mTouchMovingDistanceOnView.y, (1 / mScale)));

        // 横スクロールが一周した
        if (mOffsetOnBaseMapImage.x < 0) {
            mOffsetOnBaseMapImage.x += mBaseMapImageSize.x;
        } else if (mBaseMapImageSize.x < mOffsetOnBaseMapImage.x) {
            mOffsetOnBaseMapImage.x -= mBaseMapImageSize.x;
        }

        // 縦スクロールが上限を超えた
        if (mOffsetOnBaseMapImage.y < 0) {
            mOffsetOnBaseMapImage.y = 0;
        } else if (scaleCoordinate((mapSizeWithScaleRate.y - getHeight()), (1 / mScale)) < mOffsetOnBaseMapImage.y) {
            mOffsetOnBaseMapImage.y = scaleCoordinate((mapSizeWithScaleRate.y - getHeight()), (1 / mScale));
        }
    }

    private void drawMap(Canvas canvas, int drawImageNum) {
        // MapImage 描画
        Rect srcSize = new Rect(0, 0, mMapImage.getWidth(), mMapImage.getHeight());
        Point mapSizeWithScaleRate = new Point(scaleCoordinate(mBaseMapImageSize.x, mScale), scaleCoordinate(mBaseMapImageSize.y, mScale));
        Rect dstSize = new Rect(0, 0, mapSizeWithScaleRate.x, mapSizeWithScaleRate.y);
        // Each copy is placed one scaled map width to the right of the previous one.
        dstSize.offset((mapSizeWithScaleRate.x) * drawImageNum, 0);
        dstSize.offset(-scaleCoordinate(mOffsetOnBaseMapImage.x, mScale), -scaleCoordinate(mOffsetOnBaseMapImage.y, mScale));
        canvas.drawBitmap(mMapImage, srcSize, dstSize, null);
    }

    /**
     * Centers the location icon on the point, then draws a ripple that grows while fading.
     */
    private void drawLocation(Canvas canvas, int drawImageNum) {
        // Location 描画
        if (mLocationLatLng == null) {
            mLocationRippleSizeRate = 0.f;
            return;
        }

        Point locationPoint = pointOnScaledMapImageFromLatLng(mLocationLatLng.latitude, mLocationLatLng.longitude, mScale, drawImageNum);
        locationPoint = new Point(locationPoint.x - scaleCoordinate(mOffsetOnBaseMapImage.x, mScale), locationPoint.y - scaleCoordinate(mOffsetOnBaseMapImage.y, mScale));

        Rect src, dst;
        {
            // 現在地アイコンの描画
            src = new Rect(0, 0, mLocationPointImage.getWidth(), mLocationPointImage.getHeight());
            dst = new Rect(0, 0, scaleCoordinate(mLocationPointImage.getWidth(), 1), scaleCoordinate(mLocationPointImage.getHeight(), 1));
            dst.offset(locationPoint.x, locationPoint.y);
            // Moves the rectangle back by half its size so the image is centered on the point.
            dst.offset(scaleCoordinate(dst.width(), -0.5f), scaleCoordinate(dst.height(), -0.5f));
            canvas.drawBitmap(mLocationPointImage, src, dst, null);
        }

        {
            // 波紋部分の描画
            mLocationRippleSizeRate+=0.02f;
            // Keeps the rate in [0, 1), so once it reaches 1 the ripple starts again from nothing.
            mLocationRippleSizeRate = (mLocationRippleSizeRate * 50) % 50 / 50.f;
            // cos falls from 1 to 0 while sin rises from 0 to 1, so the ripple fades out as it
            // grows.
            float alphaRate = (float) Math.cos(mLocationRippleSizeRate * Math.PI / 2);
            float scaleRate = (float) Math.sin(mLocationRippleSizeRate * Math.PI / 2);

            Paint transparentPaint = new Paint();
            transparentPaint.setAlpha((int) (alphaRate * 255));

            src = new Rect(0, 0, mLocationRippleImage.getWidth(), mLocationRippleImage.getHeight());
            dst = new Rect(0, 0, scaleCoordinate(mLocationRippleImage.getWidth(), scaleRate), scaleCoordinate(mLocationRippleImage.getHeight(), scaleRate));
            dst.offset(locationPoint.x, locationPoint.y);
            dst.offset(scaleCoordinate(dst.width(), -0.5f), scaleCoordinate(dst.height(), -0.5f));
            canvas.drawBitmap(mLocationRippleImage, src, dst, transparentPaint);
        }
    }

    private void drawPin(Canvas canvas, int drawImageNum) {
        // Pin 描画
        if(mSelectedCityData == null) {
            mPinSizeRate = 0.f;
            return;
        }

        Rect src, dst;
        Paint colorPaint = new Paint();
        {
            src = new Rect(0, 0, mPinImage.getWidth(), mPinImage.getHeight());
            // Example: rate 0.2 gives 1 - cos(0.314) ≈ 0.049 of full height, and rate 1 gives full
            // height.
            float pinSize = 1 - (float) Math.cos(mPinSizeRate * Math.PI / 2);
            dst = new Rect(0, 0, scaleCoordinate(mPinImage.getWidth(), 1), scaleCoordinate(mPinImage.getHeight(), pinSize));

            Point pinPoint = pointOnScaledMapImageFromLatLng(mSelectedCityData.getLatitude() , mSelectedCityData.getLongitude(), mScale, drawImageNum);
            pinPoint = new Point(pinPoint.x - scaleCoordinate(mOffsetOnBaseMapImage.x, mScale), pinPoint.y - scaleCoordinate(mOffsetOnBaseMapImage.y, mScale));

            canvas.drawPoint(pinPoint.x, pinPoint.y, colorPaint);
            dst.offset(pinPoint.x, pinPoint.y);
            // Shifts the image so the city point lands about 23.5% from its left edge and 95.3%
            // from its top.
            dst.offset(scaleCoordinate(dst.width(), -0.235294117f), scaleCoordinate(dst.height(), -0.953271028f));

            canvas.drawBitmap(mPinImage, src, dst, null);
        }
    }

    /**
     * Level-0 cities are never labelled, the selected city is always labelled, and other cities
     * only when their level is at or below the level allowed at mScale.
     */
    private void drawCities(Canvas canvas, int drawImageNum) {
        // Cities 描画
        if (mCityDataList == null) {
            return;
        }

        Paint cityPaint; // cityDataを描画させるPaint
        float conversionY = 40;
        {
            cityPaint = new Paint();
            cityPaint.setAntiAlias(true);
            cityPaint.setTextSize(30);
            cityPaint.setColor(Color.argb(255, 0, 0, 0));
            cityPaint.setStrokeWidth(10);
        }
        int drawCityLevel = 1;
        // Same threshold search as in setSelectedCityWithPointOnView; if mScale is above every
        // entry, the level stays 1.
        for (int scaleIndex = 1; scaleIndex < SCALE_LIST_FOR_CITY_VISIBILITY.length; scaleIndex++) { // lv. 順(1,2,3,...)にtrueになるはずなので、単純にcityLevel以下がtrueの物を描画すれば問題ない。
            if (mScale <= SCALE_LIST_FOR_CITY_VISIBILITY[scaleIndex]) {
                drawCityLevel = scaleIndex;
                break;
            }
        }
        int drawableLoadIndex = canvas.getMaximumBitmapWidth();
        for (CityDataModel cityData : mCityDataList) {
            int level = cityData.getCityLevel();
            if (level == 0) {
                // levelが0はPinのみ描画
                continue;
            } else if (mSelectedCityData != null && mSelectedCityData.getCityId() == cityData.getCityId()) {
                // 選択された都市はlevelを無視して描画
            } else if (drawCityLevel < level){
                continue;
            } else {
                // 表示level以下の都市だけ描画
            }

            Point location;

            {
                location = pointOnScaledMapImageFromLatLng(cityData.getLatitude(), cityData.getLongitude(), mScale, drawImageNum);
                location = new Point(location.x - scaleCoordinate(mOffsetOnBaseMapImage.x, mScale), location.y - scaleCoordinate(mOffsetOnBaseMapImage.y, mScale));

                if (drawableLoadIndex < location.x) {
                    continue;
                }
                canvas.drawPoint(location.x, location.y, cityPaint);
            }

            {
                float length = cityPaint.measureText(cityData.getCityName());
                // Label is centered horizontally, 40 px below the city point.
                canvas.drawText(cityData.getCityName(), location.x - (length / 2), location.y + conversionY, cityPaint);
            }
        }
    }

    /**
     * Keeps the city selected (flag false), so the pin is drawn and the zoom eases toward that
     * city's level.
     */
    public void centeringAnimation(CityDataModel city) {
        mSelectedCityData = city;
        centeringAnimation(city.getLatitude(), mSelectedCityData.getLongitude(), false);
    }

    public void unsetSelectedCityData() {
        mSelectedCityData = null;
    }

    public void centeringAnimation(UTCTimeModel utcTimeModel) {
        double lat = 0;

        // 時差 * 180 / 720 で 経度を求める。
        double lon = (utcTimeModel.getIsPlus() ? 1.0f : -1.0f) * ((utcTimeModel.getHours() * 60.0f) + utcTimeModel.getMinutes()) * 180.0f / 720.0f;

        centeringAnimation(lat, lon, true);
    }

    /**
     * Every 41 ms moves the view 20% of the remaining distance toward the target, grows the pin
     * and eases the zoom, until the step stops changing, then snaps exactly onto the target.
     */
    public void centeringAnimation(double lat, double lon, boolean unsetCityDataFlag) {
        if (unsetCityDataFlag) {
            mSelectedCityData = null;
        }

        mCenterLatLng = new LatLng(lat, lon);
        mCenteringAnimationHandler = new Handler();
        mPinSizeRate = 0.f;
        mLastDrawEvent = DrawEvent.ANIMATE;
        mCenteringAnimationHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Using the current offset as the base makes calculateOffsetOnBaseMapImage apply
                // just this frame's step.
                mLastOffsetOnBaseMapImage = mOffsetOnBaseMapImage;
                Point lastOffsetMapImage = mTouchMovingDistanceOnView;
                float cityLevelExpansionScale = SCALE_LIST_FOR_CITY_VISIBILITY[0];
                if (mSelectedCityData != null && mSelectedCityData.getCityLevel() != 0) {
                    // Target zoom is the list entry just before the city's level; level 3 gives
                    // 0.0935, which lets that level pass the drawing filter.
                    cityLevelExpansionScale = SCALE_LIST_FOR_CITY_VISIBILITY[mSelectedCityData.getCityLevel() - 1];
                    if (mScale < cityLevelExpansionScale) {
                        mScale += (cityLevelExpansionScale - mScale) * 0.2f;
                    }
                }

                // Computed at scale 1.0, so the target stays in base-map units.
                Point centerPoint = pointOnScaledMapImageFromLatLng(mCenterLatLng.latitude, mCenterLatLng.longitude, 1.f, 0);
                if (scaleCoordinate(centerPoint.x, mScale) < getWidth() && scaleCoordinate(mBaseMapImageSize.x, mScale) - getWidth() < scaleCoordinate(mOffsetOnBaseMapImage.x, mScale)) {
                    // 右端をまたいでたら次のマップ画像側の位置を使う。
                    centerPoint = pointOnScaledMapImageFromLatLng(mCenterLatLng.latitude, mCenterLatLng.longitude, 1.f, 1);
                }

                // Offset that puts the target in the middle of the view.
                Point destinationOffsetOnBaseMapImage = new Point(centerPoint.x - scaleCoordinate(getWidth(), (0.5f / mScale)), centerPoint.y - scaleCoordinate(getHeight(), (0.5f / mScale)));

                // フレーム毎の変化率20%で固定
                Point frameDistance = new Point(destinationOffsetOnBaseMapImage.x - mOffsetOnBaseMapImage.x, destinationOffsetOnBaseMapImage.y - mOffsetOnBaseMapImage.y);
                // 20% of the remaining base distance converted to view pixels; for example 1000
                // base units at mScale 0.5 becomes 100 px, which onDraw turns back into 200 base
                // units of movement.
                mTouchMovingDistanceOnView = new Point(scaleCoordinate(frameDistance.x, mScale * 0.2f), scaleCoordinate(frameDistance.y, mScale * 0.2f));

                if (mSelectedCityData != null) {
                    if (mPinSizeRate < 1.f) {
                        mPinSizeRate = mPinSizeRate + 0.2f;
                    }
                }

                // 位置が減衰により小数点以下短くなるが、位置が合っていれば中心に到達したとする
                boolean xArrival = lastOffsetMapImage.x == mTouchMovingDistanceOnView.x ? true : false;
                boolean yArrival = lastOffsetMapImage.y == mTouchMovingDistanceOnView.y ? true : false;
                boolean arrivedPinSize = mSelectedCityData == null || (1.f <= mPinSizeRate) ? true : false;
                if ((xArrival && yArrival && arrivedPinSize) || mCenteringAnimationHandler == null) {
                    mOffsetOnBaseMapImage = new Point(centerPoint.x - scaleCoordinate(getWidth(), (0.5f / mScale)), centerPoint.y - scaleCoordinate(getHeight(), (0.5f / mScale)));
                    if (mSelectedCityData != null) {
                        if (mScale < cityLevelExpansionScale) {
                            mScale = cityLevelExpansionScale;
                        }
                    }
                    if (mSelectedCityData != null) {
                        mPinSizeRate = 1.f;
                    }
                    mCenteringAnimationHandler = null;
                    invalidate();
                    // Set after the snap; onTouchEvent then ignores every action except
                    // ACTION_DOWN until a new touch begins.
                    mLastDrawEvent = DrawEvent.ANIMATE_END;
                    return;
                }
                mCenteringAnimationHandler.postDelayed(this, 1000 / FPS);
            }
        }, 0);
    }

    // 現在地表示
    public void showLocation(float latitude, float longitude) {
        // The marker appears on the next redraw, with no animation start needed.
        mLocationLatLng = new LatLng(latitude, longitude);
    }

    // 現在地非表示
    public void hideLocation() {
        mLocationLatLng = null;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        // Touches are swallowed while the centering animation runs.
        if (mLastDrawEvent == DrawEvent.ANIMATE) {
            return true;
        }
        if (mLastDrawEvent == DrawEvent.ANIMATE_END && (event.getAction() != MotionEvent.ACTION_DOWN)) {
            return true;
        }
        // Pinches go to the gesture detector, except right after an animation ends.
        if (1 < event.getPointerCount()) {
            if (mLastDrawEvent != DrawEvent.ANIMATE_END) {
                mGestureDetector.onTouchEvent(event);
                return true;
            }
        }
        int touchAction = event.getAction();
        // The first move after a pinch restarts the drag from the current finger position, so the
        // map does not jump.
        if (event.getAction() == MotionEvent.ACTION_MOVE && mLastDrawEvent == DrawEvent.SCALE_END) {
            // 拡大縮小後の移動はタッチ開始として扱う
            touchAction = MotionEvent.ACTION_DOWN;
        }
        switch (touchAction) {
            case MotionEvent.ACTION_DOWN: // for single touch
                // When a pinch is converted into ACTION_DOWN the tap timer is not reset, so ending
                // that drag does not count as a tap.
                if (mLastDrawEvent != DrawEvent.SCALE_END) {
                    mLastTouchDownTimeMillis = System.currentTimeMillis();
                }
                mLastDrawEvent = DrawEvent.TOUCH_DOWN;
                mTouchDownPointOnView = new Point((int) event.getX(), (int) event.getY());
                mTouchMovingDistanceOnView = new Point(0, 0);
                // Copies the offset so the drag is measured from where the map was at touch-down.
                mLastOffsetOnBaseMapImage = new Point(mOffsetOnBaseMapImage);
                break;
            case MotionEvent.ACTION_MOVE: // for single touch
                mLastDrawEvent = DrawEvent.TOUCH_MOVE;
                mTouchMovingDistanceOnView = new Point(mTouchDownPointOnView.x - (int) (event.getX()), mTouchDownPointOnView.y - (int) (event.getY()));
                break;
            case MotionEvent.ACTION_UP: // for single touch
                mLastDrawEvent = DrawEvent.TOUCH_UP;
                long nowTimeMillis = System.currentTimeMillis();
                // Only short touches select a city, using the touch-down point rather than the
                // release point.
                if (nowTimeMillis - mLastTouchDownTimeMillis < CITY_TOUCH_TIME_LIMIT) {
                    setSelectedCityWithPointOnView(mTouchDownPointOnView);
                }

                break;
            case MotionEvent.ACTION_CANCEL: // for single touch
                mLastDrawEvent = DrawEvent.TOUCH_CANCEL;
                break;
            default:
                break;
        }
        return true;
    }

    /**
     * Compares in scaled-map pixels, checks both map copies, and reports the first city in list
     * order within the touch radius. Unlike drawCities, level-0 cities pass this filter.
     */
    private void setSelectedCityWithPointOnView(Point pointOnView) {
        Point pointOnBaseMapImage = new Point(
                scaleCoordinate(mOffsetOnBaseMapImage.x, mScale) + pointOnView.x,
                scaleCoordinate(mOffsetOnBaseMapImage.y, mScale) + pointOnView.y);

        int drawCityLevel = 1;
        for (int scaleIndex = 1; scaleIndex < SCALE_LIST_FOR_CITY_VISIBILITY.length; scaleIndex++) { // lv. 順(1,2,3,...)にtrueになるはずなので、単純にcityLevel以下がtrueの物を描画すれば問題ない。
            if (mScale <= SCALE_LIST_FOR_CITY_VISIBILITY[scaleIndex]) {
                drawCityLevel = scaleIndex;
                break;
            }
        }

        for (CityDataModel city : mCityDataList) {
            if (drawCityLevel < city.getCityLevel()) {
                continue;
            }

            for (int index = 0; index < mHorizontalMapImageRepeatCount; index++) {
                Point cityLocation = pointOnScaledMapImageFromLatLng(city.getLatitude(), city.getLongitude(), mScale, index);
                int distance = (int) Math.sqrt(Math.pow(cityLocation.x - pointOnBaseMapImage.x, 2) + Math.pow(cityLocation.y - (pointOnBaseMapImage.y), 2));
                if (distance < Common.dpToPx(CITY_TOUCHABLE_RADIUS_DP, getContext())) {
                    mMapListener.onSelectCity(city);
                    return;
                }
            }
        }
    }

    public void stopDraw(boolean stopFlag) {
        // true pauses invalidation; the redraw loop itself keeps running.
        mStopDraw = stopFlag;
    }

    /**
     * Longitude maps linearly: -180° gives x 0, +180° gives one full width, and each copy adds
     * 360°. Because latRadius is width / 2π, y moves width / 360 pixels per degree of latitude,
     * the same as x, measured up from the equator line at MAP_IMAGE_NORTHERN_RATE.
     */
    private Point pointOnScaledMapImageFromLatLng(double latitude, double longitude, float scaleRate, int drawImageNum) {
        double latRadius = mBaseMapImageSize.x / Math.PI / 2.0f;
        int x = (int) (mBaseMapImageSize.x / 360.0f * (longitude + 180 + (360 * drawImageNum)) * scaleRate);
        int y = (int) ((-latRadius * latitude / 180 * Math.PI + (mBaseMapImageSize.y * MAP_IMAGE_NORTHERN_RATE)) * scaleRate);

        return new Point(x, y);
    }

    /**
     * Recycles the bitmaps, clears the city list it was given (the caller's own list, since it is
     * stored by reference), and sets mDrawHandler to null, so the redraw loop stops at its next
     * tick.
     */
    public void release() {
        if (mCreateImageThread != null) {
            mCreateImageThread = null;
        }
        if (mFinishCreateImageHandler != null) {
            mFinishCreateImageHandler = null;
        }
        if (mMapImage != null) {
            mMapImage.recycle();
            mMapImage = null;
        }
        if (mPinImage != null) {
            mPinImage.recycle();
            mPinImage = null;
        }
        if (mLocationPointImage != null) {
            mLocationPointImage.recycle();
            mLocationPointImage = null;
        }
        if (mLocationRippleImage != null) {
            mLocationRippleImage.recycle();
            mLocationRippleImage = null;
        }
        if (mCityDataList != null) {
            mCityDataList.clear();
            mCityDataList = null;
        }
        if (mDrawHandler != null) {
            mDrawHandler = null;
        }
        if (mGestureDetector != null) {
            mGestureDetector = null;
        }
        if (mSimpleListener != null) {
            mSimpleListener = null;
        }
        if (mFirstUTCTimeModel != null) {
            mFirstUTCTimeModel = null;
        }
        originalMapBgImage = null;
        originalMapImage = null;
        System.gc();
    }
}
