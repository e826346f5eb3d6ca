/*
 * At process start, creates the API client singleton with the application context and starts the
 * conference service before any activity runs.
 */
package com.ralnetro.icpooch;

import android.app.Application;
import android.content.Intent;

import com.ralnetro.icpooch.api.APIv1Client;
import com.ralnetro.icpooch.conference.ElviriaService;

public class IcpoochApplication extends Application {

	@Override
	public void onCreate() {
		super.onCreate();
		APIv1Client.getInstance(this);
		startElviRiaService();
	}

	private void startElviRiaService() {
		Intent elviRiaService = ElviriaService.intentToInitialize(this);
		startService(elviRiaService);
	}
}
