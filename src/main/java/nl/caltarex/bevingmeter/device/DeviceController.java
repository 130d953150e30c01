/*
 * Fetches the measurement settings for this phone's manufacturer and model from the API and keeps
 * them as JSON in shared preferences. requestDeviceModel starts a DeviceSettingsRequest. A
 * successful reply is saved before the listener's onSuccess runs, so getDeviceSettings already
 * returns the new values inside that callback. Errors are forwarded unchanged.
 * setDeviceControllerListener must be called before any reply arrives, because both callbacks use
 * the listener without a null check.
 */
package nl.caltarex.bevingmeter.device;

import android.content.Context;
import android.os.Build;

import nl.caltarex.bevingmeter.R;
import nl.caltarex.bevingmeter.login.Auth;
import nl.caltarex.bevingmeter.utils.SharedPreferencesController;

public class DeviceController implements DeviceSettingsRequest.DeviceModelRequestListener {
    private final Context mContext;
    private SharedPreferencesController mSharedPreferencesController;
    private final Auth mAuth;
    private DeviceControllerListener mListener;

    public interface DeviceControllerListener {
        void onSuccess();
        void onError(String error);
    }

    public DeviceController(Context context, Auth auth) {
        mContext = context;
        mAuth = auth;
        // The preferences file is named after this class, and the settings are stored under the
        // DeviceSettings class name.
        mSharedPreferencesController = new SharedPreferencesController(context, DeviceController.class.getSimpleName());
    }

    public void setDeviceControllerListener(DeviceControllerListener listener) {
        mListener = listener;
    }

    public void requestDeviceModel() {
        DeviceSettingsRequest request = new DeviceSettingsRequest(mContext, mContext.getString(R.string.api), mAuth,
                this);
        request.requestDeviceModel(Build.MANUFACTURER, Build.MODEL);
    }

    @Override
    public void onSuccess(DeviceSettings deviceSettings) {
        save(deviceSettings);
        mListener.onSuccess();
    }

    @Override
    public void onError(String error) {
        mListener.onError(error);
    }

    public DeviceSettings getDeviceSettings() {
        // Returns null when nothing has been stored yet or the stored text does not parse.
        return DeviceSettings.getDeviceSettings(mSharedPreferencesController.getString(DeviceSettings.class.getSimpleName()));
    }

    public void save(DeviceSettings deviceSettings) {
        mSharedPreferencesController.putString(DeviceSettings.class.getSimpleName(), deviceSettings.toJsonString());
    }
}
