/*
 * Stand-in for the ShowcaseView library (com.espian.showcaseview), which no registry serves:
 * shows its items' overlays one after another.
 */
package com.espian.showcaseview;

import android.app.Activity;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public class ShowcaseViews {

	public static class ItemViewProperties {
		final int viewId;
		final int titleResId;
		final int messageResId;
		final ShowcaseView.ConfigOptions options;

		public ItemViewProperties(int viewId, int titleResId, int messageResId, ShowcaseView.ConfigOptions options) {
			this.viewId = viewId;
			this.titleResId = titleResId;
			this.messageResId = messageResId;
			this.options = options;
		}
	}

	private final Activity activity;
	private final List<ItemViewProperties> items = new ArrayList<ItemViewProperties>();

	public ShowcaseViews(Activity activity) {
		this.activity = activity;
	}

	public void addView(ItemViewProperties properties) {
		items.add(properties);
	}

	public void show() {
		if (items.isEmpty() || activity.isFinishing()) {
			return;
		}
		ItemViewProperties item = items.remove(0);
		ShowcaseView view = new ShowcaseView(activity, activity.findViewById(item.viewId), item.titleResId,
				item.messageResId, item.options, new Runnable() {
					@Override
					public void run() {
						show();
					}
				});
		((ViewGroup) activity.getWindow().getDecorView()).addView(view,
				new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
	}
}
