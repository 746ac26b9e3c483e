/*
 * Image button whose picture is full size when its centre sits at a set horizontal position and
 * shrinks toward half size as it moves away. Each onDraw takes the distance between the button's
 * centre, from getX, and largePos, turns it into a scale and rebuilds the image matrix pivoted on
 * the top or bottom edge according to isMirror. The caller sets largePos and moves the button;
 * isCenter tells when its centre is within 1 px of that position.
 */
package jp.co.norvazo.cal.w770.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.widget.ImageButton;

/**
 * ホーム画面対応のメニュー表示用のボタン
 */
public class MenuBtn extends ImageButton {
    /** 最小表示時の縮小率 */
    private final float SMALL_RATIO = 0.5f;

    /** 拡大縮小の基準を上端にするか（true）、下端にするか（false） */
    private boolean isMirror = false;
    
    /** 大きく表示する位置 */
    private float largePos;

    /** 行列の初期値 */
    private float[] mtxInitValues = new float[9];
    /**
     * Set on the first draw so the image matrix values are captured only once.
     */
    private boolean valuesInitEnd = false;

    public MenuBtn(Context context) {
        super(context);
    }

    public MenuBtn(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MenuBtn(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public MenuBtn(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    /**
     * 拡大縮小の基準位置を設定
     * @param isMirror 上端基準で拡大縮小する場合はTrue、下端基準の場合はFalse
     */
    public void setIsMirror(boolean isMirror) {
        this.isMirror = isMirror;
    }

    /**
     * 大きく表示する位置を設定 (横幅半分)
     * @param pos 横幅
     */
    public void setLargePosCenter(int pos) {
        // Passing a container width puts largePos at its middle: 1080 gives 540.
        setLargePos((float) pos / 2);
    }

    /**
     * 大きく表示する位置を設定
     * @param pos 位置（座標）
     */
    public void setLargePos(float pos) {
        largePos = pos;
    }

    /**
     * 中央に表示されているかどうか
     * @return True：表示中央がこのボタンでON False：このボタンは中央にない
     */
    public boolean isCenter() {
        float buttonWidth = getWidth();
        float buttonCenterX = getX() + (buttonWidth / 2);
        // Accepts a centre within 1 px of largePos on either side, since getX is a float.
        return (Math.abs(largePos - buttonCenterX) < 1) ? true : false;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // 大きく表示動作
        float buttonWidth = getWidth();
        float buttonHeight = getHeight();
        float buttonLeft = getX();
        float buttonCenterX = buttonLeft + (buttonWidth / 2);
        // With width 200, a centre 50 px from largePos gives 0.75, and 100 px or more is clamped
        // to SMALL_RATIO 0.5.
        float scale = 1 - (Math.abs(buttonCenterX - largePos) / buttonWidth);
        if (scale < SMALL_RATIO) {
            scale = SMALL_RATIO;
        }

        Matrix mtx = super.getImageMatrix();
        // 行列値は初期値を残しておく
        if(!valuesInitEnd){
            mtx.getValues(mtxInitValues);
            valuesInitEnd = true;
        }
        // Resetting on each draw keeps the scale from building up across frames.
        mtx.reset();
        mtx.setScale(1, 1);

        if (isMirror) {
            // 上端基準で拡大縮小
            float lDiff = (buttonWidth * SMALL_RATIO) / 2;
            if (buttonCenterX - largePos > 0) {
                mtx.postScale(scale, scale, buttonWidth / 2 + lDiff, 0);
            } else if (buttonCenterX - largePos < 0) {
                mtx.postScale(scale, scale, buttonWidth / 2 - lDiff, 0);
            } else {
                mtx.postScale(scale, scale, buttonWidth / 2, 0);
            }
        } else {
            // 下端基準で拡大縮小
            float lDiff = (buttonWidth * SMALL_RATIO) / 2;
            if (buttonCenterX - largePos > 0) {
                mtx.postScale(scale, scale, buttonWidth / 2 + lDiff, buttonHeight);
            } else if (buttonCenterX - largePos < 0) {
                mtx.postScale(scale, scale, buttonWidth / 2 - lDiff, buttonHeight);
            } else {
                mtx.postScale(scale, scale, buttonWidth / 2, buttonHeight);
            }
        }

        super.setImageMatrix(mtx);
        super.onDraw(canvas);
    }

}
