/*
 * Final step of device setup. It shows a loading screen while it asks BlinkupController for the
 * token status. A successful status is parsed into agent URL, impee id, plan id and claim time,
 * saved to SharedPreferences, and the screen swaps to the nickname fragment. setNickname then
 * sends a DeviceRequest built from those fields. The handler returns the created Device to the
 * caller as the activity result. Errors, timeouts and cancel finish the activity with
 * RESULT_CANCELED.
 */
package com.ralnetro.icpooch.tutorial;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.ralnetro.icpooch.Extras;
import com.ralnetro.icpooch.R;
import com.ralnetro.icpooch.api.APIv1Client;
import com.ralnetro.icpooch.api.ApiResultHandler;
import com.ralnetro.icpooch.api.BaseResultHandler;
import com.ralnetro.icpooch.api.Device;
import com.ralnetro.icpooch.api.DeviceRequest;
import com.drarevel.blinkup.BlinkupController;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class BlinkupCompleteActivity extends Activity {

	/**
	 * Ten seconds in milliseconds, passed to getTokenStatus.
	 */
	private final static long TIMEOUT = 10 * 1000;
	protected String mPlanId;
	private String mImpeeId, mVerifiedDate, mAgentUrl;
	private static final String SHARED_PREFS = "imp_device";
	private BlinkupController blinkup;
    /**
     * The Z pattern letter expects a numeric offset such as +0000, which is why the callback
     * rewrites a literal Z first.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.US);
    private FragmentManager mFragmentManager;
    private ApiResultHandler mDeviceHandler;
    /**
     * Set in onDestroy and returned by the isDestroyed override, so late callbacks can tell the
     * activity is gone.
     */
    private boolean mDestroyed = false;

    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_blinkup_complete);

        mFragmentManager = getFragmentManager();
        Fragment loadingScreen = mFragmentManager.findFragmentById(R.id.blinkup_fragment_container);
        // The fragment manager restores the fragment on recreation, so a new loading screen is
        // added only when the container is empty. Without the check it would be added twice.
        if(loadingScreen == null) {
            mFragmentManager.beginTransaction()
                    .add(R.id.blinkup_fragment_container, new LoadingScreenFragment())
                    .commit();

        }
		// instance of blinkup controller
		blinkup = BlinkupController.getInstance();
        mDeviceHandler = buildDeviceHandler();
    }

    /**
     * Result handler for createDevice. Both outcomes finish the activity.
     */
    private ApiResultHandler buildDeviceHandler() {
        return new BaseResultHandler(this) {
            @Override
            public void onSuccess(JSONObject data) {
                // Device.fromJson returning null gives RESULT_CANCELED instead of a result with no
                // device.
                Device d = Device.fromJson(data);
                Intent result = new Intent();
                if(d != null) {
                    result.putExtra(Extras.EXTRA_DEVICE, d);
                    setResult(Activity.RESULT_OK, result);
                } else {
                    setResult(Activity.RESULT_CANCELED);
                }
                finish();
            }

            @Override
            public void onFailure(JSONObject data) {
                Toast.makeText(BlinkupCompleteActivity.this, R.string.device_setup_failed, Toast.LENGTH_LONG).show();
                finish();
            }
        };
    }

    protected void nickNameDevice() {
        // The token callback can arrive after the activity is destroyed, and a fragment
        // transaction at that point must be avoided.
        if(!isDestroyed()) {
            mFragmentManager.beginTransaction()
                    .replace(R.id.blinkup_fragment_container, new NicknameFragment(),
                            "nickname").commit();
        }
	}

    @Override
    public boolean isDestroyed() {
        return mDestroyed;
    }

    @Override
	protected void onResume() {
		super.onResume();
		// poll the blinkup service for the token status
		blinkup.getTokenStatus(callback, TIMEOUT);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// stop polling for the token status
		blinkup.cancelTokenStatusPolling();
	}

	/**
	 * Hides the clicked view and shows the progress bar. The request is built from the fields that
	 * the token status callback filled in.
	 */
	public void setNickname(View v) {
		v.setVisibility(View.INVISIBLE);
		ProgressBar progress = (ProgressBar) findViewById(R.id.progressBar1);
		progress.setVisibility(View.VISIBLE);
		EditText nickNameText = (EditText) findViewById(R.id.deviceNicknameEt);

		//Build a request
		DeviceRequest deviceRequest = new DeviceRequest.Builder()
                .setAgentUrl(mAgentUrl)
				.setNickname(nickNameText.getText().toString())
                .setImpeeId(mImpeeId)
				.setPlanId(mPlanId)
				.setVerifiedDate(mVerifiedDate)
				.build();

		APIv1Client.getInstance(this).createDevice(mDeviceHandler, deviceRequest);
	}

	/**
	 * No result is set, so the caller receives Android's default RESULT_CANCELED.
	 */
	public void cancelSetup(View v) {
		blinkup.cancelTokenStatusPolling();
		finish();
	}

	@Override
	protected void onDestroy() {
        // Set before super.onDestroy so the flag is already true while the teardown runs.
        mDestroyed = true;
		super.onDestroy();
	}

	private BlinkupController.TokenStatusCallback callback = new BlinkupController.TokenStatusCallback() {

		@Override
		public void onSuccess(JSONObject jsonResponse) {
            SharedPreferences pref = getSharedPreferences(SHARED_PREFS, MODE_PRIVATE);
			SharedPreferences.Editor editor = pref.edit();
			try {
                // Every Z is replaced. A time ending in Z becomes one ending in +0000, which the
                // pattern parses as UTC.
                String dateStr = jsonResponse.getString("claimed_at").replace("Z", "+0000");
                Date claimedAt = dateFormat.parse(dateStr);
				// Each getString throws JSONException on a missing key. That aborts before
				// anything is saved and routes to onError.
				mAgentUrl = jsonResponse.getString("agent_url");
				mImpeeId = jsonResponse.getString("impee_id");
				mPlanId = jsonResponse.getString("plan_id");
				// Keeps the rewritten string rather than reformatting the parsed Date.
				mVerifiedDate = dateStr;

                //Strip surrounding whitespace from the impee id
                if (mImpeeId != null) {
                    mImpeeId = mImpeeId.trim();
                }

				editor.putString("agentUrl", mAgentUrl);
				// The claim time is stored as epoch milliseconds.
				editor.putLong("claimedAt", claimedAt.getTime());
				editor.putString("impeeId", mImpeeId);
				editor.putString("planId", mPlanId);
				// commit writes synchronously, so the values are saved before the nickname screen
				// appears.
				editor.commit();
				nickNameDevice();
            } catch (JSONException e) {
                // JSON and date errors both end in onError, which shows a toast, cancels and
                // finishes.
                onError(e.getMessage());
            } catch (ParseException e) {
                onError(e.getMessage());
            }
        }

		@Override
		public void onError(String errorMsg) {
			Toast.makeText(BlinkupCompleteActivity.this, R.string.error_device,
					Toast.LENGTH_LONG).show();
			setResult(RESULT_CANCELED);
			finish();
		}

		@Override
		public void onTimeout() {
			Toast.makeText(BlinkupCompleteActivity.this, R.string.error_timeout,
					Toast.LENGTH_LONG).show();
			setResult(RESULT_CANCELED);
			finish();
		}
	};

}
