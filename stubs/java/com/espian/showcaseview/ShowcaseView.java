/*
 * Stand-in for the ShowcaseView library (com.espian.showcaseview), which no registry serves:
 * a plain overlay that shows a title and a text over the view it explains, with a button
 * that closes it.
 */
package com.espian.showcaseview;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class ShowcaseView extends RelativeLayout {

	public static class ConfigOptions {
		public int showcaseId;
		public RelativeLayout.LayoutParams buttonLayoutParams;
	}

	ShowcaseView(final Activity activity, View target, int titleRes, int textRes, ConfigOptions options,
			final Runnable onClose) {
		super(activity);
		setBackgroundColor(Color.argb(200, 0, 0, 0));
		setClickable(true);

		LinearLayout texts = new LinearLayout(activity);
		texts.setOrientation(LinearLayout.VERTICAL);
		TextView title = new TextView(activity);
		title.setText(titleRes);
		title.setTextColor(Color.WHITE);
		title.setTextSize(22);
		TextView text = new TextView(activity);
		text.setText(textRes);
		text.setTextColor(Color.WHITE);
		texts.addView(title);
		texts.addView(text);
		RelativeLayout.LayoutParams textParams = new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		if (target != null) {
			// over the explained view: just above it, or below it when it is near the top
			int[] location = new int[2];
			target.getLocationInWindow(location);
			textParams.topMargin = location[1] > 200 ? location[1] - 200 : location[1] + target.getHeight();
			textParams.leftMargin = location[0];
		} else {
			textParams.addRule(CENTER_IN_PARENT);
		}
		addView(texts, textParams);

		Button ok = new Button(activity);
		ok.setText(android.R.string.ok);
		RelativeLayout.LayoutParams buttonParams = options.buttonLayoutParams;
		if (buttonParams == null) {
			buttonParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			buttonParams.addRule(ALIGN_PARENT_BOTTOM);
			buttonParams.addRule(ALIGN_PARENT_RIGHT);
		}
		addView(ok, buttonParams);
		ok.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				((ViewGroup) getParent()).removeView(ShowcaseView.this);
				onClose.run();
			}
		});
	}
}
