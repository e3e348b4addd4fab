/*
 * Starts Crashlytics through Fabric when the crashlytics_enabled boolean resource is true. It then
 * attaches custom keys for the build type, app name, platform, OS version and app version strings
 * to crash reports. Because the flag comes from resources, a build can turn crash reporting off
 * without code changes.
 */
package com.taldavo.android.member.tracking;

import android.app.Activity;

import com.taldavo.android.member.R;
import com.taldavo.android.member.util.LogUtil;
import com.taldavo.android.member.util.Utils;
import com.crashlytics.android.Crashlytics;

import io.fabric.sdk.android.Fabric;

public class CrashlyticsInitializer {

	private static final String LOG_TAG = CrashlyticsInitializer.class.getName();

	/**
	 * Initialize Crashlytics if it's enabled
	 */
	public static void initialize(Activity parent) {

		boolean crashlyticsEnabled = parent.getResources().getBoolean(R.bool.crashlytics_enabled);

		if (crashlyticsEnabled) {
			LogUtil.d(LOG_TAG, "initializing crashlytics");
			// Fabric.with must run before the getInstance() calls below, because they use the kit
			// it registers.
			Fabric.with(parent, new Crashlytics());
			Crashlytics.getInstance().core.setBool("internal", parent.getResources().getBoolean(R.bool.internal_build));
			Crashlytics.getInstance().core.setString("app_name", parent.getString(R.string.app_name));
			Crashlytics.getInstance().core.setString("platform", "Android");
			Crashlytics.getInstance().core.setString("os_version", Utils.getDeviceOS());
			Crashlytics.getInstance().core.setString("release_version", Utils.getVersionName(parent));
			Crashlytics.getInstance().core.setString("build_version", parent.getString(R.string.svn_revision));
			Crashlytics.getInstance().core.setString("internal_version", parent.getString(R.string.default_app_version));
		}
	}
}
