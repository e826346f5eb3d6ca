/*
 * A tutorial page fragment where the user picks a Wi-Fi network, from scan results or typed by
 * hand, and enters its password; the result is passed to the host activity as a WifiConfiguration.
 * onCreate registers a receiver for scan results, and both onResume and the refresh button start a
 * scan. Each broadcast merges the scanned SSIDs into mWifiList, which backs the spinner, and then
 * restores the selection from the host's config or the connected network. Spinner selections and
 * onPauseFragment send the current config to the host through WifiConfigHandler. onAttach requires
 * the host to implement that interface.
 */
package com.ralnetro.icpooch.tutorial;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.ralnetro.icpooch.R;
import com.ralnetro.icpooch.api.DataValidator;

import java.util.ArrayList;
import java.util.List;

public class WifiSelectFragment extends TutorialFragment
												implements AdapterView.OnItemSelectedListener {
	private static final String TAG = "WifiSelectFragment";
	
	/**
	 * The host activity, set in onAttach; it holds the chosen config between pages and is read
	 * back when the spinner selection is restored.
	 */
	private WifiConfigHandler mWifiConfigHandler;
	private Spinner mNetworkSpinner;
	private EditText mWifiPassword;
	private CheckBox mShowPwCheckbox;
	private ProgressBar mProgressBar;
	private ImageButton mRefreshButton;
	private ImageView mImageView;
    private WifiManager mWifiManager;
    /**
     * Backs mSpinnerAdapter directly, so it is changed in place and then followed by
     * notifyDataSetChanged; once filled, its last entry is the Other prompt.
     */
    private List<String> mWifiList;
    private ArrayAdapter<String> mSpinnerAdapter;
    private DataValidator mValidator;

    private EditText mNetworkName;
	
	/**
	 * Implemented by the host activity; setWifiConfig receives null when no real network is
	 * selected.
	 */
	public interface WifiConfigHandler {
		public WifiConfiguration getWifiConfig();
		public void setWifiConfig(WifiConfiguration newWifiConfig);
	}
	
	private BroadcastReceiver mWifiScanReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			
			// Check if this is initial scan
			if (mWifiList.isEmpty()) {
				// Add other option to list
				mWifiList.add("Other ...");
			}
			List<ScanResult> results = mWifiManager.getScanResults();
	        for (ScanResult result : results) {
	        	// Scanned names are inserted at the front, so the Other prompt added on the first
	        	// broadcast stays last; SSIDs that are empty are skipped, and enclosing double
	        	// quotes are removed, so a quoted Cafe becomes Cafe.
	        	if (! mWifiList.contains(result.SSID) && !result.SSID.isEmpty()) {
	        		mWifiList.add(0, result.SSID.replaceAll("^\"|\"$", "")); 
	        	}
	        }
			// If adapter is not attached to spinner, do so now
			if (mNetworkSpinner.getAdapter() == null) {
				// The adapter is attached only once the first scan has produced entries.
				mNetworkSpinner.setAdapter(mSpinnerAdapter);
			}
			
			mSpinnerAdapter.notifyDataSetChanged();
			// Front insertions shift positions, so the stored or connected network is looked up
			// and selected again.
			setSpinnerToCurrentNetwork();
			// Undoes what the refresh button did before starting its scan.
			mProgressBar.setVisibility(View.GONE);
			mRefreshButton.setVisibility(View.VISIBLE);
		}  
    };
    
    /**
     * Uses the SSID the host already holds and falls back to the connected network, with its
     * quotes stripped so it matches the list entries; the first equal entry is selected, and when
     * nothing matches the selection is left unchanged.
     */
    private void setSpinnerToCurrentNetwork() {
    	String currentNetwork;
    	
    	if (mWifiConfigHandler.getWifiConfig() == null) {
    		WifiInfo currentWifiInfo = mWifiManager.getConnectionInfo();
	    	currentNetwork = currentWifiInfo.getSSID() == null ? null : currentWifiInfo.getSSID().replaceAll("^\"|\"$", "");
    	} else {
    		currentNetwork = mWifiConfigHandler.getWifiConfig().SSID;
    	}
    	
    	String nextNetwork;
    	
    	for (int i = 0; i < mSpinnerAdapter.getCount(); i++) {
    		nextNetwork = mSpinnerAdapter.getItem(i);
    		// equals with a null name is false, so nothing is selected when no SSID is known.
    		if (nextNetwork.equals(currentNetwork)) {
    			mNetworkSpinner.setSelection(i);
    			break;
    		}
    	}
    }
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		
		// This makes sure that the container activity has implemented
        // the callback interface. If not, it throws an exception
        try {
            mWifiConfigHandler = (WifiConfigHandler) activity;
        } catch (ClassCastException e) {
            throw new RuntimeException("Activity must implement WifiConfigHandler");
        }

	}
	
		
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
        mValidator = new DataValidator(getActivity());
        
        mWifiManager = (WifiManager) getActivity()
                          .getSystemService(Context.WIFI_SERVICE);
        mWifiList = new ArrayList<String>();
        // The adapter works on mWifiList itself rather than a copy, which is why later list edits
        // show up after notifyDataSetChanged.
        mSpinnerAdapter = new ArrayAdapter<String>(
                                 	getActivity(),
                                 	android.R.layout.simple_spinner_item,
                                 	mWifiList) {
				        @Override
				        public View getDropDownView(int position, View convertView,
				                ViewGroup parent) {
				            if (convertView == null) {
				                // Inflates the dropdown layout only when no recycled view is
				                // passed in; the cast below relies on that layout's root being a
				                // TextView.
				                convertView = getLayoutInflater(null).inflate(
				                        android.R.layout.simple_spinner_dropdown_item, parent, false);
				            }
				            TextView textView = (TextView) convertView;
				            textView.setText(getItem(position));
				            return convertView;
				        }
				    };
			    
		// Registered here and unregistered in onDestroy, so scan results arrive for the fragment's
		// whole life, not only while it is visible.
		getActivity().registerReceiver(mWifiScanReceiver, 
                							new IntentFilter(
                								WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));  
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
	        Bundle savedInstanceState) {
		
		// Inflate the layout
	    final View v = inflater.inflate(R.layout.tut_page_wifi_select, container, false);
	    

	    // Wifi cloud image
	    mImageView = (ImageView) v.findViewById(R.id.wifi_cloud);
	    
	    // Spinner
	    mNetworkSpinner = (Spinner) v.findViewById(R.id.spinner_network);
	    // The fragment handles selections itself; they open the Other dialog or update the host.
	    mNetworkSpinner.setOnItemSelectedListener(this);
	    
	    
	    // Wifi password field
	    mWifiPassword = (EditText) v.findViewById(R.id.et_wifi_pw);
	    
	    // Show password checkbox
	    mShowPwCheckbox = (CheckBox) v.findViewById(R.id.check_show_pw);
	    mShowPwCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// save the current cursor position
				int selectionEnd = mWifiPassword.getSelectionEnd();
				
				// Unchecked masks the password; checked shows it as typed.
				if (!isChecked) {
					mWifiPassword.setTransformationMethod(PasswordTransformationMethod.getInstance());
				} else {
					mWifiPassword.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
				}
				
				// Changing the transformation method moves the cursor, so the saved position is
				// put back.
				mWifiPassword.setSelection(selectionEnd);
			}
		});
	       
	    // Progress spinner
	    mProgressBar = (ProgressBar) v.findViewById(R.id.progressBar1);
	   
	    mRefreshButton = (ImageButton) v.findViewById(R.id.btn_refresh);
	    mRefreshButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mProgressBar.setVisibility(View.VISIBLE);
				// v here is the refresh button; it stays hidden until the scan receiver shows it
				// again.
				v.setVisibility(View.INVISIBLE);
				// Results arrive later through mWifiScanReceiver.
				mWifiManager.startScan();
			}
	    	
	    });
	    
	    
	    return v;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Starts a new scan on every resume; the receiver then updates the list and the selection.
		mWifiManager.startScan();
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		// The fragment saves no state of its own; the list is refilled by the scan started in
		// onResume.
		super.onSaveInstanceState(outState);
	}
	
	@Override
	public void onDestroy() {
		// Matches the registration in onCreate.
		getActivity().unregisterReceiver(mWifiScanReceiver);
		super.onDestroy();
	}
    
	/**
	 * True only when a real network is selected; the password is not checked, so an empty one
	 * passes.
	 */
	public boolean isConfigValid() {
		Object selectedNetwork = mNetworkSpinner.getSelectedItem();
		return selectedNetwork != null && ! selectedNetwork.toString().isEmpty() && ! isOtherSelected();
	}
	
    /**
     *  Returns config from view, or null if no network is selected
     *  @return config
     */
    private WifiConfiguration getWifiConfig() {
    	WifiConfiguration config;
    	
    	// Checks whether user has selected a network
    	if (mWifiList.isEmpty() || mNetworkSpinner.getSelectedItem() == null || isOtherSelected()) {
    		config = null;
    	} else {
    		config = new WifiConfiguration();
    		
	    	// Stored as shown, without quotes, which is the form setSpinnerToCurrentNetwork
	    	// compares against.
	    	config.SSID = mNetworkSpinner.getSelectedItem().toString();
	    	// An empty field gives an empty key, not null.
	    	config.preSharedKey = mWifiPassword.getText().toString();
    	}
    	
    	return config;
    }


	/**
	 * The last position is the Other prompt and opens a dialog for a name; any other position
	 * sends the new config straight to the host.
	 */
	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position,
			long id) {
		
		// If "Other ..." was selected
		if (position == mWifiList.size() - 1) {
			
			final EditText networkNameField = new EditText(getActivity());
			
			new AlertDialog.Builder(getActivity())
		    .setTitle("Enter network name")
		    .setView(networkNameField)
		    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
		        public void onClick(DialogInterface dialog, int which) { 
		        	String newNetworkName = networkNameField.getText().toString();
		            
		        	// Add network name to spinner
		        	if (! mWifiList.contains(newNetworkName)) {
		        		// Typed names are also inserted at the front, which keeps Other last; a
		        		// name already in the list is not added again.
		        		mWifiList.add(0, newNetworkName);
		        		mSpinnerAdapter.notifyDataSetChanged();
		        	}
		        	
		        	// Select first option
		        	mNetworkSpinner.setSelection(0);
		        	// Remove alert
		        	dialog.dismiss();
		        	// Update data model
		        	updateCurrentWifiConfig();
		        }
		     })
		    .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
		        public void onClick(DialogInterface dialog, int which) {
		        	// Cancelling leaves the spinner on the Other entry, so the host is not updated
		        	// until another selection or onPauseFragment.
		        	dialog.cancel();
		        }
		     }).show(); 
			
		} else {
			updateCurrentWifiConfig();
		}
	}

	/** "Other ..." is the last entry: a prompt for a network's name, not a network. */
	private boolean isOtherSelected() {
		// With nothing selected the position is -1, and with an empty list size minus one is also
		// -1, so an empty list counts as Other selected.
		return mNetworkSpinner.getSelectedItemPosition() == mWifiList.size() - 1;
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
		// Do nothing
	}


	/**
	 * Stores the current selection on the host, or null if none is usable.
	 */
	@Override
	public void onPauseFragment() {
		// Store the current config
		updateCurrentWifiConfig();
	}
	
	/**
	 * Sends null when no real network is selected; this clears the host's config, so
	 * setSpinnerToCurrentNetwork falls back to the connected network.
	 */
	private void updateCurrentWifiConfig() {
		mWifiConfigHandler.setWifiConfig(getWifiConfig());
	}

}
