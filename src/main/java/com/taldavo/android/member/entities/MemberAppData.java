/*
 * Holds process-wide app state in one lazily created instance. This covers device identifiers, the
 * language choice, account fields, unread and appointment counters, poll timestamps, branding, the
 * installation configuration and the event tracker collection. init() must run before
 * getInstance() returns anything but null; MyApplication.init() does this at start-up.
 * clearAccount() resets the account-scoped fields, while device, language, configuration and
 * tracker state survive. The language key and current residence are looked up in the
 * configuration's lists, and a list of handled reminders filters out duplicate appointment
 * reminders.
 */
package com.taldavo.android.member.entities;

import android.text.TextUtils;

import com.taldavo.android.member.entities.installations.InstallationConfiguration;
import com.taldavo.android.member.entities.member.AppointmentReminder;
import com.taldavo.android.member.entities.member.Member;
import com.taldavo.android.member.entities.provider.info.Language;
import com.taldavo.android.member.entities.states.State;
import com.taldavo.android.member.tracking.EventTrackerCollection;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

/**
 * A singleton collection of data that is used for several features of the app,
 * and that should persist during navigation through the app.
 * 
 */
public class MemberAppData {
    
    /**
     * Null until init() runs. In this class it is created at most once and never replaced.
     */
    private static MemberAppData instance;
    private String deviceId;
    private String deviceToken;
    private String accountKey;
    private String stateCode;
    private UriType launchedUriType;

    private int deviceWidth;
    private int deviceHeight;
    /**
     * null means no unread count is known. clearAccount() returns it to null.
     */
    private Integer unreadMsgTotal = null;
    private long lastPollResponseTimeStamp;
    private long lastMatchmakerPollResponseTimeStamp;

    private Branding branding;
    private InstallationConfiguration installationConfiguration;
    private EventTrackerCollection eventTrackerCollection;
    private Member memberInfo;
    private String gcmRegistrationId;

    /**
     * Sentinel stored as the language key, meaning "use the device locale"; getLanguageKey(true)
     * resolves it.
     */
    public static String LANGUAGE_SYSTEM_SETTINGS = "systemSettings";
    /**
     * Joined with the locale's language code to form keys such as "enum.lang.fr".
     */
    public static String LANGUAGE_KEY_PREFIX = "enum.lang.";
    private String languageKey;
    private List<AppointmentReminder> appointmentReminderHandledList;
    
    private long appointmentsTimestamp;
    private Integer appointmentCount;
    private boolean hasMultiplePractices = false;

    public static MemberAppData getInstance() {
        // the instance is created separately, in init()
        return instance;
    }

    /**
     * Idempotent: a second call keeps the existing instance and all of its data.
     */
    public static void init() {
        if (instance == null) {
            instance = new MemberAppData();
        }
    }

    /**
     * Sets the launch type to a regular start and creates an empty configuration, tracker
     * collection and reminder list, so these getters return non-null until a setter replaces them.
     */
    public MemberAppData() {
        launchedUriType = new UriType(UriType.APP_START_REGULAR);

        installationConfiguration = new InstallationConfiguration();

        eventTrackerCollection = new EventTrackerCollection();

        appointmentReminderHandledList = new ArrayList<AppointmentReminder>();
    }

