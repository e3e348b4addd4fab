/*
 * Holds installation-wide settings for the member app: display and enrollment flags, reference
 * lists (health plans, states, relationships, provider types, spoken languages), and version,
 * contact and currency strings, all read and written through plain getters and setters. A few
 * lookup methods scan those reference lists linearly and return the first match, null or false.
 * The object crosses Android component boundaries as a Parcelable whose whole content is one JSON
 * string produced and parsed by Gson, so fields are not written to the parcel one by one.
 */
package com.taldavo.android.member.entities.installations;

import android.os.Parcel;
import android.os.Parcelable;

import com.taldavo.android.member.entities.Specialty;
import com.taldavo.android.member.entities.enrollment.HealthPlan;
import com.taldavo.android.member.entities.enrollment.Relationship;
import com.taldavo.android.member.entities.provider.info.Language;
import com.taldavo.android.member.entities.states.State;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

/**
 * The list fields start as empty ArrayLists and currencyCode starts as "USD", so the lookups on a
 * freshly built object return null or false instead of failing; only a setter can replace a list
 * with null.
 */
public class InstallationConfiguration implements Parcelable {

    /**
     * Company name
     */
    String companyName;
    /**
     * Application name
     */
    String appName;
    /**
     * Whether or not this member's insurance information should be displayed
     * on the enrollment form.
     */
    boolean showHealthPlanInfo;
    /**
     * Whether or not this member's health plans should display employer.
     */
    boolean showEmployerCode;
    /**
     * Whether or not DTC access is allowed.
     */
    boolean allowsDTCAccess;
    /**
     * The health plans.
     */
    List<HealthPlan> healthPlans = new ArrayList<>();
    /**
     * Whether or not to display provider ratings.
     */
    boolean showProviderRatings;
    /**
     * List of {@link State}s for operational for enrollment.
     */
    List<State> states = new ArrayList<>();
    /**
     * List of primary subscriber relationships
     */
    List<Relationship> primarySubRelationships = new ArrayList<>();
    /**
     * Supported provider Types
     */
    List<Specialty> providerTypes = new ArrayList<>();
    /**
     * The languages supported
     */
    List<Language> spokenLanguages = new ArrayList<>();
    /**
     * Expected currency code (e.g., USD)
     */
    String currencyCode = "USD";
    /**
     * Member app version
     */
    String version;
    /**
     * Versions supported on iOS
     */
    String supportedIOSVersions;
    /**
     * Versions supported on Android
     */
    String supportedAndroidVersions;
    /**
     * Waiting room video url
     */
    String waitingRoomVideoUrl;
    /**
     * Phone number of customer service representative
     */
    String csrPhoneNumber;
    /**
     * Whether or not house address address1 should be shown on enrollment.
     */
    boolean showAddressOnEnrollment = false;
    /**
     * Whether or not to show middle initial on enrollment.
     */
    boolean showMiddleInitialOnEnrollment = false;
    /**
     * Whether or not engagement ratings are optional.
     */
    boolean engagementRatingsOptional =false;
    /**
     * Whether or not electronic RX should be enabled.
     */
    boolean electronicRxEnabled = false;
    /**
     * Maximum attachment size.
     */
    Integer attachmentMaxSize;

    public String getCompanyName() {
        return companyName;
    }
    public void setCompanyName(String companyName) {
        this.companyName = companyName;
    }

    public String getAppName() {
        return appName;
    }
    public void setAppName(String appName) {
        this.appName = appName;
    }

    public String getVersion() {
        return version;
    }
    public void setVersion(String version) {
        this.version = version;
    }

    public String getSupportedIOSVersions() {
        return supportedIOSVersions;
    }
    public void setSupportedIOSVersions(String supportedIOSVersions) {
        this.supportedIOSVersions = supportedIOSVersions;
    }

    public String getSupportedAndroidVersions() {
        return supportedAndroidVersions;
    }
    public void setSupportedAndroidVersions(String supportedAndroidVersions) {
        this.supportedAndroidVersions = supportedAndroidVersions;
    }

    public String getCsrPhoneNumber() {
        return csrPhoneNumber;
    }
    public void setCsrPhoneNumber(String csrPhoneNumber) {
        this.csrPhoneNumber = csrPhoneNumber;
    }

    public String getWaitingRoomVideoUrl() {
        return waitingRoomVideoUrl;
    }
    public void setWaitingRoomVideoUrl(String waitingRoomVideoUrl) {
        this.waitingRoomVideoUrl = waitingRoomVideoUrl;
    }

    public boolean isShowProviderRatings() {
        return showProviderRatings;
    }
    public void setShowProviderRatings(boolean showProviderRatings) {
        this.showProviderRatings = showProviderRatings;
    }

    public boolean isAllowsDTCAccess() {
        return allowsDTCAccess;
    }
    public void setAllowsDTCAccess(boolean allowsDTCAccess) {
        this.allowsDTCAccess = allowsDTCAccess;
    }

    public boolean isShowEmployerCode() {
        return showEmployerCode;
    }
    public void setShowEmployerCode(boolean showEmployerCode) {
        this.showEmployerCode = showEmployerCode;
    }

    public boolean isShowHealthPlanInfo() {
        return showHealthPlanInfo;
    }
    public void setShowHealthPlanInfo(boolean showHealthPlanInfo) {
        this.showHealthPlanInfo = showHealthPlanInfo;
    }

