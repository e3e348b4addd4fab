/*
 * Sends launch, enrollment and login events to the MobileAppTracker only after initializeTracking
 * has found both configuration strings. Before that, and after destroyTracking, every tracking
 * call does nothing, because each one either checks the tracker for null or is empty. Visits,
 * messages, invites and base launches are not tracked.
 */
package com.taldavo.android.member.tracking;

import android.app.Activity;
import android.app.Application;
import android.text.TextUtils;

import com.taldavo.android.member.R;
import com.taldavo.android.member.entities.engagement.WrapUp;
import com.taldavo.android.member.entities.member.Member;
import com.taldavo.android.member.entities.providers.Provider;
import com.taldavo.android.member.entities.secureMessages.SecureMessage;
import com.taldavo.android.member.entities.vidyoEngagement.EngagementInfo;
import com.mobileapptracker.MobileAppTracker;

/**
 * {@link com.taldavo.android.member.tracking.EventTracker} for install attribution with HasOffers:
 * launches, enrollments and logins.
 */
public class HasOffersTracker implements EventTracker {

	/**
	 * Set only when both the advertiser id and the conversion key are configured.
	 */
	private MobileAppTracker tracker;

	@Override
	public void initializeTracking(Application application) {
		String advertiserId = application.getString(R.string.hasoffers_advertiser_id);
		String conversionKey = application.getString(R.string.hasoffers_conversion_key);
		// An empty advertiser id or conversion key leaves tracker null, which turns off all
		// tracking.
		if (!TextUtils.isEmpty(advertiserId) && !TextUtils.isEmpty(conversionKey)) {
			tracker = MobileAppTracker.init(application.getApplicationContext(), advertiserId, conversionKey);
		}
	}

	@Override
	public void destroyTracking() {
		tracker = null;
	}

	@Override
	public void setUserId(Member member) {
		// A member without an id is skipped; otherwise the marketing id, not the internal id,
		// becomes the user id.
		if (tracker != null && member.getId() != null) {
			tracker.setUserId(member.getId().getMarketingId());
		}
	}

	@Override
	public void trackAppLaunchFromSplash(Activity activity) {
		if (tracker != null) {
			// Only the splash launch counts as a session.
			tracker.measureSession();
		}
	}

	@Override
	public void trackAppLaunchFromBase(Activity activity) {
		// not done
	}

	@Override
	public void trackMainEnrollment() {
		measureEvent("registration");
	}

	@Override
	public void trackChildEnrollment() {
		measureEvent("child_registration");
	}

	@Override
	public void trackMessageSent(Provider provider, SecureMessage sentMessage) {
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
	public void trackVisitDone(EngagementInfo engagementInfo, WrapUp wrapUp) {
		// not done
	}

	@Override
	public void trackSucessfulLogin() {
		measureEvent("login");
	}

	private void measureEvent(String eventName) {
		// Enrollment and login tracking share this check, so each of their events is dropped, not
		// queued, while the tracker is null.
		if (tracker != null) {
			tracker.measureEvent(eventName);
		}
	}
}
