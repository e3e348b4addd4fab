/*
 * Reports enrollment conversions to AdWords through the EventTracker callbacks; only main and
 * child enrollment send anything. initializeTracking reads the internal-build flag and picks the
 * test or production conversion key from resources. A non-empty key sets enabled. Both enrollment
 * methods report only when enabled, and each picks a conversion label that matches the build flag.
 * initializeTracking has to run first because the reports use the context it stores.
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
import com.google.ads.conversiontracking.AdWordsConversionReporter;

/**
 * {@link com.taldavo.android.member.tracking.EventTracker} implementation to track events for Adwords in GA
 */
public class AdWordsTracker implements EventTracker {

	private static final String LOG_TAG = AdWordsTracker.class.getName();

	/**
	 * Application context stored by initializeTracking; null until then.
	 */
	private Context context;
	/**
	 * Set once in initializeTracking; it selects both the conversion key and the label passed with
	 * each main-enrollment report.
	 */
	private boolean internalBuild;
	private String conversionKey;

	/**
	 * Stays false when the chosen key resource is empty, which makes both enrollment reports do
	 * nothing.
	 */
	private boolean enabled;

	@Override
	public void initializeTracking(Application application) {

		context = application.getApplicationContext();
		internalBuild = context.getResources().getBoolean(R.bool.internal_build); 
		if (internalBuild) {
			conversionKey = context.getString(R.string.adwords_test_conversion_key);
		}
		else {
			conversionKey = context.getString(R.string.adwords_conversion_key);
		}

		// A null or empty key leaves enabled false, so a build without a configured key sends no
		// conversions.
		if (!TextUtils.isEmpty(conversionKey)) {
			enabled = true;
		}
	}

	@Override
	public void destroyTracking() {

		// not done
	}

	@Override
	public void trackAppLaunchFromSplash(Activity activity) {

		// not done
	}

	@Override
	public void trackAppLaunchFromBase(Activity activity) {

		// not done
	}

	@Override
	public void trackMainEnrollment() {

		LogUtil.i(LOG_TAG, "tracking registration");		
		if (enabled) {
			if (internalBuild) {
				// Internal builds send a different label to match the test key. The value is the
				// string "0.00", and the final true marks the conversion as repeatable.
				AdWordsConversionReporter.reportWithConversionId(context, conversionKey, "fq8aCLWIg1YQ1_O7ywM", "0.00", true);
			}
			else {
				AdWordsConversionReporter.reportWithConversionId(context, conversionKey, "_x-qCNK4gVYQqbDJzgM", "0.00", true);
			}
		}
	}

	@Override
	public void trackChildEnrollment() {

		LogUtil.i(LOG_TAG, "tracking registration");
		boolean internalBuild = context.getResources().getBoolean(R.bool.internal_build); 
		// Uses the build flag just re-read from the same resource as the field, so the label still
		// matches the key chosen at initialization.
		if (enabled) {
			if (internalBuild) {
				AdWordsConversionReporter.reportWithConversionId(context, conversionKey, "DjegCK6ShlYQ1_O7ywM", "0.00", true);
			}
			else {
				AdWordsConversionReporter.reportWithConversionId(context, conversionKey, "wRXzCPrvg1YQqbDJzgM", "0.00", true);
			}
		}
	}

	@Override
	public void setUserId(Member member) {

		// not done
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

		// not done
	}
}
