/*
 * Stand-in for the Android host that runs the app: under Robolectric it starts the app as a
 * phone's launcher does (the Application, then the launcher activity), runs the main looper
 * and opens each screen the app starts, printing its name. main() is the README's start command;
 * it brings the stand-in watch up first, so the started app finds it, connects and pairs.
 */
package jp.co.norvazo.cal.w770.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

public final class AppHost {

    /** The screens opened so far, oldest first. */
    public static final List<ActivityController<? extends Activity>> screens = new ArrayList<>();

    private AppHost() {
    }

    /** Starts the launcher activity of the app, as a tap on its icon does. */
    public static Activity launch() {
        screens.clear();
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        return open(intent);
    }

    /** Creates, starts and resumes the activity that the intent names. */
    @SuppressWarnings("unchecked")
    public static Activity open(Intent intent) {
        ComponentName component = intent.getComponent();
        try {
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(component.getClassName());
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
            screens.add(controller);
            System.out.println("screen: " + component.getShortClassName());
            return controller.get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Runs the main looper (and the app's own threads in real time) for at most the given time,
     * opening each screen that the app starts. Returns the last screen opened, or null if none.
     */
    public static Activity run(Duration time) throws InterruptedException {
        Activity opened = null;
        for (long waited = 0; waited < time.toMillis(); waited += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(5);
            Intent next;
            while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
                if (next.getComponent() != null) {
                    opened = open(next);
                }
            }
        }
        return opened;
    }

    /** Runs until a screen opens, or the time is up. */
    public static Activity runUntilNextScreen(Duration time) throws InterruptedException {
        int before = screens.size();
        for (long waited = 0; waited < time.toMillis() && screens.size() == before; waited += 100) {
            run(Duration.ofMillis(100));
        }
        return screens.size() > before ? screens.get(screens.size() - 1).get() : null;
    }

    /** The app's start under Robolectric, as one run. */
    @RunWith(AppProcessRunner.class)
    public static class Start {
        @Test
        public void start() throws InterruptedException {
            Watch watch = Watch.up();
            launch();
            runUntilNextScreen(Duration.ofSeconds(30));
            if (watch.awaitPaired(Duration.ofSeconds(60))) {
                System.out.println("watch: paired " + watch.name);
            }
            run(Duration.ofSeconds(10));
        }
    }

    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(Start.class);
        result.getFailures().forEach(failure -> System.out.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}
