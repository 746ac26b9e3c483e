/*
 * Plays one pass of scan frames on a SurfaceView, each scaled to the view width and centered
 * vertically on black, then reports onFinished. The frame array, frame index and loop flag are
 * static, so every instance shares them. surfaceChanged loads the array and size while no loop
 * runs, startAnimation raises the flags and starts the worker, and run() draws each index about
 * every 10 ms plus decode time. After the last frame the worker clears the flags and calls the
 * listener; surfaceDestroyed clears the loop flag to end a run early.
 */
package jp.co.norvazo.cal.w770.view;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import androidx.core.content.ContextCompat;

import jp.co.norvazo.cal.w770.R;
import jp.co.norvazo.cal.w770.util.Logger;

public class ScanAnimation extends SurfaceView
    implements SurfaceHolder.Callback, Runnable {

    public interface ScanAnimationListener {
        void onFinished();
    }

    private BitmapFactory.Options option;
    private int mWidth;
    private int mHeight;
    private SurfaceHolder mHolder;
    private Thread mLooper;
    private static TypedArray mImages;
    private static int mImagesCnt;
    /**
     * Static run flag: set by startAnimation, cleared by surfaceDestroyed or at the end of run().
     */
    private static boolean loop;
    private boolean isAnimating;
    private ScanAnimationListener mListener;
    private Paint mPaint;
    private Matrix mMatrix;

    public void setListener(ScanAnimationListener listener) {
        mListener = listener;
    }

    //コンストラクタ
    public ScanAnimation(Context context) {
        super(context);
        getHolder().addCallback(this);
    }

    public ScanAnimation(Context context, AttributeSet attrs) {
        super(context, attrs);
        getHolder().addCallback(this);
    }

    public ScanAnimation(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        getHolder().addCallback(this);
    }

    public ScanAnimation(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
        super(context, attrs, defStyle, defStyleRes);
        getHolder().addCallback(this);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        mHolder = holder;
        // Created but not started; startAnimation reuses it only while it is still NEW.
        mLooper = new Thread(this);
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // Skipped while looping so a size change mid-run does not reset the frame index; this is
        // the only place the index returns to 0.
        if (!loop) {
            if (mImages != null) {
                mImages.recycle();
            }
            mImages = getResources().obtainTypedArray(R.array.arr_scan_anim);
            mImagesCnt = 0;
            mWidth = width;
            mHeight = height;
            mMatrix = new Matrix();
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        mLooper = null;
        // run() leaves at its next check with the index short of the end, so the listener is not
        // called.
        loop = false;
    }

    @Override
    public void run() {
        Canvas canvas;
        System.gc();
        while (loop) {
            if (mImagesCnt < mImages.length()) {
                canvas = mHolder.lockCanvas();
                try {
                    if (canvas != null) {
                        drawScan(canvas);
                    }
                    // Sleeps 10 ms per frame; an interrupt is logged and the loop goes on.
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    Logger.printStackTrace(e);
                } finally {
                    if (canvas != null) {
                        mHolder.unlockCanvasAndPost(canvas);
                    }
                }
                mImagesCnt++;
            } else {
                break;
            }
        }
        // Flags are cleared only here and only with a listener set; without one, loop stays true
        // and startAnimation does nothing until surfaceDestroyed clears it.
        if (null != mListener && mImagesCnt >= mImages.length()) {
            loop = false;
            isAnimating = false;
            // Runs on the worker thread, not the UI thread.
            mListener.onFinished();
        }
    }

    public void startAnimation() {
        if (!loop) {
            loop = true;
            isAnimating = true;
            // Builds a new Thread when none exists or the current one has already been started.
            if (null == mLooper || mLooper.getState() != Thread.State.NEW) {
                mLooper = new Thread(this);
            }
            mLooper.start();
        }
    }

    public boolean getAnimatingFlag() {
        return isAnimating;
    }

    private void drawScan(Canvas canvas) {

        Resources res = getResources();

        // Falls back to the first scan drawable when the entry holds no resource id.
        int id = mImages.getResourceId(mImagesCnt, R.drawable.scan_1);

        option = new BitmapFactory.Options();
        option.inJustDecodeBounds = false;
        // RGB_565 stores no alpha and uses half the memory of ARGB_8888, which suits opaque frames
        // drawn over black.
        option.inPreferredConfig = Bitmap.Config.RGB_565;
        option.inSampleSize = 1;

        Bitmap bitmap = BitmapFactory.decodeResource(res, id, option);

        //横幅を画面にフィットさせるようにスケーリング
        float scale = (float) mWidth / (float) bitmap.getWidth();

        //画像サイズを設定
        Rect src = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        // Example: a 1080x1920 view and a 540x800 bitmap give scale 2, a 1080x1600 target and a
        // downward offset of (1920-1600)*0.5 = 160.
        Rect dst = new Rect(0, 0, mWidth, (int) ((float) bitmap.getHeight() * scale));
        dst.offset(0, (int) (((float) (mHeight - (int) ((float) bitmap.getHeight() * scale))) * 0.5f));
        // Adds anti-aliasing and bitmap filtering for the scaled draw.
        canvas.setDrawFilter(new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
        //画面クリア
        canvas.drawColor(ContextCompat.getColor(getContext(), R.color.black));

        //スキャン描画
        canvas.drawBitmap(bitmap, src, dst, getPaint());
        // Recycled right after drawing, since each frame is decoded anew.
        bitmap.recycle();
    }

    //ペイントを取得する
    private Paint getPaint() {
        // Created on first use and reused for every frame.
        if (mPaint == null) {
            mPaint = new Paint();
            mPaint.setAntiAlias(true);
        }
        return mPaint;
    }

}
