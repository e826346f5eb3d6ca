/*
 * Login form. It validates the e-mail and password, hides the button behind a spinner, then sends
 * the credentials through APIv1Client with a result handler created in onCreate. Success and auth
 * failure are passed to the host activity, which must implement OnLoginListener. The handler is
 * invalidated in onDestroy.
 */
package com.ralnetro.icpooch;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.ralnetro.icpooch.api.APIv1Client;
import com.ralnetro.icpooch.api.BaseResultHandler;
import com.ralnetro.icpooch.api.DataValidator;
import com.ralnetro.icpooch.api.UserCredentials;

import org.json.JSONObject;

public class LoginFragment extends Fragment {
    private EditText mEmailText;
    private EditText mPasswordText;
    private Button mLoginButton;
    private ProgressBar mProgressBar;
    private OnLoginListener mLoginListener;
    private BaseResultHandler mLoginHandler;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Throws ClassCastException if the host activity doesn't implement OnLoginListener.
        mLoginListener = (OnLoginListener) activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created once per fragment before the views exist; its callbacks use the view fields set
        // later in onCreateView.
        mLoginHandler = new BaseResultHandler(getActivity()) {
            @Override
            public void onSuccess(JSONObject result) {
                // Leaves the spinner showing and the button hidden.
                mLoginListener.onLoginSuccess();
            }
            @Override
            public void onFailure(JSONObject result) {
            }
            @Override
            public void onAuthFailure(String error) {
                // Restores the button so the user can try again, then tells the host.
                mProgressBar.setVisibility(View.INVISIBLE);
                mLoginButton.setVisibility(View.VISIBLE);
                Toast.makeText(getActivity(), R.string.login_failed, Toast.LENGTH_LONG).show();
                mLoginListener.onLoginFailure();
            }
        };
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.login_page, container, false);
        mEmailText = (EditText) v.findViewById(R.id.et_email);
        mPasswordText = (EditText) v.findViewById(R.id.et_pw1);
        mProgressBar = (ProgressBar) v.findViewById(R.id.progressBar1);
        mLoginButton = (Button) v.findViewById(R.id.btn_login);
        mLoginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                tryLogin();
            }
        });
        return v;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Paired with onDestroy rather than onDestroyView because the handler is created in
        // onCreate.
        mLoginHandler.invalidate();
    }

    protected void tryLogin() {
        // When validation fails, nothing is sent and the button stays visible.
        if (new DataValidator(getActivity()).validateAll(mEmailText, mPasswordText)) {
            UserCredentials creds = new UserCredentials();
            creds.email = mEmailText.getText().toString();
            creds.password = mPasswordText.getText().toString();
            // The button is hidden before sending, so a second tap can't start another login while
            // one is pending.
            mLoginButton.setVisibility(View.INVISIBLE);
            mProgressBar.setVisibility(View.VISIBLE);
            APIv1Client.getInstance(getActivity()).submitLoginRequest(mLoginHandler, creds);
        }
    }
}
