/*
 * Scrollable, pinch-zoomable map view that draws a map bitmap over a background bitmap with one
 * shared Matrix and wraps around horizontally. initView builds both bitmaps as a strip twice the
 * source width with the source's halves repeated at each end. It then sends one-finger drags and
 * flings to a GestureDetector and two-finger pinches to a ScaleGestureDetector. Drags, and each
 * step of a Scroller-driven fling posted on a Handler, go through moveMap, which wraps X by one
 * source width and clamps Y to the view; pinches go through scaleMap, which resizes in fixed steps
 * between fit-to-height and full size. mapWidth and mapHeight hold the displayed size and must
 * stay in step with the matrix scale, and setSize must be called once the view has a height.
 */
package jp.co.norvazo.cal.w770.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.Scroller;

import jp.co.norvazo.cal.w770.R;

/**
 * 位置情報画面用の地図表示
 */
public class MapImage extends View {
    /** タイマーで連続スクロールする間隔 */
    private static final int INTERVAL = 10;

    /** マップ画像 */
    private Bitmap bmpMap;
    /** ベース画像 */
    private Bitmap bmpBase;
    /** マップ拡大縮小、移動移動用のマトリックス */
    private Matrix matrix;
    /** 描画用のペイン */
    private final Paint paint = new Paint();
    /** スクロールを補助するオブジェクト */
    private Scroller scroller;
    /** スレッド処理をする汎用ハンドラ */
    private Handler handler;
    /** ジェスチャーを識別するオブジェクト */
    private GestureDetector gesture;
    /** スケールジェスチャーを識別するオブジェクト */
    private ScaleGestureDetector scaleGesture;
    /** マップの幅 */
    private float mapWidth;
    /** マップの高さ */
    private float mapHeight;
    /** 表示イベント用のリスナー */
    private MapImageListener listener;

    /**
     * @param listener 地図操作イベントのリスナー
     */
    public void setMapImageListener(MapImageListener listener) {
        // Null removes the listener; moveMap and scaleMap check for null before each callback.
        this.listener = listener;
    }

    /**
     * Each of the four constructors does the same paint setup and then initView, so a change to
     * initialisation must be made in all of them.
     */
    public MapImage(Context context) {
        super(context);

        // Instance用の初期化
        paint.setAntiAlias(true);
        paint.setColor(Color.argb(255, 0, 0, 0));  // Alpha0の時は写真が透過するので黒にしておく
        initView();
    }

    public MapImage(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Instance用の初期化
        paint.setAntiAlias(true);
        paint.setColor(Color.argb(255, 0, 0, 0));  // Alpha0の時は写真が透過するので黒にしておく
        initView();
    }

    public MapImage(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // Instance用の初期化
        paint.setAntiAlias(true);
        paint.setColor(Color.argb(255, 0, 0, 0));  // Alpha0の時は写真が透過するので黒にしておく
        initView();
    }

    public MapImage(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);

