/*
 * Reads the active network from ConnectivityManager and classifies it as wifi or as fast; no
 * network, or a network that is not connected, counts as neither.
 */
package nl.caltarex.bevingmeter.medusa;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

/**
 * Tells what kind of network the device is connected to.
 */
public class Connectivity {

	private static NetworkInfo getNetworkInfo(Context context) {
		ConnectivityManager connectivityManager = (ConnectivityManager)
				context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Null when the device has no active network, and both checks below treat that as not
		// connected.
		return connectivityManager.getActiveNetworkInfo();
	}

	public static boolean isConnectedWifi(Context context) {
		NetworkInfo info = getNetworkInfo(context);
		return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
	}

	/**
	 * Wifi and ethernet are fast; a mobile connection is fast from 3G on.
	 */
	public static boolean isConnectedFast(Context context) {
		NetworkInfo info = getNetworkInfo(context);
		if (info == null || !info.isConnected()) {
			return false;
		}
		switch (info.getType()) {
		case ConnectivityManager.TYPE_WIFI:
		case ConnectivityManager.TYPE_ETHERNET:
			return true;
		case ConnectivityManager.TYPE_MOBILE:
			// Mobile speed is judged by subtype: the listed 2G types and an unknown subtype are
			// slow, and any other, such as UMTS or LTE, is fast.
			switch (info.getSubtype()) {
			case TelephonyManager.NETWORK_TYPE_UNKNOWN:
			case TelephonyManager.NETWORK_TYPE_GPRS:
			case TelephonyManager.NETWORK_TYPE_EDGE:
			case TelephonyManager.NETWORK_TYPE_CDMA:
			case TelephonyManager.NETWORK_TYPE_1xRTT:
			case TelephonyManager.NETWORK_TYPE_IDEN:
				return false;
			default:
				return true;
			}
		default:
			// Other network types, for example Bluetooth or VPN, are not counted as fast.
			return false;
		}
	}
}
