/*
 * Drives MainActivity under Robolectric for about five seconds and follows each activity the app
 * asks to start. It then prints the visible texts of the final screen and of every dialog still
 * showing, and draws that screen into a PNG file. The loop in start alternates two things: it
 * idles the main looper, and it lets real time pass so background threads and network replies can
 * land. printTexts walks a view tree recursively and is used once for the activity window and once
 * for each dialog window.
 */
package nl.caltarex.bevingmeter;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.concurrent.TimeUnit;

/**
 * Starts the app in Robolectric, its host here (README.md). ShakerApplication and MainActivity
 * are created from the manifest and taken through their lifecycle; each activity the app starts
 * is started in turn, as Android would. After a few seconds it prints the texts the screen shows
 * and saves the screen as target/start.png. Not part of the test suite.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Start {

    @Test
    public void start() throws Exception {
        // setup() runs create, start, postCreate, resume and visible, so the window has a decor
        // view before the loop begins.
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Fifty rounds of 100 ms give the app about five seconds of both looper time and
        // wall-clock time, so delayed posts and work on other threads both move forward.
        for (int i = 0; i < 50; i++) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            Thread.sleep(100);
            // getNextStartedActivity consumes the intent, so each started activity is built once.
            // An intent without a component, such as an implicit ACTION_VIEW, is skipped because
            // there is no class to build.
            Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (intent != null && intent.getComponent() != null) {
                // asSubclass throws ClassCastException if the named class is not an Activity,
                // which ends the run.
                Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName())
                        .asSubclass(Activity.class);
                // The new activity replaces the reference, so only the last activity reached is
                // printed and drawn.
                activity = Robolectric.buildActivity(type, intent).setup().get();
            }
        }

        View screen = activity.getWindow().getDecorView();
        System.out.println("Screen: " + activity.getClass().getSimpleName() + " \"" + activity.getTitle() + "\"");
        printTexts(screen);
        // getShownDialogs can include dialogs that were dismissed later, hence the isShowing
        // check.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing()) {
                System.out.println("Dialog:");
                printTexts(dialog.getWindow().getDecorView());
            }
        }

        // createBitmap rejects a zero width or height, so the screen must already be laid out. At
        // xhdpi, 1 dp is 2 px, so 360 dp across becomes 720 px.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // The relative path resolves against the test JVM's working directory, and
        // FileOutputStream does not create a missing target directory.
        try (OutputStream out = new FileOutputStream("target/start.png")) {
            // PNG is lossless, so the quality argument of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Saved the screen as target/start.png");
    }

    private static void printTexts(View view) {
        // A view that is not VISIBLE, or that has no part on screen, is pruned together with all
        // its children. This keeps hidden or off-screen views out of the output.
        if (view.getVisibility() != View.VISIBLE || !view.getGlobalVisibleRect(new Rect())) {
            return;
        }
        // Empty texts are skipped; buttons and edit fields are TextViews, so their text is printed
        // as well.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
