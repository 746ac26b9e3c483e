/*
 * Plays a looping frame-by-frame ring animation on a transparent SurfaceView drawn above the
 * window. startAnimation picks a frame array by ring type and starts a worker thread running
 * run(), which sleeps about one frame interval, locks the canvas, draws the next frame centered
 * and posts it. All shared state is read and written under mLock, and mIsAnimating is the stop
 * flag checked before and after each sleep. stopAnimation fades alpha to zero before stopping,
 * endAnimation stops at once, and release also drops the holder, paint, listener and frame array.
 * The listener hears onFinishOnce after the first full cycle and onFinishFadeOut when the fade
 * ends.
 */
package jp.co.norvazo.cal.w770.view;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import jp.co.norvazo.cal.w770.R;
import jp.co.norvazo.cal.w770.util.Logger;

/**
 * Surface Viewを継承したリングのアニメーションを実行するクラス
 */
public class RingAnimationImageView extends SurfaceView implements SurfaceHolder.Callback, Runnable {

  // フェードアウト時間ミリ秒
  private final long FADE_OUT_DURATION_MILLIS = 1000;
  // 次のフレームまでの時間 33fps
  private final long FRAME_DURATION_MILLIS = 1000 * 30 / 1000;
  // 最小フレーム時間 5ms(200fps)
  private final long MIN_FRAME_DURATION_MILLIS = 1000 * 5 / 1000;

  /**
   * Resource ids of the frames for the current ring type; recycled before it is replaced and on
   * release.
   */
  private TypedArray mAnimationImageArray;
  /**
   * Frames drawn since the last start, reset in startAnimation; taken modulo the array length to
   * choose a frame.
   */
  private int mAnimationFrameCount;
  /**
   * Set to true only by startAnimation; the stop paths, surface loss and draw failures clear it,
   * and the worker exits at its next check.
   */
  private volatile boolean mIsAnimating = false;
  private SurfaceHolder mHolder;
  private Paint mPaint;
  private Thread mLoopThread;
  /**
   * Starts at 0, so the first elapsed time is huge, the computed wait is negative and the first
   * sleep is the 5 ms minimum.
   */
  private long mLastFrameTimeMillis = 0;

  private AnimationListener mListener;
  private final Object mLock = new Object();
  /**
   * Shared with run(), which resets it to null each iteration so a canvas from the previous frame
   * is never drawn or posted again.
   */
  Canvas canvas = null;

  /**
   * 各のリングの種別
   */
  public static class RingType {
    /**
     * Values accepted by startAnimation; any other value keeps whatever frame array was loaded
     * before.
     */
    public static final int BLUE = 1;
    public static final int WHITE = 2;
  }

  /**
   * アニメーションリスナ
   */
  public interface AnimationListener {
    /**
     * 1度の処理が終了したときに呼ばれる
     */
    public void onFinishOnce();

    /**
     * フェードアウトが終了したときに呼ばれる
     */
    public void onFinishFadeOut();
  }

  public void setAnimationListener(AnimationListener listener) {
    synchronized (mLock) {
      mListener = listener;
    }
  }

  /**
   * コンストラクタ
   *
   * @param context Context
   */
  public RingAnimationImageView(Context context) {
    super(context);

    initView();
  }

  /**
   * コンストラクタ
   *
   * @param context Context
   * @param attrs   属性情報
   */
  public RingAnimationImageView(Context context, AttributeSet attrs) {
    super(context, attrs);

    initView();
  }

  /**
   * コンストラクタ
   *
   * @param context      Context
   * @param attrs        属性情報
   * @param defStyleAttr この場合、デフォルトのスタイルリソースに使用されます（現在のテーマ内に）
   */
  public RingAnimationImageView(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);

