package jp.co.norvazo.cal.w770;

import android.app.Activity;
import android.animation.ValueAnimator;
import org.junit.Test;
import org.junit.runner.RunWith;
import java.time.Duration;
import jp.co.norvazo.cal.w770.activity.MainActivity;
import jp.co.norvazo.cal.w770.host.AppHost;
import jp.co.norvazo.cal.w770.host.AppProcessRunner;

@RunWith(AppProcessRunner.class)
public class ScratchScreensTest {
    @Test
    public void explore() throws Exception {
        org.robolectric.shadows.ShadowChoreographer.setPaused(true);
        MainActivity main = ScreensTest.startToMain();
        System.out.println("XX scale " + ValueAnimator.getDurationScale());
        ScreensTest.tap(main.findViewById(R.id.home_btn_lightlevel));
        long t0 = System.currentTimeMillis();
        Activity ll = AppHost.run(Duration.ofMillis(100));
        for (int i = 0; i < 40; i++) {
            AppHost.run(Duration.ofMillis(100));
            System.out.println("XX " + i + " wall " + (System.currentTimeMillis() - t0) + " back " + ll.findViewById(R.id.smart_navigation_back).isEnabled());
        }
    }
}