    /**
     * Gets the subset of states that are legal residences
     *
     * @return the legal residence states
     */
    public List<State> getLegalResidences() {
        // A new list is built on every call, in the same order as states; adding to or removing
        // from it leaves states untouched, though the State objects themselves are shared.
        List<State> legalResidences = new ArrayList<>();
        for (State state : states) {
            if (state.isLegalResidence()) {
                legalResidences.add(state);
            }
        }
        return legalResidences;
    }
    /**
     * Returns the live list, not a copy, so changes made by the caller are seen by getState and
     * getLegalResidences.
     */
    public List<State> getStates() {
        return states;
    }
    /**
     * The reference is stored as given, and the lookup methods iterate it, so it must be non-null
     * before they are called.
     */
    public void setStates(List<State> states) {
        this.states = states;
    }
    /**
     * Returns the first State whose code is equal to the argument using case-sensitive String
     * equals, so "CA" does not match a state coded "ca"; null when nothing matches or the list is
     * empty.
     */
    public State getState(String code) {
        for (State state : states) {
            if (state.getCode().equals(code))
                return state;
        }
        return null;
    }

    public List<HealthPlan> getHealthPlans() {
        return healthPlans;
    }
    public void setHealthPlans(List<HealthPlan> healthPlans) {
        this.healthPlans = healthPlans;
    }
    /**
     * Matches on the persistent id inside each plan's id object and returns the first equal one,
     * or null when no plan matches.
     */
    public HealthPlan getHealthPlanById(String persistentId) {
        for (HealthPlan healthPlan : healthPlans) {
            if (healthPlan.getId().getPersistentId().equals(persistentId)) {
                return healthPlan;
            }
        }
        return null;
    }

    public List<Relationship> getPrimarySubRelationships() {
        return primarySubRelationships;
    }
    public void setPrimarySubRelationships(List<Relationship> primarySubRelationships) {
        this.primarySubRelationships = primarySubRelationships;
    }
    /**
     * True as soon as any primary-subscriber relationship's warehouse value equals the code;
     * equals compares by value rather than identity, and an empty list always gives false.
     */
    public boolean isValidRelationshipCode(Integer code) {
        for (Relationship rel : primarySubRelationships) {
            if (rel.getWarehouseValue().equals(code))
                return true;
        }
        return false;
    }

    public List<Specialty> getProviderTypes() {
        return providerTypes;
    }
    public void setProviderTypes(List<Specialty> providerTypes) {
        this.providerTypes = providerTypes;
    }

    public List<Language> getSpokenLanguages() {
        return spokenLanguages;
    }
    public void setSpokenLanguages(List<Language> spokenLanguages) {
        this.spokenLanguages = spokenLanguages;
    }

    public String getCurrencyCode() {
        return currencyCode;
    }
    public void setCurrencyCode(String currencyCode) {
        this.currencyCode = currencyCode;
    }
    public boolean isShowAddressOnEnrollment() {
        return showAddressOnEnrollment;
    }
    public void setShowAddressOnEnrollment(boolean showAddressOnEnrollment) {
        this.showAddressOnEnrollment = showAddressOnEnrollment;
    }
    public boolean isShowMiddleInitialOnEnrollment() {
        return showMiddleInitialOnEnrollment;
    }
    public void setShowMiddleInitialOnEnrollment(boolean showMiddleInitialOnEnrollment) {
        this.showMiddleInitialOnEnrollment = showMiddleInitialOnEnrollment;
    }
    public boolean isEngagementRatingsOptional() {
        return engagementRatingsOptional;
    }
    public void setEngagementRatingsOptional(boolean engagementRatingsOptional) {
        this.engagementRatingsOptional = engagementRatingsOptional;
    }

    public boolean isElectronicRxEnabled() {
        return electronicRxEnabled;
    }

    public void setElectronicRxEnabled(boolean electronicRxEnabled) {
        this.electronicRxEnabled = electronicRxEnabled;
    }

    /**
     * May be null when no limit was set, so callers must check before unboxing to int.
     */
    public Integer getAttachmentMaxSize() {
        return attachmentMaxSize;
    }

    public void setAttachmentMaxSize(Integer attachmentMaxSize) {
        this.attachmentMaxSize = attachmentMaxSize;
    }

    /**
     * Zero because the parcel carries only a string and no file descriptors.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Gson reflects over all non-static, non-transient fields. The default Gson leaves null
        // fields out of the JSON, and on reading it builds the object through the implicit no-arg
        // constructor, so field initializers run first. For example, a configuration with
        // currencyCode set to null comes back with "USD", and a null states list comes back as an
        // empty list.
        Gson gson = new Gson();
        dest.writeString(gson.toJson(this));
    }

    /**
     * Android needs this static CREATOR to rebuild the object, and createFromParcel must read
     * exactly what writeToParcel wrote: the single JSON string.
     */
    public static final Creator<InstallationConfiguration> CREATOR = new Creator<InstallationConfiguration>() {
        public InstallationConfiguration createFromParcel(Parcel in) {
            Gson gson = new Gson();
            // If the string read is null, Gson returns null instead of an object.
            return gson.fromJson(in.readString(), InstallationConfiguration.class);
        }

        public InstallationConfiguration[] newArray(int size) {
            return new InstallationConfiguration[size];
        }
    };
}
