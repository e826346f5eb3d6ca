package com.ralnetro.icpooch.tutorial;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ralnetro.icpooch.R;

/** Shown while the new device reports to the cloud; its button calls cancelSetup. */
public class LoadingScreenFragment extends Fragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.loading_screen, container, false);
	}
}
