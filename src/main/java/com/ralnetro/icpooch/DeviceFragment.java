/*
 * Drives one device's control screen, which has three controls: a cookie-drop button with a
 * three-second cooldown, a video-call button, and a home-mode toggle. The video-call button opens
 * the call activity and a session-monitoring service. The home-mode toggle starts or stops that
 * service in away mode. onCreate reads the device and the initial away flag from the fragment
 * arguments, and onCreateView wires the buttons and sets their look from that flag. Turning home
 * mode on first checks the screen timeout and, on one manufacturer's devices, the charging state.
 * It also registers a local power receiver that keeps the screen on while charging, and onDestroy
 * removes that receiver. A three-step showcase tour runs on the first resume, and shared
 * preferences remember that it ran.
 */
package com.ralnetro.icpooch;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.ralnetro.icpooch.api.APIv1Client;
import com.ralnetro.icpooch.api.BaseResultHandler;
import com.ralnetro.icpooch.api.Device;
import com.ralnetro.icpooch.conference.ElviriaActivity;
import com.ralnetro.icpooch.conference.VideoSessionService;
import com.crashlytics.android.Crashlytics;
import com.espian.showcaseview.ShowcaseView;
import com.espian.showcaseview.ShowcaseViews;
import com.mixpanel.android.mpmetrics.MixpanelAPI;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceFragment extends Fragment implements MixpanelEvents.Events {
	
	private static final String TAG = "DeviceFragment";
	
	/**
	 * Preferences file and key holding the flag that stops the showcase tour from auto-running
	 * again.
	 */
	private static final String PREF_SHOWCASES = "showcases";
	private static final String KEY_SHOWCASESRAN = "showcasesran";

	private SharedPreferences mShowcasePrefs;
	private Button mDropButton;
	private Button mCallButton;
	private Button mHomeButton;

	private BaseResultHandler mCookieDropHandler;

	/**
	 * Read from the arguments in onCreate and passed to the drop request and to every session
	 * intent; onCreate allows it to be null.
	 */
	private Device mDevice;

	private static final int REQUEST_VIDEO_CALL = 99;

	/**
	 * Seeded from the arguments and flipped on every home-button click; it picks the branch the
	 * click takes and the button layout.
	 */
	private boolean mAwayMode;

	private MixpanelAPI mMixpanel;

	/**
	 * Null until kindleCheck registers it; unregisterBroadcastReceiver does nothing while it is
	 * null.
	 */
	private BroadcastReceiver mPowerBroadcastReceiver;

	private View.OnClickListener mDropListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Disabling the button before the request means repeated taps cannot send several
			// drops during the cooldown; mDropTimer's onFinish re-enables it.
			v.setEnabled(false);
			mDropTimer.start();
			// send the drop cookie request
			APIv1Client.getInstance(getActivity()).dropCookie(mCookieDropHandler, mDevice);
			mMixpanel.getPeople().increment("Device Drops", 1);
		}
	};
	
	/**
	 * Runs 3000 ms with a tick each 1000 ms; onTick shows whole seconds left by integer division,
	 * so 2400 ms left displays 2, and onFinish restores the label.
	 */
	private CountDownTimer mDropTimer = new CountDownTimer(3000, 1000) {
		
		@Override
		public void onTick(long millisUntilFinished) {
			mDropButton.setText(millisUntilFinished/1000+"");
		}
		
		@Override
		public void onFinish() {
			mDropButton.setEnabled(true);
			mDropButton.setText(R.string.drop_cookie);
		}
	};
	private View.OnClickListener mCallListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			mMixpanel.track("MOBILE Clicked start Video", null);
			// Blocks the home-mode toggle for 500 ms while the call activity is launching.
			temporarilyDisableHomeButton();
			startVideoCall(mDevice);
		}
	};
	
	private void temporarilyDisableHomeButton() {
		mHomeButton.setEnabled(false);
		// A handler on the main looper makes the re-enable run on the UI thread, where views may
		// be touched.
		Handler uiThreadHandler = new Handler(Looper.getMainLooper());
		uiThreadHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				mHomeButton.setEnabled(true);
			}
		}, 500);
	}

	/**
	 * Both intents pass false as the away flag, unlike the home-mode path, which passes true to
	 * the same service.
	 */
	protected void startVideoCall(Device device) {
		// set up the call as normal
		Intent videoActivity = ElviriaActivity.intentToStart(getActivity(), mDevice, false);
		startActivity(videoActivity);
		
		// start up the service to monitor the video session
		Intent serviceIntent = VideoSessionService.intentToStartVideoSession(getActivity(),
				device, false);
		getActivity().startService(serviceIntent);
	}

	private View.OnClickListener mHomeModeListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			// start the home mode elviRia session if deactivated, or stop it if activated. 
			if(!mAwayMode) {
				// start it up
				Intent serviceIntent = VideoSessionService.intentToStartVideoSession(getActivity(),
					mDevice, true);

				// check settings
				checkPowerSettings();
				// Both checks only show dialogs, which do not block, so the service below starts
				// whatever the user picks.
				kindleCheck();

				setButtonsHomeEnabled(true);
				getActivity().startService(serviceIntent);
				Toast.makeText(getActivity(), R.string.screen_off_text, Toast.LENGTH_LONG).show();
				mMixpanel.track("HOME Button clicked on", null);
			} else {
				setButtonsHomeEnabled(false);
				// An explicit class intent stops the session service regardless of the extras it
				// was started with.
				getActivity().stopService(new Intent(getActivity(), VideoSessionService.class));
				mMixpanel.track("HOME Button clicked off", null);
			}
			// Flipped after the branch, so the test above sees the old state: false on entry
			// starts the service and leaves this true.
			mAwayMode = !mAwayMode;
		}
	};
	

	private View.OnClickListener mHelpListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View view) {
			showHelp();
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mMixpanel = MixpanelAPI.getInstance(getActivity().getApplicationContext(), "YOUR_MIXPANEL_TOKEN");
		// getArguments() must be non-null here, though the device inside it may be absent.
		mDevice = (Device) getArguments().getSerializable(Extras.EXTRA_DEVICE);
		mAwayMode = getArguments().getBoolean(Extras.EXTRA_AWAY_MODE, false);

		if(mDevice != null) {
			try {
				// A super property attaches the device id to every later tracked event; only put
				// can throw JSONException, which is just printed.
				mMixpanel.registerSuperProperties(new JSONObject().put("Device guid", mDevice.getID()));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		mShowcasePrefs = getActivity().getSharedPreferences(PREF_SHOWCASES, Context.MODE_PRIVATE);
		// This single handler is given to every drop request and invalidated in onDestroy.
		mCookieDropHandler = new BaseResultHandler(getActivity()) {

			@Override
			public void onSuccess(JSONObject response) {
			}

			@Override
			public void onFailure(JSONObject errorResponse) {
			}
		};
	}
	

	@Override
	public void onPause() {
		Log.d(TAG, "Device fragment paused");
		super.onPause();
	}
	

	@Override
	public void onResume() {
		super.onResume();
		
		// show the help if the fragment resumes for the first time.
		if(!showcasesRanOnce()) {
			// The flag is set inside showHelp itself, so only the first resume normally shows the
			// tour.
			showHelp();
		}
		Log.d(TAG, "Device fragment resumed");
	}

	private boolean showcasesRanOnce() {
		return mShowcasePrefs.getBoolean(KEY_SHOWCASESRAN, false);
	}

	public void showHelp() {
		ShowcaseView.ConfigOptions firstOpts = new ShowcaseView.ConfigOptions();
		firstOpts.showcaseId = 0;
		ShowcaseViews showcases;
		showcases = new ShowcaseViews(getActivity());

		// The tour steps run in the order added (home, drop, call), matching showcase ids 0 to 2.
		showcases.addView(new ShowcaseViews.ItemViewProperties(R.id.btn_home_mode,
				R.string.showcase_home_title, R.string.showcase_home_desc, firstOpts));

		ShowcaseView.ConfigOptions secondOpts = new ShowcaseView.ConfigOptions();
		secondOpts.showcaseId = 1;

		showcases.addView(new ShowcaseViews.ItemViewProperties(R.id.btn_drop,
				R.string.showcase_cookie_title, R.string.showcase_cookie_desc, secondOpts));

		RelativeLayout.LayoutParams wrapContent = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		wrapContent.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		wrapContent.addRule(RelativeLayout.ALIGN_PARENT_LEFT);

		Resources r = getActivity().getResources();
		// Converts 12 dp to pixels; at density 2.0 that is 24 px, and the int cast truncates, so
		// 1.33 gives 15.
		int pad12 = (int) (12.0 * r.getDisplayMetrics().density);
		wrapContent.setMargins(pad12, pad12, pad12, pad12);

		ShowcaseView.ConfigOptions thirdOpts = new ShowcaseView.ConfigOptions();
		thirdOpts.showcaseId = 2;
		// Only the last step overrides where its button sits, at the bottom-left with those
		// margins.
		thirdOpts.buttonLayoutParams = wrapContent;

		showcases.addView(new ShowcaseViews.ItemViewProperties(R.id.btn_call,
				R.string.showcase_call_title, R.string.showcase_call_desc, thirdOpts));

		// The flag is written once show() returns; commit() writes it synchronously.
		showcases.show();

		// remember that the showcases completed
		mShowcasePrefs.edit().putBoolean(KEY_SHOWCASESRAN, true).commit();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View v = inflater.inflate(R.layout.device_fragment, container, false);
		
		mDropButton = (Button) v.findViewById(R.id.btn_drop);
		mDropButton.setOnClickListener(mDropListener);

		mCallButton = (Button) v.findViewById(R.id.btn_call);
		mCallButton.setOnClickListener(mCallListener);

		mHomeButton = (Button) v.findViewById(R.id.btn_home_mode);
		mHomeButton.setOnClickListener(mHomeModeListener);

		ImageView ivHelp = (ImageView) v.findViewById(R.id.image_help);
		ivHelp.setOnClickListener(mHelpListener);
		
		// Restores the button layout from mAwayMode, so a fragment created in away mode starts
		// with call and drop hidden.
		setButtonsHomeEnabled(mAwayMode);
		return v;
	}

	@Override
	public void onDestroy() {
		// The receiver sits on the app-wide LocalBroadcastManager and outlives the view, so it
		// must be removed here, while getActivity() still works.
		unregisterBroadcastReceiver();
		mCookieDropHandler.invalidate();
		super.onDestroy();
	}

	/**
	 * INVISIBLE hides call and drop but keeps their layout space, so the home button does not move
	 * between modes.
	 */
	private void setButtonsHomeEnabled(boolean isAway) {
		if(isAway) {
			mHomeButton.setText(R.string.disable_home_mode);
			mCallButton.setVisibility(View.INVISIBLE);
			mDropButton.setVisibility(View.INVISIBLE);
		} else {
			mHomeButton.setText(R.string.enable_home_mode);
			mCallButton.setVisibility(View.VISIBLE);
			mDropButton.setVisibility(View.VISIBLE);
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Neither the request code nor the result code is checked: any result whose extras carry
		// an error string gets a dialog.
		String errorMessage = null;
		if (data != null) {
			errorMessage = data.getExtras().getString(Extras.EXTRA_ERRORS);
		}
		if (errorMessage != null) {
			showErrorDialog(errorMessage);
		}
	}

	private void showErrorDialog(String errorMessage) {

		if (errorMessage != null) {
			new AlertDialog.Builder(getActivity())
			.setMessage(errorMessage)
			.setPositiveButton(android.R.string.ok,
					new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					dialog.cancel();
				}
			}).show();
		}
	}
	
	/**
	 * SCREEN_OFF_TIMEOUT is in milliseconds; if the setting is missing the value stays 0 and no
	 * warning is shown.
	 */
	private void checkPowerSettings() {
		// Ensure app is not going to go to sleep
		int screenOffTimeout = 0;
		try {
			screenOffTimeout = Settings.System.getInt(getActivity().getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT);
		} catch (Settings.SettingNotFoundException e1) {
			e1.printStackTrace();
		}
		// For example, 120000 warns and logs, while 30000 passes silently.
		if (screenOffTimeout > 60*1000) {  // limit of 1 minute
			// notify the user as to why they might want to fix this
			Crashlytics.log(Log.WARN, TAG, "Screen timeout duration: "+screenOffTimeout);
			new AlertDialog.Builder(getActivity())
				.setTitle(R.string.warning_screen_timeout_title)
				.setMessage(R.string.warning_screen_timeout)
				.setNegativeButton("Ignore", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				})
				.setPositiveButton("Power settings", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Intent intent = new Intent(Settings.ACTION_DISPLAY_SETTINGS);
						// startActivity would throw if no activity handled the display-settings
						// action, so the dialog only closes in that case.
						if (isIntentAvailable(getActivity(), intent)) {
							getActivity().startActivity(intent);
						} else {
							dialog.dismiss();
						}
					}
				})
				.create().show();
		}
	}
	
	private void kindleCheck() {
		if(isKindle()) {
			// Registered before the plug check, so later connect and disconnect events toggle
			// keep-screen-on even if the device starts unplugged.
			configureBroadcastReceiver(); // start monitoring for power events
			// notify the user as to why they might want to fix this
			if(!isPluggedIn()) {
				new AlertDialog.Builder(getActivity())
					.setTitle(R.string.dialog_title_kindle)
					.setMessage(R.string.dialog_message_kindle)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					})
					.create().show();
			} else {
				// Already charging, so no connect event will arrive; the screen is kept on right
				// away.
				getScreenWakelock();
			}
		}
	}

	/**
	 * InlinedApi is suppressed for the API 17 wireless constant, which is only compared behind the
	 * version check.
	 */
	@SuppressLint("InlinedApi") private boolean isPluggedIn() {
		boolean isPlugged = false;  // defaults to "not plugged in"

		IntentFilter batteryStatusFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
		// With a null receiver this returns the current sticky battery-changed intent and
		// registers nothing.
		Intent batteryStatus = getActivity().registerReceiver(null, batteryStatusFilter);
		// The default 0 matches none of the plug constants, giving false.
		int chargePlug = batteryStatus.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0);
		
		// the isPlugged clause changes on API level 17+
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			isPlugged =  (chargePlug == BatteryManager.BATTERY_PLUGGED_USB) ||
					(chargePlug ==  BatteryManager.BATTERY_PLUGGED_AC) ||
					(chargePlug ==  BatteryManager.BATTERY_PLUGGED_WIRELESS);
		} else {
			isPlugged =  (chargePlug == BatteryManager.BATTERY_PLUGGED_USB) ||
					(chargePlug ==  BatteryManager.BATTERY_PLUGGED_AC);
		}
		
		return isPlugged;
	}

	private boolean isKindle() {
		// Exact, case-sensitive match on one manufacturer string; any other device skips the power
		// checks.
		return Build.MANUFACTURER.equals("Amazon");
	}
	
	private void getScreenWakelock() {
		// FLAG_KEEP_SCREEN_ON holds the screen on only while this activity's window is visible;
		// clearing the flag is the whole release.
		getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}
	
	private void releaseScreenWakelock() {
		try {
			getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		} catch (NullPointerException e) {
			Crashlytics.logException(e);
		}
	}

	private void configureBroadcastReceiver() {
		// Removing the previous receiver first leaves only one registered across repeated
		// home-mode starts.
		unregisterBroadcastReceiver();
        mPowerBroadcastReceiver = new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
            	// once connected, request a wakelock or drop the wakelock if disconnected
            	if(intent.getAction().equals(Intent.ACTION_POWER_CONNECTED)) {
            		getScreenWakelock();
            	} else if(intent.getAction().equals(Intent.ACTION_POWER_DISCONNECTED)) {
            		releaseScreenWakelock();
            	}
            }
        };
        
        // The receiver listens on local broadcasts, so it hears these actions only when something
        // re-posts them in-process, as BatteryEventBroadcastReceiver does.
        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(getActivity().getApplicationContext());
        broadcastManager.registerReceiver(mPowerBroadcastReceiver, new IntentFilter(Intent.ACTION_POWER_CONNECTED));
        // One receiver under two filters; a single unregisterReceiver call removes both
        // registrations.
        broadcastManager.registerReceiver(mPowerBroadcastReceiver, new IntentFilter(Intent.ACTION_POWER_DISCONNECTED));
	}
	
	private void unregisterBroadcastReceiver() {
		if(mPowerBroadcastReceiver != null) {
			// Calls getActivity(), so this must run while the fragment is attached.
			LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(getActivity().getApplicationContext());
			broadcastManager.unregisterReceiver(mPowerBroadcastReceiver);
		}
	}
	
	public static boolean isIntentAvailable(Context context, Intent intent) {
		final PackageManager packageManager = context.getPackageManager();
		List<ResolveInfo> list = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
		// MATCH_DEFAULT_ONLY counts only activities that an implicit startActivity can reach; an
		// empty list gives false.
		return list.size() > 0;
	}
	
	public interface DeviceFragmentInterface {
		public void startAwayMode(Device device);
		public void stopAwayMode(Device device);
		public void startVideoCall(Device device);
	}
}
