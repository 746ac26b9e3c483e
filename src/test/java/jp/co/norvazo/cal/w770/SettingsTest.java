/*
 * Robolectric tests for the Settings and Help screens, run under AppProcessRunner and reached from
 * the main screen through ScreensTest helpers. The tests check state through SharedPrefs against
 * the one application object: some prefs are stored before the main screen starts so the screens
 * read them, and others are read back after a click to see what a switch wrote. The switch test
 * reopens Settings after going back, so it relies on prefs outliving the activity. The Help test
 * checks each link's intent in turn.
 */
package jp.co.norvazo.cal.w770;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import jp.co.norvazo.cal.w770.activity.MainActivity;
import jp.co.norvazo.cal.w770.activity.SettingPairingActivity;
import jp.co.norvazo.cal.w770.host.AppProcessRunner;
import jp.co.norvazo.cal.w770.util.SharedPrefs;

@RunWith(AppProcessRunner.class)
public class SettingsTest {

    /**
     * The application whose SharedPrefs the tests seed and read, and whose shadow records started
     * intents.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /** J28: the time-sync and find-phone switches are stored and shown again when Settings opens again. */
    @Test
    public void settingSwitchesAreStoredAndShownAgain() throws InterruptedException {
        MainActivity main = ScreensTest.startToMain();
        Activity setting = ScreensTest.openFromCarousel(main, 2, R.id.home_btn_setting);
        // Both switches start activated, so with untouched prefs both features count as on.
        assertTrue(setting.findViewById(R.id.setting_synchronize_btn).isActivated());
        assertTrue(setting.findViewById(R.id.setting_search_btn).isActivated());

        setting.findViewById(R.id.setting_synchronize_btn).performClick();
        // Only the time-sync pref changes; the find-phone pref still reads true, so each switch
        // writes just its own key.
        assertFalse(SharedPrefs.getTimeSynchronization(app));
        assertTrue(SharedPrefs.getSmartPhoneSearch(app));
        setting.findViewById(R.id.setting_search_btn).performClick();
        assertFalse(SharedPrefs.getSmartPhoneSearch(app));
        ScreensTest.goBack(setting);
        // Going back from Settings is expected to land on the same MainActivity instance.
        assertEquals(main, ScreensTest.back());

        // Settings is reopened from carousel page 0 instead of 2, so its switches must come from
        // the stored prefs, not from the earlier activity.
        setting = ScreensTest.openFromCarousel(main, 0, R.id.home_btn_setting);
        assertFalse(setting.findViewById(R.id.setting_synchronize_btn).isActivated());
        assertFalse(setting.findViewById(R.id.setting_search_btn).isActivated());
        setting.findViewById(R.id.setting_search_btn).performClick();
        // A second click turns the stored value back on, so the switch toggles rather than only
        // clearing.
        assertTrue(SharedPrefs.getSmartPhoneSearch(app));
    }

    /** J29: pairing info shows the three pairing names from prefs, the connected one in black. */
    @Test
    public void pairingInfoShowsTheNamesWithTheConnectedOneMarked() throws InterruptedException {
        SharedPrefs.storePairingDevice1(app, "Phone A");
        SharedPrefs.storePairingDevice2(app, "Phone B");
        SharedPrefs.storePairingDevice3(app, "Phone C");
        // Position 2 marks the second name as connected: below, only pairing_device2 is black
        // while devices 1 and 3 are not.
        SharedPrefs.storeConnectedPosition(app, 2);
        MainActivity main = ScreensTest.startToMain();
        Activity setting = ScreensTest.openFromCarousel(main, 2, R.id.home_btn_setting);
        Activity pairing = ScreensTest.clickOpens(setting.findViewById(R.id.setting_pairing));
        assertTrue(pairing instanceof SettingPairingActivity);

        int black = ContextCompat.getColor(app, R.color.text_black);
        TextView[] devices = {pairing.findViewById(R.id.pairing_device1), pairing.findViewById(R.id.pairing_device2),
                pairing.findViewById(R.id.pairing_device3)};
        assertEquals("Phone A", devices[0].getText().toString());
        assertEquals("Phone B", devices[1].getText().toString());
        assertEquals("Phone C", devices[2].getText().toString());
        assertNotEquals(black, devices[0].getCurrentTextColor());
        assertEquals(black, devices[1].getCurrentTextColor());
        assertNotEquals(black, devices[2].getCurrentTextColor());
    }

    /** J31: Help shows the app's and the watch's versions; each link starts ACTION_VIEW on its URL. */
    @Test
    public void helpShowsVersionsAndOpensItsLinks() throws Exception {
        SharedPrefs.storeBticVersion(app, "v_1.05");
        MainActivity main = ScreensTest.startToMain();
        Activity help = ScreensTest.openFromCarousel(main, 3, R.id.home_btn_help);

        // The expected version is read from the package info so the assertion follows whatever
        // versionName the build has.
        String version = app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionName;
        assertEquals("Ver A" + version + " ", ((TextView) help.findViewById(R.id.help_version)).getText().toString());
        // The stored "v_1.05" is expected to show as " (W770.1.05)", with the leading space and
        // the parentheses part of the text.
        assertEquals(" (W770.1.05)", ((TextView) help.findViewById(R.id.help_firmversion)).getText().toString());

        // Each pair links a clickable view id to the string resource holding the URL it must open.
        int[][] links = {{R.id.help_manual, R.string.help_url_manual}, {R.id.help_official_website, R.string.help_url_official},
                {R.id.help_faq, R.string.help_url_faq}, {R.id.help_privacy_policy, R.string.help_url_privacy_policy},
                {R.id.help_legal_information, R.string.help_url_legal_information}};
        for (int[] link : links) {
            help.findViewById(link[0]).performClick();
            // Started intents are taken one at a time, so each click's intent is checked before
            // the next click adds another.
            Intent intent = shadowOf(app).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, intent.getAction());
            assertEquals(app.getString(link[1]), intent.getDataString());
        }
    }
}
