/*
 * On a fresh start, shows the device passed in the intent; otherwise it asks APIv1Client for the
 * user's devices and shows the first one, or starts TutorialActivity for a result when there is
 * none. A device returned from setup is shown, and any other result closes this activity. Showing
 * a device replaces the content frame with a DeviceFragment that carries the device and the
 * away-mode flag.
 */
package com.ralnetro.icpooch;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.ralnetro.icpooch.api.APIv1Client;
import com.ralnetro.icpooch.api.BaseResultHandler;
import com.ralnetro.icpooch.api.Device;
import com.ralnetro.icpooch.tutorial.TutorialActivity;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Shows the user's treat camera; sets one up first when the user has none.
 */
public class MainActivity extends Activity {

	/**
	 * Request code for the tutorial, matched in onActivityResult.
	 */
	private static final int REQUEST_SETUP = 1;

	private BaseResultHandler mDeviceListHandler;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		mDeviceListHandler = new BaseResultHandler(this) {

			@Override
			public void onSuccess(JSONObject response) {
				JSONArray devices = response.optJSONArray(APIv1Client.DEVICE_LIST);
				Device device = null;
				// Only the first entry is used; a missing or empty array, or a first entry without
				// a guid, leads to setup.
				if (devices != null && devices.length() > 0) {
					device = Device.fromJson(devices.optJSONObject(0));
				}
				if (device != null) {
					showDevice(device, false);
				} else {
					startActivityForResult(new Intent(MainActivity.this, TutorialActivity.class), REQUEST_SETUP);
				}
			}

			@Override
			public void onFailure(JSONObject errorResponse) {
				// A failure only shows a toast; neither a retry nor setup starts.
				Toast.makeText(MainActivity.this, R.string.error_network_connection, Toast.LENGTH_LONG).show();
			}
		};

		// Skipped on recreation, where the fragment manager restores the DeviceFragment already
		// shown.
		if (savedInstanceState == null) {
			Device device = (Device) getIntent().getSerializableExtra(Extras.EXTRA_DEVICE);
			if (device != null) {
				// Away mode comes only from the intent; devices from the list or from setup are
				// always shown with it off.
				showDevice(device, getIntent().getBooleanExtra(Extras.EXTRA_AWAY_MODE, false));
			} else {
				APIv1Client.getInstance(this).getDeviceList(mDeviceListHandler);
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == REQUEST_SETUP) {
			// Any other result code, or no data, ends the activity.
			if (resultCode == RESULT_OK && data != null) {
				showDevice((Device) data.getSerializableExtra(Extras.EXTRA_DEVICE), false);
			} else {
				finish();
			}
		}
	}

	@Override
	protected void onDestroy() {
		mDeviceListHandler.invalidate();
		super.onDestroy();
	}

	private void showDevice(Device device, boolean awayMode) {
		Bundle args = new Bundle();
		args.putSerializable(Extras.EXTRA_DEVICE, device);
		args.putBoolean(Extras.EXTRA_AWAY_MODE, awayMode);
		Fragment fragment = new DeviceFragment();
		fragment.setArguments(args);
		getFragmentManager().beginTransaction()
			.replace(R.id.content_frame, fragment)
			.commit();
	}
}
