package com.tallera.android.lib.activity.actionbar;

import android.content.res.Configuration;
import android.view.View;

/**
 * Sets up the buttons of an activity's own action bar.
 */
public abstract class AbstractActionBarHelper {

	/** The activity's layout holding the bar. */
	protected final View layout;

	public AbstractActionBarHelper(View layout) {
		this.layout = layout;
	}

	public abstract void onConfigurationChanged(Configuration newConfig);

	public abstract void initButtons();
}
