/*
 * Checks how an ad image is chosen for the screen density in two ways. One test goes end to end
 * through MainActivity against the test backend; the other feeds AdRequest.onResponse a JSON body
 * directly. Both tests pin the xhdpi qualifier, which makes the 2x image the expected one.
 */
package nl.caltarex.bevingmeter;

import static org.junit.Assert.assertEquals;

import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

/** Against the backend stand-in (README.md). */
@RunWith(RobolectricTestRunner.class)
public class AdRequestTest {

    @Test
    @Config(qualifiers = "xhdpi")
    public void theMeasureAndMapScreensShowTheAdForTheScreensDensity() throws Exception {
        Host.signIn();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // xhdpi is density 2.0, so the expected address is the _2x image under the app's url
        // resource.
        String image = activity.getString(R.string.url) + "media/ads/ad_2x.png";
        // The ad loads asynchronously after sign-in, so the looper runs until the ad view carries
        // that address.
        Host.runUntil(() -> image.equals(Host.adUrl(activity)));
        ImageView adView = activity.findViewById(R.id.adView);
        Host.runUntil(() -> adView.getDrawable() instanceof BitmapDrawable);
        // A decoded bitmap 640 px wide shows that the image behind that address was actually
        // fetched and set, not only requested.
        assertEquals(640, ((BitmapDrawable) adView.getDrawable()).getBitmap().getWidth());

        activity.findViewById(R.id.btn_map).performClick();
        Host.waitForPage(activity, "Quakes");
        // The map tab must request the same density-matched image as the measure screen.
        Host.runUntil(() -> image.equals(Host.adUrl(activity)));
    }

    @Test
    @Config(qualifiers = "xhdpi")
    public void anAdWithoutAnImageForTheScreensDensityIsAnError() {
        List<String> errors = new ArrayList<>();
        // The listener collects errors and fails on any success, so the test can only pass through
        // the error path.
        AdRequest request = new AdRequest(Host.application(), "", null, new AdRequest.AdRequestListener() {
            @Override
            public void onAdError(String error) {
                errors.add(error);
            }

            @Override
            public void onAdSuccess(String url) {
                throw new AssertionError(url);
            }
        });
        // The body offers only image1x. At xhdpi the 2x entry is required, so the response is
        // refused rather than falling back to the 1x image.
        request.onResponse("{\"image1x\": \"/media/ads/ad_1x.png\"}");
        assertEquals(List.of("Invalid response"), errors);
    }
}
