/*
 * A six-page setup tutorial in a ViewPager with a circle indicator. The Next button moves forward
 * a page. On the last page it starts a blinkup with the wifi configuration that the page 1
 * fragment saved through WifiConfigHandler. A successful blinkup result, request code 5, vibrates,
 * plays the notification sound and launches BlinkupCompleteActivity. Its OK result is passed back
 * to this activity's caller, and a cancel returns to the wifi page. Page changes update the button
 * text and go to PageChangeNotifier, which the adapter fills as it creates fragments.
 */
package com.ralnetro.icpooch.tutorial;

import android.content.Intent;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.net.wifi.WifiConfiguration;
import android.os.Bundle;
import android.os.Vibrator;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.NavUtils;
import android.support.v4.app.TaskStackBuilder;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.ralnetro.icpooch.R;
import com.drarevel.blinkup.BlinkupController;
import com.viewpagerindicator.CirclePageIndicator;

public class TutorialActivity extends FragmentActivity
        implements WifiSelectFragment.WifiConfigHandler {

	/**
	 * Request code for BlinkupCompleteActivity; it must differ from 5, which onActivityResult
	 * treats as the blinkup flow.
	 */
	private static final int REQUEST_POST_BLINKUP = 99;
	/**
	 * Both the page count and, as NUM_PAGES - 1 = 5, the index of the countdown page.
	 */
	private static final int NUM_PAGES = 6;
	private static final String TAG = "TutorialAcivity";
	public static final String WIFI_NAME = "ssid";
	public static final String WIFI_PASSWORD = "passphrase";
	private ViewPager mPager;
	private BlinkupController mBlinkupController;
	private String mDrareVelAPIKey;
	private CirclePageIndicator mIndicator;
	private TutorialViewPagerAdapter<TutorialFragment> mAdapter;
	private Button mNextButton;
	private ViewPager.OnPageChangeListener mPageChangeListener;
    private PageChangeNotifier mNotifier;
    /**
     * Null until the wifi fragment calls setWifiConfig; startBlinkup checks for this.
     */
    private WifiConfiguration mSavedWifiConfig;

    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tutorial_view_pager);
        getActionBar().setDisplayHomeAsUpEnabled(true);

        mAdapter = new TutorialViewPagerAdapter<>(getSupportFragmentManager());
		mPager = (ViewPager) findViewById(R.id.pager);
		mPager.setAdapter(mAdapter);
		mNextButton = (Button) findViewById(R.id.btn_next);
		mNextButton.setOnClickListener(mListener);
		mPageChangeListener = new FragmentPageChangeListener();
        mNotifier = new PageChangeNotifier();
		mPager.setOnPageChangeListener(mPageChangeListener);

		mBlinkupController = BlinkupController.getInstance();
		mBlinkupController.countdownSeconds = 5;

		// Get the API key from resources; it is passed to the blinkup
		// controller when a blinkup is launched
		mDrareVelAPIKey = getString(R.string.drarevel_api_key);

		// Set up the circle page indicator on the view pager and have it
		// report page changes to the same listener
		mIndicator = (CirclePageIndicator) findViewById(R.id.indicator);
		mIndicator.setViewPager(mPager);
		mIndicator.setOnPageChangeListener(mPageChangeListener);
		mIndicator.setSnap(true);
	}

    @Override
    protected void onResume() {
        super.onResume();
        // Next is disabled when a blinkup starts, so it is re-enabled on return to let the user
        // try again.
        mNextButton.setEnabled(true);
    }

    private View.OnClickListener mListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// With 6 pages the last index is 5. Only there does a click start the blinkup,
			// otherwise it advances one page.
			if (mPager.getCurrentItem() == mPager.getAdapter().getCount() - 1) {
				// disable the next button which currently says start countdown
				mNextButton.setEnabled(false);
				startBlinkup();
			} else {
				mPager.setCurrentItem(mPager.getCurrentItem() + 1, true);
			}
		}
	};

	protected void startBlinkup() {
        if(mSavedWifiConfig == null) {
            Toast.makeText(TutorialActivity.this, R.string.check_wifi_info, Toast.LENGTH_SHORT).show();
            // Page 1 is the WifiSelectFragment. The page change also re-enables Next through
            // onPageSelected.
            mPager.setCurrentItem(1, true);
        } else {
            String ssid = mSavedWifiConfig.SSID;
            String passphrase = mSavedWifiConfig.preSharedKey;
            Log.i(TAG, "Wifi ssid: " + ssid);
            mBlinkupController.setupDevice(TutorialActivity.this, ssid, passphrase,
                        mDrareVelAPIKey, errorHandler);
        }
	}

	private class FragmentPageChangeListener implements ViewPager.OnPageChangeListener {

        /**
         * Starts at -1, so the first page change has no previous page to pause.
         */
        int currentPage = -1;

		@Override
		public void onPageScrollStateChanged(int state) {
		}

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		}

		@Override
		public void onPageSelected(int page) {
			switch (page) {
                case NUM_PAGES -1:
				mNextButton.setText(R.string.start_countdown);
				break;

                default:
				mNextButton.setText(R.string.next);
				break;
			}
			mNextButton.setEnabled(true);
            // The previous page is passed before currentPage is overwritten.
            mNotifier.onPageChange(page, currentPage);
            currentPage = page;
		}

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.i(TAG, "onActivityResult requst:" + requestCode + " result:" + resultCode);
		// 5 is the request code of the blinkup flow
		if (requestCode == 5 && resultCode == RESULT_OK) {
			// Signal success with a vibration and a notification sound
			Vibrator v = (Vibrator) getSystemService(VIBRATOR_SERVICE);
			v.vibrate(500);
			// Play a notification
			Uri notification = RingtoneManager
					.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
			Ringtone r = RingtoneManager.getRingtone(
					getApplicationContext(), notification);
			if (r != null) {
				r.play();
			}

			// Launch the new activity
			Intent completeIntent = new Intent(this, BlinkupCompleteActivity.class);
			startActivityForResult(completeIntent, REQUEST_POST_BLINKUP);
		} else if(requestCode == REQUEST_POST_BLINKUP && resultCode == RESULT_OK) {
            if(data != null) {
                setResult(RESULT_OK, data);
            }
            finish();
        } else if(requestCode == REQUEST_POST_BLINKUP && resultCode == RESULT_CANCELED) {
            // Returns to the wifi page so the network can be corrected before another try.
            mPager.setCurrentItem(1, true);

        }
	}

	@Override
	public void onBackPressed() {
		// Back on the first page cancels the tutorial; on any other page it goes to the previous
		// page.
		if (mPager.getCurrentItem() == 0) {
            setResult(RESULT_CANCELED);
			finish();
		} else {
			mPager.setCurrentItem(mPager.getCurrentItem() - 1, true);
		}
	}

	private class TutorialViewPagerAdapter<T extends TutorialFragment> extends FragmentPagerAdapter {

		public TutorialViewPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public T getItem(int position) {
            // Each created fragment is registered at its page position, so the notifier's index
            // matches the pager page.
            TutorialFragment fragment = TutorialFragment.create(position);
            mNotifier.registerFragment(fragment, position);
			return (T) fragment;
		}

		@Override
		public int getCount() {
			return NUM_PAGES;
		}

	}

	/* Error handler for server errors reported by the blinkup controller */
	private BlinkupController.ServerErrorHandler errorHandler = new BlinkupController.ServerErrorHandler() {

		@Override
		public void onError(String error) {
			Toast.makeText(TutorialActivity.this, error, Toast.LENGTH_SHORT).show();
		}
	};

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
		// Handle presses on the action bar items
		switch (item.getItemId()) {
		case android.R.id.home:
			// Up navigation rebuilds the parent's task stack when needed; otherwise it returns to
			// the existing parent and clears the activities above it.
			Intent upIntent = NavUtils.getParentActivityIntent(TutorialActivity.this);
			if (NavUtils.shouldUpRecreateTask(TutorialActivity.this, upIntent)) {
				TaskStackBuilder.create(this).addNextIntentWithParentStack(upIntent).startActivities();
			} else {
				upIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				NavUtils.navigateUpTo(this, upIntent);
			}
			result = true;
			break;
		default:
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}

    @Override
    public void setWifiConfig(WifiConfiguration config) {
        // Called by WifiSelectFragment; startBlinkup reads the SSID and preSharedKey from this
        // object.
        mSavedWifiConfig = config;
    }

    @Override
    public WifiConfiguration getWifiConfig() {
        return mSavedWifiConfig;
    }
}
