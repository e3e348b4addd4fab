/*
 * Sends Google Analytics screen views and events to one Tracker for each id in the ga_tracking_ids
 * array resource. initializeTracking rebuilds trackerList from that array and destroyTracking
 * empties it. Every reporting method does nothing while the list is empty. Screen views come from
 * trackAppLaunchFromBase, which looks up the activity's class name in SCREEN_NAME_MAP and reports
 * only mapped activities. Enrollment and login successes go out through trackEvent as
 * non-interaction events, one hit per tracker.
 */
package com.taldavo.android.member.tracking;

import android.app.Activity;
import android.app.Application;

import com.taldavo.android.member.R;
import com.taldavo.android.member.activity.LoginActivity;
import com.taldavo.android.member.activity.setup.ForgotEmailActivity;
import com.taldavo.android.member.activity.setup.ForgotPasswordActivity;
import com.taldavo.android.member.activity.setup.LoginAssistanceActivity;
import com.taldavo.android.member.activity.setup.TellUsAboutYourselfActivity;
import com.taldavo.android.member.entities.engagement.WrapUp;
import com.taldavo.android.member.entities.member.Member;
import com.taldavo.android.member.entities.providers.Provider;
import com.taldavo.android.member.entities.secureMessages.SecureMessage;
import com.taldavo.android.member.entities.vidyoEngagement.EngagementInfo;
import com.taldavo.android.member.util.LogUtil;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * {@link com.taldavo.android.member.tracking.EventTracker} implementation to track events for GA
 */
public class GoogleAnalyticsTracker implements EventTracker {

	private static final String LOG_TAG = GoogleAnalyticsTracker.class.getName();

	/**
	 * Screen names that GA shows for the mapped activities; changing a string changes how the
	 * screen is reported, not which activity triggers it.
	 */
	private static final String LOGIN_SCREEN = "Login Screen";
	private static final String LOGIN_ASSISTANCE_SCREEN = "Need Help Logging In Screen";
	private static final String FORGOT_EMAIL_SCREEN = "Forgot Email Address Screen";
	private static final String FORGOT_PASSWORD_SCREEN = "Forgot Password Screen";
	private static final String SIGNUP_SCREEN = "Sign Up Screen";

	// map of activity classnames -> screenNames for easy lookup
	private static final Map<String, String> SCREEN_NAME_MAP = createMap();

	/**
	 * Package-private and mutable; it is filled only by initializeTracking. It holds one Tracker
	 * per configured id, and none before initialization or after destroyTracking.
	 */
	List<Tracker> trackerList = new ArrayList<Tracker>();

	/*
	 * build an unmodifiable Map to look up activity screen names
	 */
	private static Map<String, String> createMap() {

		// Keys are fully qualified class names, matching activity.getClass().getName(). A subclass
		// of a mapped activity has a different name, so it is not reported.
		Map<String, String> map = new HashMap<String, String>();

		map.put(LoginActivity.class.getName(), LOGIN_SCREEN);
		map.put(LoginAssistanceActivity.class.getName(), LOGIN_ASSISTANCE_SCREEN);
		map.put(ForgotEmailActivity.class.getName(), FORGOT_EMAIL_SCREEN);
		map.put(ForgotPasswordActivity.class.getName(), FORGOT_PASSWORD_SCREEN);
		map.put(TellUsAboutYourselfActivity.class.getName(), SIGNUP_SCREEN);

		return Collections.unmodifiableMap(map);
	}

	@Override
	public void initializeTracking(Application application) {

		LogUtil.d(LOG_TAG, "initializeTracking called");
		
		String[] trackingIds = application.getResources().getStringArray(R.array.ga_tracking_ids);
		// An empty array skips setup entirely, which leaves any trackers from an earlier
		// initialization in place.
		if ((trackingIds != null) && (trackingIds.length > 0)) {
			GoogleAnalytics ga = GoogleAnalytics.getInstance(application);
			boolean internalBuild = application.getResources().getBoolean(R.bool.internal_build);
			if (internalBuild) {
				// verbose logging
				ga.getLogger().setLogLevel(0);
			}
			
			// Clearing first stops a repeated initializeTracking from stacking trackers. Without
			// it, two calls with two ids would leave four trackers, and each id would receive
			// every hit twice.
			trackerList.clear();
			for (String trackingId : trackingIds) {
				Tracker tracker = ga.newTracker(trackingId);
				trackerList.add(tracker);
			}
		}
	}

	@Override
	public void destroyTracking() {

		trackerList.clear();
	}

	@Override
	public void trackAppLaunchFromSplash(Activity activity) {

		// not done
	}

	@Override
	public void trackAppLaunchFromBase(Activity activity) {

		LogUtil.d(LOG_TAG, "tracking app launch from base");
		String className = activity.getClass().getName();
		// For example, launching LoginActivity sends one "Login Screen" view per tracker, while an
		// unmapped activity sends nothing.
		if (!trackerList.isEmpty() && SCREEN_NAME_MAP.containsKey(className)) {
			String screenName = SCREEN_NAME_MAP.get(className);
			trackScreenHit(screenName);
		}		
	}

	@Override
	public void trackMainEnrollment() {

		if (!trackerList.isEmpty()) {
			trackEvent("Enrollment", "Enrollment Flow", "Enrollment Success");
		}
	}

	@Override
	public void trackChildEnrollment() {

		// not done
	}

	@Override
	public void trackMessageSent(Provider provider, SecureMessage sendMessage) {

		// not done
	}

	@Override
	public void trackTelehealthInvite() {

		// not done

	}

	@Override
	public void trackVisit(EngagementInfo engagementInfo, Provider provider) {

		// not done
	}

	@Override
	public void trackVisitDone(EngagementInfo engagementInfo, WrapUp wraup) {

		// not done
	}

	@Override
	public void trackSucessfulLogin() {

		if (!trackerList.isEmpty()) {
			trackEvent("Login", "Login Flow", "Login Success");
		}
	}

	@Override
	public void setUserId(Member member) {

		// not done
	}

	private void trackScreenHit(String screenName) {

		LogUtil.d(LOG_TAG, "tracking screen hit for " + screenName);
		
		for (Tracker tracker : trackerList) {
			// The screen name is stored on the tracker, so it also applies to later hits through
			// that tracker. The empty ScreenViewBuilder hit picks it up.
			tracker.setScreenName(screenName);
			tracker.send(new HitBuilders.ScreenViewBuilder().build());
		}
	}

	private void trackEvent(String category, String action, String label) {

		LogUtil.d(LOG_TAG, "tracking event for category=" + category + ", action=" + action);
		
		for (Tracker tracker : trackerList) {
			// Each event is marked non-interaction, so GA does not count it as user engagement
			// when computing bounce rate.
			tracker.send(new HitBuilders.EventBuilder()
			.setCategory(category)
			.setAction(action)
			.setLabel(label)
			.setNonInteraction(true)
			.build());
		}
	}

	private void trackEvent(String category, String action, String label, long value) {

		LogUtil.d(LOG_TAG, "tracking event for category=" + category + ", action=" + action);
		
		for (Tracker tracker : trackerList) {
			// Same as the three-argument form, but it also attaches a numeric value to the event.
			tracker.send(new HitBuilders.EventBuilder()
			.setCategory(category)
			.setAction(action)
			.setLabel(label)
			.setValue(value)
			.setNonInteraction(true)
			.build());
		}
	}
}
