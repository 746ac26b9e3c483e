/*
 * Tests the cold start: AppHost launches the app, the first screen must be the OpeningActivity
 * splash, and after running for up to 30 seconds the app must have moved on to
 * OpeningInductionActivity, finished the splash and recorded exactly two screens.
 */
package jp.co.norvazo.cal.w770;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import jp.co.norvazo.cal.w770.host.AppProcessRunner;

import java.time.Duration;

import jp.co.norvazo.cal.w770.activity.OpeningActivity;
import jp.co.norvazo.cal.w770.activity.OpeningInductionActivity;
import jp.co.norvazo.cal.w770.host.AppHost;

@RunWith(AppProcessRunner.class)
public class StartTest {

    /** J1: the launcher's splash plays and goes on to the next screen. */
    @Test
    public void launcherSplashOpensTheNextScreen() throws InterruptedException {
        Activity splash = AppHost.launch();
        assertTrue(splash instanceof OpeningActivity);

        Activity next = AppHost.runUntilNextScreen(Duration.ofSeconds(30));

        // Passing String.valueOf(next) as the message names the screen actually reached, or null,
        // when the check fails.
        assertTrue(String.valueOf(next), next instanceof OpeningInductionActivity);
        assertTrue(splash.isFinishing());
        assertEquals(2, AppHost.screens.size());
    }
}
