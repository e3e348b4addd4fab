/*
 * Defines the callbacks that one analytics backend receives; EventTrackerCollection keeps a list
 * of these and forwards each call to every registered implementation. The implementations here
 * store their context in initializeTracking, so it needs to run before the other callbacks. An
 * implementation ignores a callback by leaving its body empty.
 */
package com.taldavo.android.member.tracking;

import android.app.Activity;
import android.app.Application;

import com.taldavo.android.member.entities.engagement.WrapUp;
import com.taldavo.android.member.entities.member.Member;
import com.taldavo.android.member.entities.providers.Provider;
import com.taldavo.android.member.entities.secureMessages.SecureMessage;
import com.taldavo.android.member.entities.vidyoEngagement.EngagementInfo;

/**
 * Tracking interface for use with {@link EventTrackerCollection}
 */
public interface EventTracker {

	public void initializeTracking(Application application);

	public void destroyTracking();

	public void setUserId(Member member);

	public void trackAppLaunchFromSplash(Activity activity);

	public void trackAppLaunchFromBase(Activity activity);

	public void trackMainEnrollment();

	public void trackChildEnrollment();

	public void trackMessageSent(Provider provider, SecureMessage sentMessage);

	public void trackTelehealthInvite();

	public void trackVisit(EngagementInfo engagementInfo, Provider provider);

	public void trackVisitDone(EngagementInfo engagementInfo, WrapUp wrapUp);

	public void trackSucessfulLogin();
	
}
