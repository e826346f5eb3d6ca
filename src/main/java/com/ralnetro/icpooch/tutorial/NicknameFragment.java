package com.ralnetro.icpooch.tutorial;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ralnetro.icpooch.R;

/** Asks for the new device's nickname; its button calls setNickname. */
public class NicknameFragment extends Fragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.nickname_page, container, false);
	}
}