    initView();
  }

  /**
   * 画面を初期化する
   */
  private void initView() {
    synchronized (mLock) {
      // Starts hidden; startAnimation makes it visible.
      setVisibility(View.INVISIBLE);
      // Top Z order plus a transparent pixel format let cleared pixels show the views beneath the
      // surface.
      setZOrderOnTop(true);
      getHolder().addCallback(this);
      getHolder().setFormat(PixelFormat.TRANSPARENT);
      mPaint = new Paint();
    }
  }

  @Override
  public void surfaceCreated(SurfaceHolder holder) {
    synchronized (mLock) {
      mHolder = getHolder();
    }
  }

  @Override
  public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    synchronized (mLock) {
      mHolder = getHolder();
    }
  }

  @Override
  public void surfaceDestroyed(SurfaceHolder holder) {
    synchronized (mLock) {
      // With the surface gone the loop exits at its next check instead of locking a dead canvas.
      mIsAnimating = false;
    }
  }

  @Override
  public void run() {
    Thread loopThread;
    long currentMillis;
    // Keeps this worker's own Thread, because the stop paths set mLoopThread to null and a later
    // start replaces it.
    loopThread = mLoopThread;

    while (true) {
      long waitMillis;
      synchronized (mLock) {
        if (!mIsAnimating || loopThread.isInterrupted()) {
          break;
        }

        currentMillis = System.currentTimeMillis();

        // 前回の処理からFRAME_DURATION_MILLISミリ秒経つまで待つ
        long elapsedTimeMillis = currentMillis - mLastFrameTimeMillis;
        canvas = null;
        // Example with a 30 ms frame: last frame at 1000, now 1010, elapsed 10, wait 20, so it
        // sleeps 20 ms; if elapsed is 25 or more the wait is 5 or less and the 5 ms minimum is
        // used.
        waitMillis = FRAME_DURATION_MILLIS - elapsedTimeMillis;
      }
      // Sleeping outside the lock keeps stop, end and release callers from blocking for a frame;
      // an interrupt during sleep is swallowed and the check below ends the loop.
      try {
        if (MIN_FRAME_DURATION_MILLIS < waitMillis) {
          Thread.sleep(waitMillis);
        } else {
          Thread.sleep(MIN_FRAME_DURATION_MILLIS);
        }
      } catch (Exception e) {
      }
      synchronized (mLock) {
        // The flag or interrupt may have changed during the sleep, so it is checked again before
        // drawing.
        if (mIsAnimating && !loopThread.isInterrupted()) {
          currentMillis = System.currentTimeMillis();
          // 描画更新
          try {
            if (mHolder != null) {
              // lockCanvas can return null when the surface is not ready; that frame is then
              // skipped without advancing the count.
              canvas = mHolder.lockCanvas();
            }
            if (canvas != null) {
              drawImage(canvas);
            }
          } catch (RingReleasedException e) {
            // このエラーは認識上描画された時点でResourceは破棄されていたという意味なので無視する。
            Logger.printStackTrace(e);
            // Each of these failures clears the flag, so the loop breaks at the top of the next
            // iteration.
            mIsAnimating = false;
          } catch (IllegalArgumentException e) {
            // surface生成されていない場合の回避
            Logger.printStackTrace(e);
            mIsAnimating = false;
          } catch (IllegalStateException e) {
            // Surfaceが無効な場合の回避
            Logger.printStackTrace(e);
            mIsAnimating = false;
          } finally {
            // Posts only a canvas locked in this iteration, which the reset above guarantees.
            if (canvas != null && mHolder != null) {
              try {
                mHolder.unlockCanvasAndPost(canvas);
              } catch (IllegalArgumentException e) {
                // サーフェスがハンドルされていない場合の回避
                Logger.printStackTrace(e);
              }
            }
          }
        } else {
          // 外部からのアニメーション停止要求
          return;
        }
        // Keeps the time taken after the sleep, just before drawing, so the next wait counts the
        // drawing.
        mLastFrameTimeMillis = currentMillis;
      }
    }
  }

  /**
   * アニメーションを開始する
   *
   * @param ringType リングの種別
   */
  public void startAnimation(int ringType) {
    synchronized (mLock) {
      // 多重起動しない
      if (mIsAnimating) {
        return;
      }
      mIsAnimating = true;
      // The count restarts so onFinishOnce fires after one full cycle of this run; alpha is
      // restored in case a fade left it lower.
      mAnimationFrameCount = 0;
      setVisibility(View.VISIBLE);
      setAlpha(1.0f);

      switch (ringType) {
      case RingType.BLUE:
        // The old array is recycled before a new one is obtained, since a TypedArray must be
        // recycled once done.
        recycleAnimationImageArray();
        mAnimationImageArray = getResources().obtainTypedArray(R.array.arr_blue_ring_anim);
        break;
      case RingType.WHITE:
        recycleAnimationImageArray();
        mAnimationImageArray = getResources().obtainTypedArray(R.array.arr_white_ring_anim);
        break;
      }
      // Each start uses a new Thread, as a Thread can be started only once.
      mLoopThread = new Thread(this);
      mLoopThread.start();
    }
  }

  /**
   * アニメーションを徐々に止める。
   * 「mIsAnimating」と「mLoopThread」のGC(ガーベッジコレクタ)を忘れないように
   */
  public void stopAnimation() {
    synchronized (mLock) {
      if (!mIsAnimating) {
        return;
      }

      // Fades from the current alpha to 0; the worker keeps drawing meanwhile and scales paint
      // alpha from getAlpha().
      final ObjectAnimator fadeOutAnimator = ObjectAnimator.ofFloat(this, "alpha", getAlpha(), 0);
      fadeOutAnimator.addListener(new Animator.AnimatorListener() {
        @Override
        public void onAnimationEnd(Animator animator) {
          synchronized (mLock) {
            // On fade end the state is reset under the lock, alpha restored to 1 for the next
            // start, the listener told, and the worker woken from sleep so it sees the cleared
            // flag.
            fadeOutAnimator.removeAllListeners();
            mIsAnimating = false;
            setVisibility(View.INVISIBLE);
            setAlpha(1.0f);
            if (mListener != null) {
              mListener.onFinishFadeOut();
            }
            if (mLoopThread != null) {
              try {
                mLoopThread.interrupt();
              } catch (Exception e) {
              }
              mLoopThread = null;
            }
          }
        }

        @Override
        public void onAnimationCancel(Animator animator) {
        }

        @Override
        public void onAnimationRepeat(Animator animator) {
        }

        @Override
        public void onAnimationStart(Animator animator) {
        }
      });
      fadeOutAnimator.setDuration(FADE_OUT_DURATION_MILLIS);
      fadeOutAnimator.start();
    }
  }

  /**
   * Stops immediately with no fade and no listener call; visibility and alpha are reset only when
   * a worker exists.
   */
  public void endAnimation() {
    synchronized (mLock) {
      mIsAnimating = false;

      if (mLoopThread != null) {
        // 非表示化
        setVisibility(View.INVISIBLE);
        setAlpha(1.0f);

        try {
          mLoopThread.interrupt();
        } catch (Exception e) {
        }

        mLoopThread = null;
      }
    }
  }

  /**
   * Canvasに画像を描きこむ
   *
   * @param canvas
   */
  private void drawImage(Canvas canvas) throws RingReleasedException {
    try {
      // Clears the whole surface to transparent so the previous frame does not show through.
      canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

      // With 10 frames and a count of 23, index 3 is drawn.
      int index = mAnimationFrameCount % mAnimationImageArray.length();
      int imageResourcesId = mAnimationImageArray.getResourceId(index, 0);
      // Each frame is decoded here and recycled after drawing, so only one frame bitmap is held at
      // a time.
      Bitmap bmp = BitmapFactory.decodeResource(getResources(), imageResourcesId);
      // View alpha in 0..1 becomes paint alpha in 0..255, for example 0.5 gives 127.
      mPaint.setAlpha((int) (getAlpha() * 255));
      Rect src = new Rect(0, 0, bmp.getWidth(), bmp.getHeight());
      Rect dest = new Rect(src);
      // Centers the bitmap: a 400x300 view and a 200x100 bitmap give an offset of 100,100; a
      // larger bitmap gets a negative offset and is cropped evenly.
      dest.offset((getWidth() - bmp.getWidth()) / 2, (getHeight() - bmp.getHeight()) / 2);
      canvas.drawBitmap(bmp, src, dest, mPaint);
      bmp.recycle();

      mAnimationFrameCount++;
      // Fires once per start, when the count reaches length. With 10 images that is after
      // index 9 is drawn. The count keeps rising, so later cycles do not fire it again, and post()
      // runs it on the UI thread.
      if (mAnimationImageArray.length() == mAnimationFrameCount) {
        //一度処理が終わったことの確認をしてもらうリスナ
        post(new Runnable() {
          @Override
          public void run() {
            synchronized (mLock) {
              if (mListener != null) {
                mListener.onFinishOnce();
              }
            }
          }
        });
      }
    } catch (NullPointerException e) {
      // Any null here, such as an absent frame array, paint or decoded bitmap, becomes
      // RingReleasedException, which run() logs before ending the animation.
      throw new RingReleasedException();
    }
  }

  /**
   * Resourceの破棄
   */
  public void release() {
    // Unlike endAnimation, this leaves visibility unchanged and also drops the listener, holder,
    // paint and frame array.
    synchronized (mLock) {
      mIsAnimating = false;

      if (mLoopThread != null) {
        try {
          mLoopThread.interrupt();
        } catch (Exception e) {
        }
        mLoopThread = null;
      }

      mListener = null;
      mHolder = null;
      mPaint = null;
      recycleAnimationImageArray();
      mAnimationImageArray = null;
    }
  }

  private void recycleAnimationImageArray() {
    // Does not clear the field; each caller assigns a new array or null right after.
    if (mAnimationImageArray != null) {
      mAnimationImageArray.recycle();
    }
  }

  /**
   * リングのリソースが解放されたということを示すためのクラス
   */
  private class RingReleasedException extends Exception {
  }
}