    /**
     * Resets only the account-scoped fields. The device id and token, language, branding,
     * configuration, trackers, launch type, handled reminders and the matchmaker poll timestamp
     * are left as they are.
     */
    public void clearAccount() {
        accountKey = null;
        memberInfo = null;
        stateCode = null;
        unreadMsgTotal = null;
        lastPollResponseTimeStamp = 0;
        appointmentsTimestamp = 0;
        appointmentCount = null;
        hasMultiplePractices = false;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public String getDeviceToken() {
        return deviceToken;
    }

    public void setDeviceToken(String token) {
        this.deviceToken = token;
    }

    /**
     * With the flag true and the stored key "systemSettings" on an "fr" locale, it searches the
     * spoken languages for "enum.lang.fr", ignoring case, and returns the match's own key. If
     * nothing matches, or the flag is false, the stored key is returned unchanged.
     */
    public String getLanguageKey(boolean getSystemSettings) {
        if (getSystemSettings && MemberAppData.LANGUAGE_SYSTEM_SETTINGS.equals(languageKey)) {
            List<Language> languageList = this.installationConfiguration.getSpokenLanguages();
            // look for the spoken language matching the system settings value
            String systemSettingLanguageKey = MemberAppData.LANGUAGE_KEY_PREFIX
                    + Locale.getDefault().getLanguage();
            for (Language l : languageList) {
                if (systemSettingLanguageKey.equalsIgnoreCase(l.getKey())) {
                    return l.getKey();
                }
            }
        }
        return languageKey;
    }

    public void setLanguageKey(String key) {
        this.languageKey = key;
    }

    /**
     * True when deviceId is null or "".
     */
    public boolean isFirstTimeUse() {
        return TextUtils.isEmpty(deviceId);
    }

    public String getAccountKey() {
        return this.accountKey;
    }

    public void setAccountKey(String accountKey) {
        this.accountKey = accountKey;
    }

    public String getStateCode() {
        return this.stateCode;
    }

    public void setStateCode(String stateCode) {
        this.stateCode = stateCode;
    }

    public UriType getLaunchedUriType() {
        return this.launchedUriType;
    }

    public void setLaunchedUriType(UriType launchedUriType) {
        this.launchedUriType = launchedUriType;
    }

    /**
     * Linear search comparing codes with equals(); the first matching State wins. Returns null
     * when stateCode is null or nothing matches.
     */
    public State getCurrentResidence() {
        State state = null;
        if (stateCode != null) {
            final List<State> states = installationConfiguration.getStates();

            for (final State current : states) {
                final String currentCode = current.getCode();

                if (stateCode.equals(currentCode)) {
                    state = current;
                    break;
                }
            }
        }

        return state;
    }

    public int getDeviceWidth() {
        return deviceWidth;
    }

    public void setDeviceWidth(int deviceWidth) {
        this.deviceWidth = deviceWidth;
    }

    public int getDeviceHeight() {
        return deviceHeight;
    }

    public void setDeviceHeight(int deviceHeight) {
        this.deviceHeight = deviceHeight;
    }

    public Integer getUnreadMsgTotal() {
        return this.unreadMsgTotal;
    }

    public long getLastPollResponseTimeStamp() {
        return this.lastPollResponseTimeStamp;
    }

    public void setLastPollResponseTimeStamp(long timeStamp) {
        this.lastPollResponseTimeStamp = timeStamp;
    }

    public long getLastMatchmakerPollResponseTimeStamp() {
        return lastMatchmakerPollResponseTimeStamp;
    }

    public void setLastMatchmakerPollResponseTimeStamp(long lastMatchmakerPollResponseTimeStamp) {
        this.lastMatchmakerPollResponseTimeStamp = lastMatchmakerPollResponseTimeStamp;
    }

    public Branding getBranding() {
        return branding;
    }

    public void setBranding(Branding branding) {
        this.branding = branding;
    }

    public InstallationConfiguration getInstallationConfiguration() {
        return installationConfiguration;
    }

    public void setInstallationConfiguration(InstallationConfiguration installationConfiguration) {
        this.installationConfiguration = installationConfiguration;
    }

    public EventTrackerCollection getEventTrackerCollection() {
        return eventTrackerCollection;
    }

    public void setEventTrackerCollection(EventTrackerCollection eventTrackerCollection) {
        this.eventTrackerCollection = eventTrackerCollection;
    }

    public Member getMemberInfo() {
        return memberInfo;
    }

    public void setMemberInfo(Member memberInfo) {
        this.memberInfo = memberInfo;
    }

    public String getGcmRegistrationId() {
        return gcmRegistrationId;
    }

    public void setGcmRegistrationId(String gcmRegistrationId) {
        this.gcmRegistrationId = gcmRegistrationId;
    }

    /**
     * Takes an int, which is autoboxed, so the total becomes known even when it is 0.
     */
    public void setUnreadCount(int i) {
        this.unreadMsgTotal = i;
    }
    
    /**
     * A null or unparsable string leaves the previous total in place. For example, "7" sets 7,
     * while "7a" changes nothing.
     */
    public void setUnreadMsgTotal(String msg) {
        if (msg != null) {
            try {
                this.unreadMsgTotal = Integer.valueOf(msg);
            } catch(NumberFormatException ex) { }
        }
    }

    /**
     * A reminder counts as handled when an entry has the same scheduled start (compared with ==)
     * and an equal persistent engagement id. The loop does not break early, so the whole list is
     * scanned.
     */
    public boolean hasAppointmentReminderBeenHandled(AppointmentReminder testReminder) {
        boolean hasBeenHandled = false;

        final Identity testId = testReminder.getEngagementId();

        for (final AppointmentReminder current : appointmentReminderHandledList) {
            final Identity currentId = current.getEngagementId();

            if ((current.getScheduledStartTimestamp() == testReminder.getScheduledStartTimestamp())
                    && currentId.getPersistentId().equals(testId.getPersistentId())) {
                hasBeenHandled = true;
            }
        }

        return hasBeenHandled;
    }

    /**
     * Duplicates by that rule are skipped, so the list only grows. clearAccount() does not empty
     * it.
     */
    public void addAppointmentReminderToHandledList(AppointmentReminder r) {
        boolean isInList = hasAppointmentReminderBeenHandled(r);

        if (!isInList) {
            appointmentReminderHandledList.add(r);
        }
    }

	
	public long getAppointmentsTimestamp() {
		return appointmentsTimestamp;
	}

	
	/**
	 * clearAccount() resets this to 0 and the appointment count to null.
	 */
	public void setAppointmentsTimestamp(long appointmentsTimestamp) {
		this.appointmentsTimestamp = appointmentsTimestamp;
	}

	
	public Integer getAppointmentCount() {
		return appointmentCount;
	}

	
	public void setAppointmentCount(Integer appointmentCount) {
		this.appointmentCount = appointmentCount;
	}

	
    public boolean hasMultiplePractices() {
        return hasMultiplePractices;
    }

    
    public void setHasMultiplePractices(boolean hasMultiplePractices) {
        // clearAccount() sets this back to false.
        this.hasMultiplePractices = hasMultiplePractices;
    }

}