        // Instance用の初期化
        paint.setAntiAlias(true);
        paint.setColor(Color.argb(255, 0, 0, 0));  // Alpha0の時は写真が透過するので黒にしておく
        initView();
    }

    /**
     * 地図表示に必要な初期化処理
     */
    private void initView() {
        // マップ・ベース画像読み込み
        Resources res = getResources();
        Bitmap mapSource = BitmapFactory.decodeResource(res, R.drawable.map);
        Bitmap baseSource = BitmapFactory.decodeResource(res, R.drawable.map_bg_01);

        // 2個作ってずらして描画し、左右ループ用を作成
        Bitmap b;
        Rect src;
        Rect dst;
        Canvas c;
        // 先頭側の切り出し開始位置（マップ画像の幅の半分。ベース画像にも使う）
        int mapHalfWidth = mapSource.getWidth() / 2;

        // マップ画像作成
        {
            b = mapSource;
            // The strip is twice the source width: the source's right half at x 0, the whole
            // source from x w, and its left half from x w plus the width. With a 400 px source
            // that is right half 0–200, whole 200–600 and left half 600–800, so any
            // one-source-wide window across the strip shows continuous map, which lets moveMap
            // jump a whole source width without a visible seam.
            bmpMap = Bitmap.createBitmap(b.getWidth() * 2, b.getHeight(), Bitmap.Config.ARGB_4444);
            int w = mapHalfWidth;
            c = new Canvas(bmpMap);
            // 先頭側
            src = new Rect(w, 0, b.getWidth(), b.getHeight());
            dst = new Rect(0, 0, w, b.getHeight());
            c.drawBitmap(b, src, dst, paint);
            // 中央
            c.drawBitmap(b, w, 0, paint);
            // 終端側
            src = new Rect(0, 0, w, b.getHeight());
            dst = new Rect(w + b.getWidth(), 0, w + b.getWidth() + w, b.getHeight());
            c.drawBitmap(b, src, dst, paint);
        }

        // ベース画像作成
        {
            b = baseSource;
            bmpBase = Bitmap.createBitmap(b.getWidth() * 2, b.getHeight(), Bitmap.Config.ARGB_4444);
            int w = b.getWidth() / 2;
            c = new Canvas(bmpBase);
            // 先頭側
            src = new Rect(mapHalfWidth, 0, b.getWidth(), b.getHeight());
            dst = new Rect(0, 0, w, b.getHeight());
            c.drawBitmap(b, src, dst, paint);
            // 中央
            c.drawBitmap(b, w, 0, paint);
            // 終端側
            src = new Rect(0, 0, w, b.getHeight());
            dst = new Rect(w + b.getWidth(), 0, w + b.getWidth() + w, b.getHeight());
            c.drawBitmap(b, src, dst, paint);
        }

        // イベントリスナのインスタンスを生成
        matrix = new Matrix();
        scroller = new Scroller(getContext());
        // A Handler made with no arguments uses the looper of the thread that constructs the view;
        // fling steps run there.
        handler = new Handler();
        // These start as the strip's pixel size, the size at scale 1; setSize and scaleMap
        // multiply them whenever the matrix scale changes.
        mapWidth = (float) bmpMap.getWidth();
        mapHeight = (float) bmpMap.getHeight();

        // イベント処理定義
        gesture = new GestureDetector(getContext(), new GestureDetector.OnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // Returning true here lets onTouchEvent report ACTION_DOWN as consumed, so the
                // later moves of the gesture reach onScroll and onFling.
                return true;
            }

            @Override
            public void onShowPress(MotionEvent e) {
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                return false;
            }

            /**
             * フリックした時の処理
             * 速度に応じてスクロールさせる
             *
             * @param e1        フリック開始地点のイベント情報
             * @param e2        フリック終了地点（画面タッチを話した位置）のイベント情報
             * @param velocityX X軸の移動スピード 画面を右から左にフリックンすると値は負になる
             * @param velocityY Y軸の移動スピード 画面を上から下にフリックすると値は正になる
             * @return 処理の終了値 (true:何も動作しないイベントを終了する false:他の動作もさせる)
             */
            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                int fx = (int) e2.getX();
                int fy = (int) e2.getY();
                // The fling starts at the release point; its bounds of one view size either side
                // only limit how far the Scroller's position can run, since only changes in that
                // position are used.
                scroller.fling(fx, fy, (int)velocityX, (int)velocityY, -getWidth(), getWidth(), -getHeight(), getHeight());
                // Updates the current position before the runnable records it as its first
                // starting point.
                scroller.computeScrollOffset();

                // スレッド呼び出し
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        float previousX = scroller.getCurrX();
                        float previousY = scroller.getCurrY();
                        scroller.computeScrollOffset();

                        // スクロールする移動量の計算
                        float offsetX = scroller.getCurrX() - previousX;
                        float offsetY = scroller.getCurrY() - previousY;

                        // 移動実行
                        moveMap(offsetX, offsetY);
                        invalidate();

                        // スクロール移動完了してなければスレッドを呼び出す
                        if (!scroller.isFinished()) {
                            handler.postDelayed(this, INTERVAL);
                        }
                    }
                });
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {
            }

            /**
             * ジェスチャの処理
             * タッチした指の移動量で画像を移動させる
             *
             * @param e1        フリック開始地点のイベント情報
             * @param e2        フリック終了地点（画面タッチを話した位置）のイベント情報
             * @param distanceX X軸の移動量
             * @param distanceY Y軸の移動量
             * @return 処理の終了値 (true:何も動作しないイベントを終了する false:他の動作もさせる)
             */
            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                // マップの移動
                moveMap(-distanceX, -distanceY);
                // The distances are old position minus new, hence the negation above, so the map
                // follows the finger.
                invalidate();
                return false;
            }
        });

        /** pinch操作関連の設定 */
        scaleGesture = new ScaleGestureDetector(getContext(), new ScaleGestureDetector.OnScaleGestureListener() {
            /**
             * スケールが開始されたのを知らせる
             * @param detector 入力操作
             * @return 処理を継続させるか どのみち返り値を使われない
             */
            @Override
            public boolean onScaleBegin(ScaleGestureDetector detector) {
                return true;
            }

            /**
             * スケールが変化するのを知らせる
             * @param detector 入力操作
             * @return スケールが変化したことを知らせる どのみち返り値を使われない
             */
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // Only the direction of the factor is used: below 1 steps out and above 1 steps in
                // by one fixed step, so zoom speed depends on how many scale events arrive, not on
                // how far the fingers move; exactly 1 does nothing.
                float scale = detector.getScaleFactor();
                if (scale < 1.0f) {
                    // zoom out
                    scaleMap(false, detector.getFocusX(), detector.getFocusY());
                    invalidate();
                } else if (scale > 1.0f) {
                    // zoom in
                    scaleMap(true, detector.getFocusX(), detector.getFocusY());
                    invalidate();
                }

                // Returning false makes the detector keep measuring the factor from the last
                // accepted event, here the gesture start, so each event keeps stepping while the
                // fingers stay closer or farther than they began.
                return false;
            }

            /**
             * スケールが終了したのを知らせる
             * @param detector 入力操作
             */
            @Override
            public void onScaleEnd(ScaleGestureDetector detector) {
            }
        });
    }

    /**
     * 地図のサイズを決定する
     */
    public void setSize() {
        float scale;
        int width = getWidth();
        int height = getHeight();
        // Scale that fits the strip's height to the view: a 1000 px tall strip in a 600 px view
        // gives 0.6.
        scale = (float) height / bmpMap.getHeight();

        // The matrix is reset, but mapWidth and mapHeight are multiplied in place, so this expects
        // them to still hold the scale-1 size set in initView.
        matrix.reset();
        matrix.postScale(scale, scale);
        mapWidth *= scale;
        mapHeight *= scale;
        // Shifting left by half the displayed strip, one source width, puts the centre of the
        // source image at the view's left edge, inside moveMap's wrap range.
        moveMap(-(mapWidth / 2), 0);
    }

    /**
     * 地図のスケールを取得する
     * @return 地図の縮尺
     */
    public float getMapScale() {
        float[] values = new float[9];
        matrix.getValues(values);
        // The matrix only ever gets uniform scales here, so the Y scale equals the X scale.
        return values[Matrix.MSCALE_Y];
    }

    /**
     * 指定された値分だけ画面を移動させる
     * 地図の左右の切れ目がきた場合の処理もこの部分に集約
     *
     * @param x 水平方向の移動量
     * @param y 垂直方向の移動量
     */
    private void moveMap(float x, float y) {
        float[] values = new float[9];
        matrix.getValues(values);

        float offsetX = 0f;
        // The X translation is kept in [-(mapWidth/2), 0], where half of mapWidth is one source
        // width on screen. Going past 0 jumps back one width: with mapWidth 1000, translation -10
        // and x +30 give offset -470 and translation -480. Going past the left limit jumps forward
        // one width: translation -490 and x -30 give offset 470 and translation -20.
        if (values[Matrix.MTRANS_X] + x > 0) {
            // 先頭側切れ目チェック
            offsetX = (x - (mapWidth / 2));
        } else if (values[Matrix.MTRANS_X] + x < -(mapWidth / 2)) {
            // 終端側切れ目チェック
            offsetX = (x + (mapWidth / 2));
        } else {
            // 普通表示のチェック
            offsetX = x;
        }

        // ここから下方向移動チェック
        int height = getHeight();
        // 窓位置
        float offsetY = 0f;
        // When the displayed map is exactly the view's height there is no room to move vertically,
        // so Y stays 0; this is the state right after setSize.
        boolean req = (mapHeight - getHeight() == 0) ? false : true;
        if (req) {
            // A move past the top snaps the top edge to 0, and a move past the bottom snaps the
            // bottom edge to the view height. With view 800, map 1000, translation -150 and y -100
            // the bottom would land at 750, so the offset is 800 - 850 = -50 and the translation
            // ends at -200.
            if (values[Matrix.MTRANS_Y] + y > 0) {
                // 上端超えチェック
                offsetY = -values[Matrix.MTRANS_Y];
            } else if (values[Matrix.MTRANS_Y] + y + mapHeight < height) {
                // 下端超えチェック
                offsetY = height - (values[Matrix.MTRANS_Y] + mapHeight);
            } else {
                // 上下端超えてなければ移動
                offsetY = y;
            }
        }

        // 移動
        matrix.postTranslate(offsetX, offsetY);

        // イベント発生
        if (listener != null) {
            // The listener gets the offsets after wrapping and clamping, so a wrap arrives as a
            // jump of about one source width.
            listener.onScroll(offsetX, offsetY);
        }
    }

    /**
     * スケールの処理
     * @param zoomIn   True：拡大 False：縮小
     * @param focusedX 操作の焦点位置X座標
     * @param focusedY 操作の焦点位置Y座標
     */
    private void scaleMap(boolean zoomIn, float focusedX, float focusedY) {
        // スケール値取得
        float[] values = new float[9];
        matrix.getValues(values);

        // 縮尺値計算
        float orgMapScale = (float) getHeight() / bmpMap.getHeight();
        // Each step is a tenth of the gap between full size and fit-to-height: a 1000 px strip in
        // a 600 px view gives orgMapScale 0.6 and a step of 40, so zooming in from 600 goes to
        // 640, a scale of about 1.067.
        float scaleDiffValue = (bmpMap.getHeight() - (bmpMap.getHeight() * orgMapScale)) / 10;  // 0.1毎に変更
        float offsetHeight = 0;
        if (zoomIn) {
            // Zoom in stops at the strip's full pixel height and zoom out at the fitted height,
            // taking a shorter last step to land exactly on the limit.
            if (mapHeight + scaleDiffValue <= bmpMap.getHeight()) {
                // 画像の原寸以下までズームイン
                offsetHeight = scaleDiffValue;
            } else {
                // 画像の原寸まで留める
                offsetHeight = bmpMap.getHeight() - mapHeight;
            }

        } else {
            if (mapHeight - scaleDiffValue >= bmpMap.getHeight() * orgMapScale) {
                // 全画面まで縮小
                offsetHeight = -scaleDiffValue;
            } else {
                // Viewの高さまで留める
                offsetHeight = (bmpMap.getHeight() * orgMapScale) - mapHeight;
            }
        }
        float scale = (mapHeight + offsetHeight) / mapHeight;
        // At a limit the step is 0 and scale is exactly 1, so nothing changes and the listener is
        // not called.
        if (scale == 1.0f) {
            return;
        }

        // Scaling about the pinch focus keeps that screen point over the same map point; mapWidth
        // and mapHeight follow the same factor so moveMap wraps and clamps with the new size.
        matrix.postScale(scale, scale, focusedX, focusedY);
        if (listener != null) {
            listener.onScale(scale, focusedX, focusedY);
        }
        mapWidth *= scale;
        mapHeight *= scale;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The base is drawn first and the map over it, both with the one matrix, so they move and
        // scale together.
        canvas.drawBitmap(bmpBase, matrix, paint);
        canvas.drawBitmap(bmpMap, matrix, paint);
    }

    /**
     * タッチ操作のイベントを処理
     *
     * @param event イベント内容
     * @return True：イベント処理完了 False：イベントの処理以上に必要な何らかの処理あり
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean ret = true;

        // 1本指はスクロール・フリック、2本指以上はピンチ操作として扱う
        ret = ((event.getPointerCount() < 2) ? gesture.onTouchEvent(event) : scaleGesture.onTouchEvent(event));

        // super.onTouchEvent is consulted only when the chosen detector returns false.
        return (ret || super.onTouchEvent(event));
    }

    /**
     * Receives the translation and scale actually applied to the matrix, after moveMap's wrapping
     * and clamping and scaleMap's limits.
     */
    public interface MapImageListener {
        /**
         * 地図をスクロールした際のイベント
         * @param x X方向スクロール分 +、-で右左
         * @param y Y方向スクロール分 +、-で下上
         */
        void onScroll(float x, float y);

        /**
         * 地図をスケールした際のイベント
         * @param scale スケール比率（1より大きいと拡大、小さいと縮小）
         * @param focucedX 焦点場X座標
         * @param focucedY 焦点位置Y座標
         */
        void onScale(float scale, float focucedX, float focucedY);
    }
}
