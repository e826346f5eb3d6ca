/*
 * A page of the setup tutorial. create() returns a WifiSelectFragment for page 1 and a plain page
 * for every other index. Plain pages choose their layout from the page number stored in their
 * arguments.
 */
package com.ralnetro.icpooch.tutorial;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ralnetro.icpooch.R;

public class TutorialFragment extends Fragment implements PagerFragmentLifecycle {
	private static final String PAGE = "page";

    public static TutorialFragment create(int page) {
        TutorialFragment fragment = null;
        // Page 1 gets no PAGE argument; only the plain pages carry one.
        if(page == 1) {
            fragment = new WifiSelectFragment();
        } else {
            fragment = new TutorialFragment();
            Bundle args = new Bundle();
            args.putInt(PAGE, page);
            fragment.setArguments(args);
        }

        return fragment;
    }

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// The intro layout is the default for page 0 and for any number the switch does not list.
		int resId = R.layout.tut_page_intro;
		// Relies on the arguments that create() sets; a fragment built any other way has none to
		// read.
		int page = getArguments().getInt(PAGE);
		switch (page) {
		case 2:
				resId = R.layout.tut_page_turn_on;
				break;
		case 3:
				resId = R.layout.tut_page_hold_phone;
				break;
		case 4:
				resId = R.layout.tut_page_hold_til_vibrate;
				break;
		case 5:
				resId = R.layout.tut_page_countdown;
				break;
		}
		return inflater.inflate(resId, container, false);
	}

	@Override
	public void onResumeFragment() {
		Log.d("Tutorial fragment", "on resume fragment");
	}

	@Override
	public void onPauseFragment() {
		Log.d("Tutorial fragment", "on pause fragment");

	}

}
