package nl.caltarex.bevingmeter;

import static org.junit.Assert.assertEquals;

import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Against the backend stand-in (README.md). */
@RunWith(RobolectricTestRunner.class)
public class AdRequestTest {

    @Test
    @Config(qualifiers = "xhdpi")
    public void theMeasureAndMapScreensShowTheAdForTheScreensDensity() throws Exception {
        Host.signIn();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        String image = activity.getString(R.string.url) + "media/ads/ad_2x.png";
        Host.runUntil(() -> image.equals(Host.adUrl(activity)));
        ImageView adView = activity.findViewById(R.id.adView);
        Host.runUntil(() -> adView.getDrawable() instanceof BitmapDrawable);
        assertEquals(640, ((BitmapDrawable) adView.getDrawable()).getBitmap().getWidth());

        activity.findViewById(R.id.btn_map).performClick();
        Host.waitForPage(activity, "Quakes");
        Host.runUntil(() -> image.equals(Host.adUrl(activity)));
    }
}
