/*
 * Collects a user name and password, passes them to a LoginController and shows its error text. On
 * success, and for the register and forgot-password buttons, it hands a fixed uri to the host
 * activity through OnFragmentInteractionListener. onAttach binds that activity as the listener and
 * onDetach drops it. onViewCreated wires the views and builds the controller, so clicks and
 * controller callbacks rely on both having run.
 */
package nl.caltarex.bevingmeter;

import android.app.Activity;
import android.app.Fragment;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import nl.caltarex.bevingmeter.login.LoginController;

/**
 * The login form. A successful login, and the register and password links, are handed to the
 * activity as fixed uri strings.
 */
public class LoginFragment extends Fragment implements View.OnClickListener, LoginController.LoginListener {

    /**
     * Set in onAttach and cleared in onDetach, so it is null whenever the fragment is not
     * attached.
     */
    private OnFragmentInteractionListener mListener;
    private LoginController mLoginController;
    private EditText mUserName;
    private EditText mPassword;
    private TextView mError;

    public static LoginFragment newInstance() {
        return new LoginFragment();
    }

    public LoginFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_login, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mUserName = (EditText) view.findViewById(R.id.username);
        mPassword = (EditText) view.findViewById(R.id.password);
        mError = (TextView) view.findViewById(R.id.error);
        view.findViewById(R.id.login).setOnClickListener(this);
        view.findViewById(R.id.register).setOnClickListener(this);
        view.findViewById(R.id.forgot_password).setOnClickListener(this);

        // A new controller is made each time the view is created, and it reports to this
        // fragment's onSuccess and onError.
        mLoginController = new LoginController(view.getContext());
        mLoginController.setLoginListener(this);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            mListener = (OnFragmentInteractionListener) activity;
        } catch (ClassCastException e) {
            // Rethrown with a message naming the activity, so a host without the interface fails
            // at attach time rather than on the first click.
            throw new ClassCastException(activity.toString() + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.login:
                // The keyboard is hidden and the old error cleared before the request, so a stale
                // message does not stay up while the new attempt runs.
                mListener.hideKeyboard();
                mError.setText(null);
                mLoginController.login(mUserName.getText().toString(), mPassword.getText().toString());
                break;
            case R.id.register:
                mListener.onFragmentInteraction(Uri.parse("uri-register"));
                break;
            case R.id.forgot_password:
                mListener.onFragmentInteraction(Uri.parse("uri-recover-password"));
                break;
            default:
                break;
        }
    }

    @Override
    public void onSuccess() {
        // The controller may answer after onDetach has cleared the listener, and the result is
        // then dropped.
        if (mListener != null) {
            mListener.onFragmentInteraction(Uri.parse("uri-success"));
        }
    }

    @Override
    public void onError(String message) {
        // Volley's errors for a refused login carry no message.
        mError.setText(message != null ? message : getString(R.string.login_failed));
    }

    /**
     * The activity decides what each uri means; this fragment only sends the three fixed strings.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);

        void hideKeyboard();
    }
}
