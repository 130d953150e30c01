/*
 * Signs a user in or refreshes a session through LoginRequest, and stores the resulting Auth in
 * preferences. login and refresh each build a new LoginRequest from string resources and pass this
 * controller as its callback. On success the Auth is serialized to JSON and stored under the key
 * "Auth" before the LoginListener is told, so getAuth already returns it inside that callback.
 * invalidate deletes that key.
 */
package nl.caltarex.bevingmeter.login;

import android.content.Context;

import nl.caltarex.bevingmeter.R;
import nl.caltarex.bevingmeter.utils.SharedPreferencesController;

public class LoginController implements LoginRequest.LoginRequestListener {

    private Context mContext;
    private LoginListener mListener;
    private SharedPreferencesController mSharedPreferencesController;

    public LoginController(Context context) {
        mContext = context;
        mSharedPreferencesController = new SharedPreferencesController(mContext, LoginController.class.getSimpleName());
    }

    /**
     * Must be set before a request finishes, because both callbacks call the listener with no null
     * check.
     */
    public void setLoginListener(LoginListener listener) {
        this.mListener = listener;
    }

    public void login(String username, String password) {
        LoginRequest loginRequest = new LoginRequest(mContext,
                mContext.getString(R.string.api),
                mContext.getString(R.string.client_id),
                mContext.getString(R.string.client_secret),
                this);
        loginRequest.userSignIn(username, password);
    }

    public void refresh(String refreshToken) {
        LoginRequest loginRequest = new LoginRequest(mContext,
                mContext.getString(R.string.api),
                mContext.getString(R.string.client_id),
                mContext.getString(R.string.client_secret),
                this);
        loginRequest.refreshTokenSignIn(refreshToken);
    }

    public interface LoginListener {

        void onSuccess();

        void onError(String message);
    }

    @Override
    public void onSuccess(Auth auth) {
        save(auth);
        mListener.onSuccess();
    }

    @Override
    public void onError(String message) {
        mListener.onError(message);
    }

    public void save(Auth auth) {
        // Overwrites any earlier Auth, since the key is always the class's simple name, "Auth".
        mSharedPreferencesController.putString(Auth.class.getSimpleName(), auth.toJsonString());
    }

    public Auth getAuth() {
        return Auth.getAuth(mSharedPreferencesController.getString(Auth.class.getSimpleName()));
    }

    public void invalidate() {
        mSharedPreferencesController.remove(Auth.class.getSimpleName());
    }
}
