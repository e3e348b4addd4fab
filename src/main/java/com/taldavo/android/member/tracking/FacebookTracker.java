/*
 * Sends Facebook app activations and a registration event when a facebook_app_id string resource
 * is present. initializeTracking stores the application context and the id, and sets enabled only
 * for a non-empty id. Each callback that does work checks enabled first, so a build without the id
 * sends nothing. The splash launch activates the app, main enrollment logs a
 * completed-registration event, and destroyTracking tells the SDK the context stopped.
 */
package com.taldavo.android.member.tracking;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.text.TextUtils;

import com.taldavo.android.member.R;
import com.taldavo.android.member.entities.engagement.WrapUp;
import com.taldavo.android.member.entities.member.Member;
import com.taldavo.android.member.entities.providers.Provider;
import com.taldavo.android.member.entities.secureMessages.SecureMessage;
import com.taldavo.android.member.entities.vidyoEngagement.EngagementInfo;
import com.taldavo.android.member.util.LogUtil;
import com.facebook.AppEventsLogger;

/**
 * {@link com.taldavo.android.member.tracking.EventTracker} to track activation for facebook
 */
public class FacebookTracker implements EventTracker {
    
	private static final String LOG_TAG = FacebookTracker.class.getName();
	
	private Context context;
	private String appId;
	
	private boolean enabled;

	@Override
	public void initializeTracking(Application application) {
		
		context = application.getApplicationContext();
		
		appId = context.getString(R.string.facebook_app_id);
		// A null or empty id leaves enabled false; no code here ever sets it back to false once it
		// is true.
		if (!TextUtils.isEmpty(appId)) {
			enabled = true;
		}
	}
	
	@Override
	public void destroyTracking() {
		if (enabled) {
			LogUtil.d(LOG_TAG, "facebook onContextStop called");
			AppEventsLogger.onContextStop();
		}
	}
	
	@Override
	public void trackAppLaunchFromSplash(Activity activity) {
		if (enabled) {
			LogUtil.i(LOG_TAG, "facebook activate app called");
			AppEventsLogger.activateApp(activity, appId);
		}
	}
	
	@Override
	public void trackAppLaunchFromBase(Activity activity) {
		
		// not done
	}
	
	@Override
	public void trackMainEnrollment() {
		if (enabled) {
			LogUtil.i(LOG_TAG, "facebook activate app called");
			// A fresh logger is created for each enrollment instead of being kept in a field. It
			// uses the application context and app id stored at initialization.
			AppEventsLogger logger = AppEventsLogger.newLogger(context, appId);
			logger.logEvent("fb_mobile_complete_registration");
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
	public void trackVisit(EngagementInfo engagementInfo, Provider provider) {
		
		// not done
	}
	
	@Override
	public void trackVisitDone(EngagementInfo engagementInfo, WrapUp wrapUp) {
		
		// not done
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
		
		// not done
	}
}
