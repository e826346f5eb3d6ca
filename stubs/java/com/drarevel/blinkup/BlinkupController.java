/*
 * Stand-in for the BlinkUp SDK's controller, which no registry serves. It asks the set-up cloud
 * (the stand-in server, at the icpooch.base_url setting) for a set-up token, shows its own
 * flashing screen (BlinkupFlashActivity), which hands the Wi-Fi details and the token to the
 * device, and polls the token until the device has claimed it.
 */
package com.drarevel.blinkup;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.mashape.unirest.http.HttpResponse;
import com.mashape.unirest.http.JsonNode;
import com.mashape.unirest.http.Unirest;

import org.json.JSONObject;

public class BlinkupController {

	public interface ServerErrorHandler {
		void onError(String error);
	}

	public interface TokenStatusCallback {
		void onSuccess(JSONObject json);
		void onError(String errorMsg);
		void onTimeout();
	}

	static final int REQUEST_BLINKUP = 5;
	private static final long POLL_INTERVAL = 1000;
	private static BlinkupController sInstance;

	public int countdownSeconds = 10;

	private final Handler mMainHandler = new Handler(Looper.getMainLooper());
	private String mToken;
	private volatile Thread mPoller;

	public static synchronized BlinkupController getInstance() {
		if (sInstance == null) {
			sInstance = new BlinkupController();
		}
		return sInstance;
	}

	static String cloudUrl() {
		return System.getProperty("icpooch.base_url", "http://localhost:8090") + "/blinkup";
	}

	public void setupDevice(final Activity activity, final String ssid, final String password,
			final String apiKey, final ServerErrorHandler errorHandler) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				String error;
				try {
					HttpResponse<JsonNode> response = Unirest.post(cloudUrl() + "/tokens")
							.field("api_key", apiKey).asJson();
					JSONObject body = response.getBody().getObject();
					if (response.getCode() == 200) {
						mToken = body.getString("token");
						final Intent flash = new Intent(activity, BlinkupFlashActivity.class)
								.putExtra(BlinkupFlashActivity.EXTRA_SSID, ssid)
								.putExtra(BlinkupFlashActivity.EXTRA_PASSWORD, password)
								.putExtra(BlinkupFlashActivity.EXTRA_TOKEN, mToken)
								.putExtra(BlinkupFlashActivity.EXTRA_COUNTDOWN, countdownSeconds);
						mMainHandler.post(new Runnable() {
							@Override
							public void run() {
								activity.startActivityForResult(flash, REQUEST_BLINKUP);
							}
						});
						return;
					}
					error = body.getJSONArray("errors").getString(0);
				} catch (Exception e) {
					error = e.getMessage();
				}
				final String message = error;
				mMainHandler.post(new Runnable() {
					@Override
					public void run() {
						errorHandler.onError(message);
					}
				});
			}
		}).start();
	}

	public void getTokenStatus(final TokenStatusCallback callback, final long timeout) {
		cancelTokenStatusPolling();
		final String token = mToken;
		final long deadline = System.currentTimeMillis() + timeout;
		mPoller = new Thread(new Runnable() {
			@Override
			public void run() {
				Thread self = Thread.currentThread();
				try {
					while (mPoller == self) {
						HttpResponse<JsonNode> response = Unirest.get(cloudUrl() + "/tokens/" + token).asJson();
						final JSONObject body = response.getBody().getObject();
						if (response.getCode() != 200) {
							report(self, new Runnable() {
								public void run() {
									callback.onError(body.optJSONArray("errors").optString(0));
								}
							});
							return;
						}
						if (body.has("claimed_at")) {
							report(self, new Runnable() {
								public void run() {
									callback.onSuccess(body);
								}
							});
							return;
						}
						if (System.currentTimeMillis() >= deadline) {
							report(self, new Runnable() {
								public void run() {
									callback.onTimeout();
								}
							});
							return;
						}
						Thread.sleep(POLL_INTERVAL);
					}
				} catch (final Exception e) {
					report(self, new Runnable() {
						public void run() {
							callback.onError(e.getMessage());
						}
					});
				}
			}
		});
		mPoller.start();
	}

	/** Hands a result to the main thread unless the polling was cancelled meanwhile. */
	private void report(final Thread poller, final Runnable result) {
		mMainHandler.post(new Runnable() {
			@Override
			public void run() {
				if (mPoller == poller) {
					mPoller = null;
					result.run();
				}
			}
		});
	}

	public void cancelTokenStatusPolling() {
		Thread poller = mPoller;
		mPoller = null;
		if (poller != null) {
			poller.interrupt();
		}
	}
}
