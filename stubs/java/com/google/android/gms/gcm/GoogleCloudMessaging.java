/*
 * Stand-in for the registration call of Google Cloud Messaging's client library. That library
 * (play-services-gcm) is not served and GCM itself can't be had here: register hands out a new
 * registration id while the device has a network connection and fails, as GCM does, without one.
 * Messages from GCM arrive as the broadcast GCMReceiver handles, which a test or a run sends.
 */
package com.google.android.gms.gcm;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging {

    private final Context mContext;

    private GoogleCloudMessaging(Context context) {
        mContext = context;
    }

    public static GoogleCloudMessaging getInstance(Context context) {
        return new GoogleCloudMessaging(context.getApplicationContext());
    }

    /**
     * Blocks like GCM's call, so it must not run on the main thread.
     */
    public String register(String... senderIds) throws IOException {
        ConnectivityManager connectivityManager = (ConnectivityManager)
                mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = connectivityManager.getActiveNetworkInfo();
        if (info == null || !info.isConnected()) {
            throw new IOException("SERVICE_NOT_AVAILABLE");
        }
        return UUID.randomUUID().toString();
    }
}
