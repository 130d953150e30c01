package nl.caltarex.bevingmeter;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.function.BooleanSupplier;

/**
 * Plays Android's part in the tests: starts what the app asks for and runs the main looper while
 * the app's threads and network requests answer.
 */
public class Host {

    public static Application application() {
        return RuntimeEnvironment.getApplication();
    }

    /** Creates and resumes the activity the app started last, from its intent. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T startNextActivity() throws ClassNotFoundException {
        Intent intent = shadowOf(application()).getNextStartedActivity();
        Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Runs the main looper until the condition holds; fails after 20 s. */
    public static void runUntil(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("The app did not get there in time");
            }
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
    }
}
