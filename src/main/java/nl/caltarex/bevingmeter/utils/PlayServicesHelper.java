package nl.caltarex.bevingmeter.utils;

import android.app.Activity;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

public class PlayServicesHelper {

    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

    /**
     * Shows Google's dialog when Google Play services are missing or out of date and the user can
     * resolve that.
     */
    public static void checkPlayServices(Activity activity) {
        GoogleApiAvailability availability = GoogleApiAvailability.getInstance();
        int result = availability.isGooglePlayServicesAvailable(activity);
        if (result != ConnectionResult.SUCCESS && availability.isUserResolvableError(result)) {
            availability.getErrorDialog(activity, result, PLAY_SERVICES_RESOLUTION_REQUEST).show();
        }
    }
}
