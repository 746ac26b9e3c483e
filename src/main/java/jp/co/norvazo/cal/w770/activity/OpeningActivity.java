/*
 * Splash screen that plays the ring animation and, once its fade-out ends while the screen is in
 * the foreground, opens the next screen and closes itself. onResume starts the animation and
 * onPause clears the foreground flag, so a fade-out that ends in the background does nothing and
 * the next resume plays the animation again.
 */
package jp.co.norvazo.cal.w770.activity;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;

import jp.co.norvazo.cal.w770.R;
import jp.co.norvazo.cal.w770.view.RingAnimationImageView;

/**
 * OpeningView画面.
 */
public class OpeningActivity extends BaseActivity {


    /**
     * リングアニメーション
     */
    private RingAnimationImageView ringAnimationImageView;


    /**
     * onResumeを通っているか
     */
    private boolean isForeGround = false;

    /**
     * Handler
     */
    private Handler handler;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // When the launch only brings an existing task to the front, the activity finishes before
        // any layout is set, so ringAnimationImageView stays null.
        if ((getIntent().getFlags() & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) != 0) {
            // 既存のタスクが前面に戻された起動時は表示しないで終了
            finish();
            return;
        }

        setContentView(R.layout.activity_opening);

        ringAnimationImageView = findViewById(R.id.splash_ring);
        ringAnimationImageView.setAnimationListener(new RingAnimationImageView.AnimationListener() {
            @Override
            public void onFinishOnce() {
                // The view may already have been released and set to null by the fade-out step or
                // by onDestroy.
                if (ringAnimationImageView != null) {
                    ringAnimationImageView.stopAnimation();
                }
            }

            @Override
            public void onFinishFadeOut() {
                if (isForeGround) {
                    // 画面遷移
                    ringAnimationImageView.release();
                    ringAnimationImageView = null;

                    // Android 9 (API 28) and later go to OpeningInductionActivity; older versions
                    // go straight to MainActivity.
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                        nextActivityFinish(OpeningInductionActivity.class.getName());
                        OpeningActivity.this.finish();
                    } else {
                        nextActivityFinish(MainActivity.class.getName());
                        OpeningActivity.this.finish();
                    }
                }
            }
        });

    }

    @Override
    protected void onResume() {
        super.onResume();
        isForeGround = true;

        ringAnimationImageView.startAnimation(2);
    }

    @Override
    protected void onPause() {
        super.onPause();

        isForeGround = false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // The null check covers an early finish in onCreate and a view the fade-out step has
        // already released.
        if (ringAnimationImageView != null) {
            ringAnimationImageView.release();
        }
        ringAnimationImageView = null;

    }

}
