/*
 * Sends each tracking call to every registered EventTracker in the order the trackers were added,
 * so callers deal with one object instead of each analytics backend. Trackers are added with
 * addEventTracker, and initializeTrackers then hands each one the Application. Every forwarding
 * method except setUserId catches a RuntimeException per tracker and logs it at debug level under
 * that tracker's class name. This means one failing backend does not stop the calls to the others.
 */
package com.taldavo.android.member.tracking;

import android.app.Activity;
import android.app.Application;

import com.taldavo.android.member.entities.engagement.WrapUp;
import com.taldavo.android.member.entities.member.Member;
import com.taldavo.android.member.entities.providers.Provider;
import com.taldavo.android.member.entities.secureMessages.SecureMessage;
import com.taldavo.android.member.entities.vidyoEngagement.EngagementInfo;
import com.taldavo.android.member.util.LogUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Tracker class that covers various tracking impls
 */
public class EventTrackerCollection {

	/**
	 * Mutable and unsynchronized; addition order is call order. Duplicate adds are not rejected,
	 * so a tracker added twice receives every call twice.
	 */
	private List<EventTracker> eventTrackerList = new ArrayList<EventTracker>();

	public void initializeTrackers(Application application) {

		// Each call is isolated. If the second of three trackers throws, the first stays
		// initialized and the third is still initialized; the exception is only logged, never
		// rethrown.
		for (EventTracker eventTracker : eventTrackerList) {
			try {
				eventTracker.initializeTracking(application);
			}
			catch (RuntimeException rte) {
				LogUtil.d(eventTracker.getClass().getName(),  "Exception calling initializeTracking", rte);       		
			}
		}
	}

	public void destroyTrackers() {

		for (EventTracker eventTracker : eventTrackerList) {
			try {
				eventTracker.destroyTracking();
			}
			catch (RuntimeException rte) {
				LogUtil.d(eventTracker.getClass().getName(),  "Exception calling destroyTracking", rte);       		
			}
		}		
	}

	public void trackAppLaunchFromSplash(Activity activity) {

		for (EventTracker eventTracker : eventTrackerList) {
			try {
				eventTracker.trackAppLaunchFromSplash(activity);
			}
			catch (RuntimeException rte) {
				LogUtil.d(eventTracker.getClass().getName(),  "Exception calling trackAppLaunchFromSplash", rte);       		
			}
		}
	}

	public void trackAppLaunchFromBase(Activity activity) {

		for (EventTracker eventTracker : eventTrackerList) {
			try {
				eventTracker.trackAppLaunchFromBase(activity);
			}
			catch (RuntimeException rte) {
				LogUtil.d(eventTracker.getClass().getName(),  "Exception calling trackAppLaunchFromBase", rte);       		
			}
		}
	}

	public void trackMainEnrollment() {

		for (EventTracker eventTracker : eventTrackerList) {
			try {
				eventTracker.trackMainEnrollment();
			}
			catch (RuntimeException rte) {
				LogUtil.d(eventTracker.getClass().getName(),  "Exception calling trackMainEnrollment", rte);       		
			}
		}
	}

	public void trackChildEnrollment() {

		for (EventTracker eventTracker : eventTrackerList) {
			try {
				eventTracker.trackChildEnrollment();
			}
			catch (RuntimeException rte) {
				LogUtil.d(eventTracker.getClass().getName(),  "Exception calling trackChildEnrollment", rte);       		
			}
		}
	}

	public void trackMessageSent(Provider provider, SecureMessage sentMessage) {

		for (EventTracker eventTracker : eventTrackerList) {
			try {
				eventTracker.trackMessageSent(provider, sentMessage);
			}
			catch (RuntimeException rte) {
				LogUtil.d(eventTracker.getClass().getName(),  "Exception calling trackMessageSent", rte);       		
			}
		}
	}

	public void trackTelehealthInvite() {

		for (EventTracker eventTracker : eventTrackerList) {
			try {
				eventTracker.trackTelehealthInvite();
			}
			catch (RuntimeException rte) {
				LogUtil.d(eventTracker.getClass().getName(),  "Exception calling trackTelehealthInvite", rte);       		
			}
		}
	}

	public void trackVisit(EngagementInfo engagementInfo, Provider provider) {

		for (EventTracker eventTracker : eventTrackerList) {
			try {
				eventTracker.trackVisit(engagementInfo, provider);
			}
			catch (RuntimeException rte) {
				LogUtil.d(eventTracker.getClass().getName(),  "Exception calling trackVisit", rte);       		
			}
		}
	}

	public void trackVisitDone(EngagementInfo engagementInfo, WrapUp wrapUp) {

		for (EventTracker eventTracker : eventTrackerList) {
			try {
				eventTracker.trackVisitDone(engagementInfo, wrapUp);
			}
			catch (RuntimeException rte) {
				LogUtil.d(eventTracker.getClass().getName(),  "Exception calling trackVisitDone", rte);       		
			}
		}
	}

	public void trackSucessfulLogin() {

		for (EventTracker eventTracker : eventTrackerList) {
			try {
				eventTracker.trackSucessfulLogin();
			}
			catch (RuntimeException rte) {
				LogUtil.d(eventTracker.getClass().getName(),  "Exception calling setUserId", rte);    		
			}
		}
	}

	public void setUserId(Member member) {
		
		// These calls have no try/catch. A RuntimeException from one tracker ends the loop, skips
		// the trackers after it and reaches the caller.
		for (EventTracker eventTracker : eventTrackerList) {
			eventTracker.setUserId(member);
		}
		
	}

	public List<EventTracker> getEventTrackerList() {
		// Returns a read-only view backed by the live list. Trackers added later appear in it, but
		// callers cannot add or remove through it.
		return Collections.unmodifiableList(eventTrackerList);
	}

	/**
	 * A tracker added after initializeTrackers has run is not initialized by this call. Running
	 * initializeTrackers again would reach it, and would also re-initialize every tracker already
	 * in the list.
	 */
	public void addEventTracker(EventTracker eventTracker) {
		eventTrackerList.add(eventTracker);
	}
}
