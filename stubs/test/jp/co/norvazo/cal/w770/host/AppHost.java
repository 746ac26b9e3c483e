/*
 * Stand-in for the Android host that runs the app: under Robolectric it starts the app as a
 * phone's launcher does (the Application, then the launcher activity), runs the main looper
 * and opens each screen the app starts, printing its name. As a phone does, opening a screen
 * pauses and stops the one below, a screen that finishes is destroyed and the one below resumes,
 * frames come with the clock, and each frame draws the window in front. main() is the README's
 * start command; it brings the stand-in watch up first, so the started app finds it, connects
 * and pairs.
 */
package jp.co.norvazo.cal.w770.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.Choreographer;
import android.view.View;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class AppHost {

    /** The screens opened so far, oldest first. */
    public static final List<ActivityController<? extends Activity>> screens = new ArrayList<>();
    /** The screen in front (resumed), null while the app is in the background. */
    private static ActivityController<? extends Activity> front;
    private static final Set<ActivityController<? extends Activity>> stopped = new HashSet<>();

    private AppHost() {
    }

    /**
     * Starts the launcher activity of the app, as a tap on its icon does. While the app runs, the
     * tap brings its task to the front through a new launcher activity.
     */
    public static Activity launch() {
        // Frames come with the clock, as on a phone: Robolectric's own frames run at once on every
        // idle, so a screen that animates or lays out for good (the light level's stars, the mail
        // screen's icon) would never let an idle end.
        ShadowChoreographer.setPaused(true);
        Choreographer.getInstance().removeFrameCallback(frame);
        Choreographer.getInstance().postFrameCallback(frame);
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        if (screens.stream().anyMatch(screen -> !screen.get().isDestroyed())) {
            intent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
        }
        return open(intent);
    }

    /** The Home key: the screen in front is paused and stopped, and the app goes to the background. */
    public static void home() {
        if (front != null) {
            front.pause().stop();
            stopped.add(front);
            front = null;
        }
    }

    /**
     * Opens the activity that the intent names over the screen in front, which is paused, then
     * stopped once the new one is resumed. One that finishes in its onCreate is destroyed at once.
     */
    @SuppressWarnings("unchecked")
    public static Activity open(Intent intent) {
        ComponentName component = intent.getComponent();
        try {
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(component.getClassName());
            ActivityController<? extends Activity> below = front;
            if (below != null) {
                below.pause();
            }
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).create();
            screens.add(controller);
            System.out.println("screen: " + component.getShortClassName());
            if (controller.get().isFinishing()) {
                controller.destroy();
                front = null;
                toFront();
            } else {
                front = controller.start().postCreate(null).resume().visible();
                if (below != null) {
                    below.stop();
                    stopped.add(below);
                }
            }
            return controller.get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The screen in front, or null. */
    public static Activity front() {
        return front == null ? null : front.get();
    }

    /** Resumes the top screen that has not finished (restarted if stopped), if any. */
    private static void toFront() {
        for (int i = screens.size() - 1; i >= 0 && front == null; i--) {
            ActivityController<? extends Activity> screen = screens.get(i);
            if (!screen.get().isFinishing()) {
                if (stopped.remove(screen)) {
                    screen.restart();
                }
                front = screen.resume();
            }
        }
    }

    /** Destroys the screens that finished; when the one in front did, the screen below comes to the front. */
    private static void endFinished() {
        for (ActivityController<? extends Activity> screen : new ArrayList<>(screens)) {
            if (screen.get().isFinishing() && !screen.get().isDestroyed()) {
                if (screen == front) {
                    screen.pause();
                    front = null;
                    toFront();
                }
                if (!stopped.remove(screen)) {
                    screen.stop();
                }
                screen.destroy();
            }
        }
    }

    /** Each frame draws the window in front, with the dialog open over it, as the phone's renderer does. */
    private static final Choreographer.FrameCallback frame = new Choreographer.FrameCallback() {
        @Override
        public void doFrame(long frameTimeNanos) {
            if (front != null) {
                draw(front.get().getWindow().getDecorView());
                Dialog dialog = ShadowDialog.getLatestDialog();
                if (dialog != null && dialog.isShowing()) {
                    draw(dialog.getWindow().getDecorView());
                }
            }
            Choreographer.getInstance().postFrameCallback(this);
        }
    };

    private static void draw(View window) {
        if (window.getWidth() > 0 && window.getHeight() > 0) {
            window.draw(new Canvas());
        }
    }

    /**
     * Runs the main looper (and the app's own threads in real time) for at most the given time,
     * opening each screen that the app starts and ending each that finished. Returns the last
     * screen opened, or null if none.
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
            endFinished();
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
