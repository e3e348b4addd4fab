/*
 * Reports main and child enrollment, visits and visit completion to the Fiksu SDK. Main enrollment
 * is a registration event; the others are numbered purchase events sent with the installation's
 * currency code. initializeTracking turns tracking on only when the fiksu_tracking_enabled
 * resource is true and Google Play Services returns SUCCESS. Otherwise the SDK is never
 * initialized, and every reporting method returns without acting. The currency is read from the
 * shared MemberAppData instance each time an event is sent. setUserId passes the member's
 * marketing id on as the client id.
 */
package com.taldavo.android.member.tracking;

import android.app.Activity;
import android.app.Application;
import android.content.Context;

import com.taldavo.android.member.R;
import com.taldavo.android.member.entities.MemberAppData;
import com.taldavo.android.member.entities.engagement.WrapUp;
import com.taldavo.android.member.entities.installations.InstallationConfiguration;
import com.taldavo.android.member.entities.member.Member;
import com.taldavo.android.member.entities.providers.Provider;
import com.taldavo.android.member.entities.secureMessages.SecureMessage;
import com.taldavo.android.member.entities.vidyoEngagement.EngagementInfo;
import com.taldavo.android.member.util.LogUtil;
import com.fiksu.asotracking.FiksuTrackingManager;
import com.fiksu.asotracking.FiksuTrackingManager.PurchaseEvent;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

/**
 * {@link com.taldavo.android.member.tracking.EventTracker} impl for Fiksu tracking
 */
public class FiksuTracker implements EventTracker {
	
	private static final String LOG_TAG = FiksuTracker.class.getName();
	
	private Context context;
	
	private boolean enabled;

	@Override
	public void initializeTracking(Application application) {
		
		context = application.getApplicationContext();

		boolean isFiksuEnabled = context.getResources().getBoolean(R.bool.fiksu_tracking_enabled);
		if (isFiksuEnabled) {
			// test for Google Play Services
			int result = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
			if (result == ConnectionResult.SUCCESS) {
				enabled = true;
				LogUtil.i(LOG_TAG, "initializing fiksu tracker");
				FiksuTrackingManager.initialize(application);
				boolean internalBuild = context.getResources().getBoolean(R.bool.internal_build); 
				if (internalBuild) {
					// Internal builds put the SDK in debug mode; other builds leave its default.
					FiksuTrackingManager.setDebugModeEnabled(true);
				}
			} else {
				// When Play Services is unavailable, the user gets a system notification for the
				// result code. The tracker stays disabled unless initializeTracking runs again.
				LogUtil.i(LOG_TAG, "Google Play Services are not available: result code is " + result);
				GooglePlayServicesUtil.showErrorNotification(result, context);
			}
		}
	}
	
	@Override
	public void destroyTracking() {
		
		// not done
	}
	
	@Override
	public void trackAppLaunchFromSplash(Activity activity) {
		
		// not used
	}
	
	@Override
	public void trackAppLaunchFromBase(Activity activity) {
		
		// not done
	}
	
	@Override
	public void trackMainEnrollment() {
		if (enabled) {
			LogUtil.i(LOG_TAG, "tracking registration");
			FiksuTrackingManager.uploadRegistrationEvent(context, null);
		}
	}
	
	@Override
	public void trackChildEnrollment() {
		if (enabled) {
			LogUtil.i(LOG_TAG, "tracking registration");
			MemberAppData memAppData = MemberAppData.getInstance();
			InstallationConfiguration config = memAppData.getInstallationConfiguration();
			// Child enrollment is sent as EVENT4 with a zero amount. The installation
			// configuration is read at call time.
			FiksuTrackingManager.uploadPurchase(context, PurchaseEvent.EVENT4, 0.0, config.getCurrencyCode());
		}
	}
	
	@Override
	public void trackMessageSent(Provider provider, SecureMessage sendMessage) {
		
		// not done
	}
	
	@Override
	public void trackVisit(EngagementInfo engagementInfo, Provider provider) {
		if (enabled) {
			LogUtil.i(LOG_TAG, "tracking visit");
			MemberAppData memAppData = MemberAppData.getInstance();
			InstallationConfiguration config = memAppData.getInstallationConfiguration();
			// With no dependent id, a zero-cost visit becomes EVENT2 and any other visit becomes
			// EVENT3. Any dependent id gives EVENT5 whatever the cost. For example, a visit with a
			// dependent id and a cost of 49.0 is sent as EVENT5 with amount 49.0.
			PurchaseEvent event;
			if (engagementInfo.getDependentId() == null) {
				if (engagementInfo.isZeroCostEngagement()) {
					event = PurchaseEvent.EVENT2;
				}
				else {
					event = PurchaseEvent.EVENT3;
				}
			}
			else {
				event = PurchaseEvent.EVENT5;
			}
			FiksuTrackingManager.uploadPurchase(context, event, engagementInfo.getEngagementCost(), config.getCurrencyCode());
		}
	}
	
	@Override
	public void trackVisitDone(EngagementInfo engagementInfo, WrapUp wrapUp) {
		if (enabled) {
			LogUtil.i(LOG_TAG, "tracking visit done");
			MemberAppData memAppData = MemberAppData.getInstance();
			InstallationConfiguration config = memAppData.getInstallationConfiguration();
			// Completion is always EVENT1 with amount 0.0; engagementInfo and wrapUp are not read.
			FiksuTrackingManager.uploadPurchase(context, PurchaseEvent.EVENT1, 0.0, config.getCurrencyCode());
		}
	}
	
	@Override
	public void trackTelehealthInvite() {
	
		// not done
	}
	
	@Override
	public void trackSucessfulLogin() {
		
		// not done
	}
	
	@Override
	public void setUserId(Member member) {
		// Members without an id object are skipped; only that id's marketing id is sent.
		if (enabled && (member.getId() != null)) {
			LogUtil.i(LOG_TAG, "setting tracking user id");
			FiksuTrackingManager.setClientId(context, member.getId().getMarketingId());
		}
	}
}
