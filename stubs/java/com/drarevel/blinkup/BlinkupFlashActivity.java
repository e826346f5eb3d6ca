/*
 * Stand-in for the BlinkUp SDK's flashing screen: it counts down, then "flashes" the Wi-Fi
 * details and the set-up token to the device, which the stand-in server plays, and returns
 * RESULT_OK to the caller.
 */
package com.drarevel.blinkup;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.Gravity;
import android.widget.TextView;

import com.mashape.unirest.http.Unirest;

public class BlinkupFlashActivity extends Activity {

	static final String EXTRA_SSID = "ssid";
	static final String EXTRA_PASSWORD = "password";
	static final String EXTRA_TOKEN = "token";
	static final String EXTRA_COUNTDOWN = "countdown";

	private TextView mCountdown;
	private CountDownTimer mTimer;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mCountdown = new TextView(this);
		mCountdown.setGravity(Gravity.CENTER);
		mCountdown.setTextSize(64);
		setContentView(mCountdown);
		int seconds = getIntent().getIntExtra(EXTRA_COUNTDOWN, 10);
		mCountdown.setText(String.valueOf(seconds));
		mTimer = new CountDownTimer(seconds * 1000L, 1000) {
			@Override
			public void onTick(long millisUntilFinished) {
				mCountdown.setText(String.valueOf((millisUntilFinished + 999) / 1000));
			}

			@Override
			public void onFinish() {
				flash();
			}
		}.start();
	}

	private void flash() {
		mCountdown.setText("");
		// Where the BlinkUp SDK blinks the screen in a light pattern that the device reads through
		// its sensor, this stub only turns the screen white and posts the Wi-Fi details and token
		// over HTTP to the /flash endpoint.
		mCountdown.setBackgroundColor(Color.WHITE);
		final String ssid = getIntent().getStringExtra(EXTRA_SSID);
		final String password = getIntent().getStringExtra(EXTRA_PASSWORD);
		final String token = getIntent().getStringExtra(EXTRA_TOKEN);
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					Unirest.post(BlinkupController.cloudUrl() + "/flash")
							.field("token", token)
							.field("ssid", ssid)
							.field("password", password)
							.asJson();
				} catch (Exception e) {
					Log.e("BlinkupFlash", "The flash did not reach the device", e);
				}
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						setResult(RESULT_OK);
						finish();
					}
				});
			}
		}).start();
	}

	@Override
	protected void onDestroy() {
		mTimer.cancel();
		super.onDestroy();
	}
}
