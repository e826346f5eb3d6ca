/*
 * Hosts the sign-up, login and forgot-password fragments in one content frame, starting on
 * sign-up. Login and forgot-password replace the current fragment and are pushed on the back
 * stack, so Back returns to the previous screen. A successful login fetches the user info
 * asynchronously, stores it through UserManager, and launches the main screen at once, finishing
 * this activity. A reset request is sent only after the email validates, and its outcome is shown
 * as a toast.
 */
package com.ralnetro.icpooch;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.ralnetro.icpooch.api.APIv1Client;
import com.ralnetro.icpooch.api.BaseResultHandler;
import com.ralnetro.icpooch.api.DataValidator;
import com.ralnetro.icpooch.api.User;
import com.ralnetro.icpooch.api.UserManager;
import com.crashlytics.android.Crashlytics;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends Activity
implements OnLoginListener, NewUserFragment.OnLoginButtonClickListener {

	protected static final String TAG = "LoginActivity";
	public static final String OAUTHLOGIN = "OauthLogin";
	public static final String EMAIL_ADDRESS = "email";
	private static final String CREATE_FRAG = "create";
	private static final String FORGOT_FRAG = "forgot";
	private static final String LOGIN_FRAG = "login";
	private FragmentManager mFragmentManager;
	/**
	 * Reused for every reset request; on success it toasts the server's message, and on failure a
	 * fixed text.
	 */
	private BaseResultHandler mResetHandler;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		mResetHandler = new BaseResultHandler(this) {

			@Override
			public void onSuccess(JSONObject response) {
				try {
					// A response without "message" throws, and the exception is logged with no
					// toast.
					String messageText = response.getString("message");
					Toast.makeText(LoginActivity.this, messageText, Toast.LENGTH_LONG).show();
				} catch (JSONException e) {
					Log.e(TAG, "Failed to parse JSON", e);
					Crashlytics.logException(e);
				}
			}

			@Override
			public void onFailure(JSONObject errorResponse) {
				Toast.makeText(LoginActivity.this, R.string.email_failed, Toast.LENGTH_LONG).show();
			}

		};
		mFragmentManager = getFragmentManager();
		
		// On recreation the FragmentManager restores its fragments itself, so adding here would
		// stack a second copy.
		if (savedInstanceState == null) {
			Fragment existingFrag = mFragmentManager.findFragmentById(R.id.create_account_page);
			if(existingFrag == null) {
				mFragmentManager.beginTransaction()
					.add(R.id.content_frame, new NewUserFragment(), CREATE_FRAG)
					.commit();
			}
		}
	}

	@Override
	public void onLoginButtonClick() {
		// Replacing with a back-stack entry lets Back return to the sign-up screen.
		mFragmentManager.beginTransaction()
			.replace(R.id.content_frame, new LoginFragment(), LOGIN_FRAG)
			.addToBackStack(null)
			.commit();

	}

	@Override
	public void onLoginSuccess() {

		// Its callbacks may run after finish(), which is why UserManager gets the application
		// context rather than this activity.
		BaseResultHandler handler = new BaseResultHandler(LoginActivity.this) {
			
			@Override
			public void onSuccess(JSONObject response) {
				User existingUser = User.createFromJson(response);
				UserManager userManager = new UserManager(LoginActivity.this.getApplicationContext());
				userManager.onUserRetrieved(existingUser);
			}
						
			@Override
			public void onAuthFailure(String message) {
			}
			
			@Override
			public void onFailure(JSONObject errorResponse) {
			}
		};
		APIv1Client.getInstance(this).getUserInfo(handler);
			
		// Navigation does not wait for the user info; CLEAR_TOP drops activities above an existing
		// MainActivity, and finish() keeps login out of the back stack.
		Intent mainActivity = new Intent(this, MainActivity.class);
		mainActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(mainActivity);
		finish();
	}

	@Override
	public void onLoginFailure() {
	}

	@Override
	public void onBackPressed() {
		// if previous fragment, go back. Otherwise, exit the app as usual
		super.onBackPressed();
	}

	public void actionForgotPw(View view) {
		// pass the email if specified to the forgot password screen
		EditText et = (EditText) findViewById(R.id.et_email);
		String email = et.getText().toString();
		Bundle fragArgs = new Bundle();
		fragArgs.putString(EMAIL_ADDRESS, email);
		
		Fragment forgotFragment = new ForgotPwFragment();
		forgotFragment.setArguments(fragArgs);
		mFragmentManager.beginTransaction()
			.replace(R.id.content_frame, forgotFragment, FORGOT_FRAG)
			.addToBackStack(null)
			.commit();

	}

	public void actionSendEmail(View view) {
		EditText etEmail = (EditText) findViewById(R.id.et_email);
		
		DataValidator validator = new DataValidator(this);
		// The request goes out only for valid input; popBackStack returns to the previous screen
		// without waiting for the reply.
		if(validator.validateInput(etEmail)) {
			String email = etEmail.getText().toString();
			APIv1Client.getInstance(this).sendResetEmail(mResetHandler, email);
			mFragmentManager.popBackStack();
		}
	}
}
