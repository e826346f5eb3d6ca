/*
 * Runs the create-account screen: it checks the name, email and password fields, registers the
 * user, and on success logs in with the same credentials. tryRegister stores the typed values in
 * mCreds before sending the registration, and the registration handler's success callback reuses
 * them for submitLoginRequest. The login handler then reports the result to the host activity
 * through OnLoginListener. Both handlers are built in onCreate and invalidated in onDestroy, so
 * the API client drops results that arrive later. While a registration is in flight, the progress
 * bar takes the place of the create-account button, and only a registration failure swaps them
 * back.
 */
package com.ralnetro.icpooch;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.ralnetro.icpooch.api.APIv1Client;
import com.ralnetro.icpooch.api.BaseResultHandler;
import com.ralnetro.icpooch.api.DataValidator;
import com.ralnetro.icpooch.api.UserCredentials;

import java.util.ArrayList;

import org.json.JSONObject;

public class NewUserFragment extends Fragment {
    private final static String TAG = "FirstRunFragment";
    private EditText mFirstNameText;
    private EditText mLastNameText;
    private EditText mEmailText;
    private EditText mPasswordText;
    private Button mLoginButton;
    private Button mCreateAcctButton;
    private CheckBox mShowPwCheckbox;
    /**
     * Taken from the host activity in onAttach; it stays null if the activity does not implement
     * the interface, which loginButtonClicked checks for.
     */
    private OnLoginButtonClickListener mCallback;
    private OnLoginListener mLoginListener;
    private DataValidator mInfoValidator;
    private BaseResultHandler mRegistrationHandler;
    private BaseResultHandler mLoginHandler;
    private ProgressBar mProgressBar;
    private UserCredentials mCreds;
    
    public NewUserFragment() {
        super();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Both casts share one try. An activity that implements only OnLoginButtonClickListener
        // gets mCallback set while mLoginListener stays null, and the failed cast is only logged.
        try {
            mCallback = (OnLoginButtonClickListener) activity;
            mLoginListener = (OnLoginListener) activity;
        } catch (ClassCastException e) {
            Log.e(TAG, "Activity doesn't implement login button listener", e);
        }
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registration is the first step of a two-step chain; its success starts the login rather
        // than ending the flow.
        mRegistrationHandler = new BaseResultHandler(getActivity()) {
            @Override
            public void onSuccess(JSONObject result) {
                // mCreds was set in tryRegister before registerUser was called, so the login uses
                // exactly the values that were registered.
                APIv1Client.getInstance(getActivity())
                    .submitLoginRequest(mLoginHandler, mCreds);
            }
            @Override
            public void onFailure(JSONObject result) {
                // This restores the button so the user can retry. A network exception arrives here
                // as onFailure(null), and parseErrors(null) returns an empty list, so that case
                // shows no toast.
                mProgressBar.setVisibility(View.INVISIBLE);
                mCreateAcctButton.setVisibility(View.VISIBLE);
                ArrayList<String> errors = APIv1Client.parseErrors(result);
                for (String error : errors) {
                    Toast.makeText(getActivity(), error, Toast.LENGTH_SHORT).show();
                }
            }
            // Left empty because registerUser goes through the unauthenticated path, which only
            // ever calls onSuccess or onFailure.
            @Override
            public void onAuthFailure(String error) {
            }
        };
        // submitLoginRequest reports through onSuccess(null) or onAuthFailure(String) only, so
        // this handler's onFailure is never reached on that path.
        mLoginHandler = new BaseResultHandler(getActivity()) {
            @Override
            public void onSuccess(JSONObject result) {
                mLoginListener.onLoginSuccess();
            }
            @Override
            public void onFailure(JSONObject result) {
            }
            @Override
            public void onAuthFailure(String error) {
                mLoginListener.onLoginFailure();
            }
        };
    }
    
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.create_account_page, container, false);
        mInfoValidator = new DataValidator(getActivity());
        mLoginButton = (Button) v.findViewById(R.id.btn_login);
        mCreateAcctButton = (Button) v.findViewById(R.id.btn_create_account);
        mFirstNameText = (EditText) v.findViewById(R.id.et_fname);
        mLastNameText = (EditText) v.findViewById(R.id.et_lname);
        mEmailText = (EditText) v.findViewById(R.id.et_email);
        mPasswordText = (EditText) v.findViewById(R.id.et_pw1);
        // Pressing Done on the keyboard's password field submits the same way as the
        // create-account button.
        mPasswordText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    tryRegister();
                }
                // Returning false leaves the action unconsumed, so the editor's default handling
                // still runs after tryRegister.
                return false;
            }
        });
        mProgressBar = (ProgressBar) v.findViewById(R.id.progressBar1);
        mCreateAcctButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                tryRegister();
            }
        });
        mLoginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loginButtonClicked(v);
            }
        });
        mShowPwCheckbox = (CheckBox) v.findViewById(R.id.check_show_pw);
        mShowPwCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(
                    CompoundButton buttonView, boolean isChecked) {
                // Changing the transformation method resets the cursor, so the selection end is
                // saved here and restored afterwards.
                int position = mPasswordText.getSelectionEnd();
                if (!isChecked) {
                    mPasswordText.setTransformationMethod(PasswordTransformationMethod.getInstance());
                } else {
                    mPasswordText.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                }
                mPasswordText.setSelection(position);
            }
        });
        
        return v;
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();
        // The API client checks isValid() before each callback, so invalidating both handlers
        // stops responses from touching views or the activity after destruction.
        mLoginHandler.invalidate();
        mRegistrationHandler.invalidate();
    }
    
    protected void tryRegister() {
        // The keyboard is hidden before validation so that error markers and the progress bar are
        // not covered.
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(mPasswordText .getWindowToken(), 0);
        // validateAll checks every field even after one fails, so each bad field shows its own
        // error at once.
        if (mInfoValidator.validateAll(mFirstNameText, mLastNameText, mEmailText, mPasswordText)) {
            UserCredentials creds = new UserCredentials();
            creds.firstName = mFirstNameText.getText().toString();
            creds.lastName = mLastNameText.getText().toString();
            creds.email = mEmailText.getText().toString();
            creds.password = mPasswordText.getText().toString();
            mCreds = creds;
            // Hiding the button blocks a second submission while the request is pending. Only the
            // registration failure path makes it visible again.
            mCreateAcctButton.setVisibility(View.INVISIBLE);
            mProgressBar .setVisibility(View.VISIBLE);
            APIv1Client.getInstance(getActivity())
                .registerUser(mRegistrationHandler, creds);
        }
    }
    
    /**
     * Hands navigation to the host activity, and does nothing if the activity did not implement
     * the listener.
     */
    protected void loginButtonClicked(View v){
        if (mCallback != null) {
            mCallback.onLoginButtonClick();
        }
    }
    
    public interface OnLoginButtonClickListener {
        void onLoginButtonClick();
    }
}
