/*
 * Mutable bean describing one engagement: whether it succeeded or finished, waiting-list standing,
 * remaining time, extension and end offers, a possible transfer target and the video connection
 * info. It is Parcelable, but it does not write fields one by one. The whole object becomes a
 * single Gson JSON string, and CREATOR parses that string back. Nested Provider and VidyoInfo
 * objects therefore travel inside the JSON rather than through their own parcel code.
 */
package com.taldavo.android.member.entities;

import android.os.Parcel;
import android.os.Parcelable;

import com.taldavo.android.member.entities.providers.Provider;
import com.google.gson.Gson;

public class EngagementStatus implements Parcelable {
    /**
     * The primitive boolean flags default to false, so a JSON document without them restores them
     * as false.
     */
    boolean successful;
    boolean engagementFinished;
    boolean addedToWaiting;
    boolean endAlert;
    boolean hidePatientTimer;
    String endReason;
    String declinedComments;
    boolean paidExtensionOffered;
    boolean providerSuggestEnd;
    String extensionCopay;
    /**
     * The numeric fields are boxed Integers, so null ("not supplied") stays distinct from 0.
     */
    Integer extensionTime;
    Integer remainingMins;
    Integer patientsAheadOfYou;
    /**
     * May be null. It is carried across parcels as nested JSON.
     */
    Provider transferToProvider;
    boolean eligibleForQuickTransfer;
    VidyoInfo vidyoInfo;

    /**
     * No-argument constructor. Gson can use it when parsing, so fields missing from the JSON keep
     * their Java defaults.
     */
    public EngagementStatus () {

    }

    public boolean isSuccessful() {
        return successful;
    }

    public void setSuccessful(boolean successful) {
        this.successful = successful;
    }

    public boolean isEngagementFinished() {
        return engagementFinished;
    }

    public void setEngagementFinished(boolean engagementFinished) {
        this.engagementFinished = engagementFinished;
    }

    public boolean isAddedToWaiting() {
        return addedToWaiting;
    }

    public void setAddedToWaiting(boolean addedToWaiting) {
        this.addedToWaiting = addedToWaiting;
    }

    public boolean isEndAlert() {
        return endAlert;
    }

    public void setEndAlert(boolean endAlert) {
        this.endAlert = endAlert;
    }

    public boolean isHidePatientTimer() {
        return hidePatientTimer;
    }

    public void setHidePatientTimer(boolean hidePatientTimer) {
        this.hidePatientTimer = hidePatientTimer;
    }

    public Integer getRemainingMins() {
        return remainingMins;
    }

    public void setRemainingMins(Integer remainingMins) {
        this.remainingMins = remainingMins;
    }

    public Integer getPatientsAheadOfYou() {
        return patientsAheadOfYou;
    }

    public void setPatientsAheadOfYou(Integer patientsAheadOfYou) {
        this.patientsAheadOfYou = patientsAheadOfYou;
    }

    public VidyoInfo getVidyoInfo() {
        return vidyoInfo;
    }

    public void setVidyoInfo(VidyoInfo vidyoInfo) {
        this.vidyoInfo = vidyoInfo;
    }

    public String getEndReason() {
        return endReason;
    }

    public void setEndReason(String endReason) {
        this.endReason = endReason;
    }

    public String getDeclinedComments() {
        return declinedComments;
    }

    public void setDeclinedComments(String declinedComments) {
        this.declinedComments = declinedComments;
    }

    public boolean isPaidExtensionOffered() {
        return paidExtensionOffered;
    }

    public void setPaidExtensionOffered(boolean paidExtensionOffered) {
        this.paidExtensionOffered = paidExtensionOffered;
    }

    public boolean isProviderSuggestEnd() {
        return providerSuggestEnd;
    }

    public void setProviderSuggestEnd(boolean providerSuggestEnd) {
        this.providerSuggestEnd = providerSuggestEnd;
    }

    public String getExtensionCopay() {
        return extensionCopay;
    }

    public void setExtensionCopay(String extensionCopay) {
        this.extensionCopay = extensionCopay;
    }

    public Integer getExtensionTime() {
        return extensionTime;
    }

    public void setExtensionTime(Integer extensionTime) {
        this.extensionTime = extensionTime;
    }

    public Provider getTransferToProvider() {
        return transferToProvider;
    }

    public void setTransferToProvider(Provider transferToProvider) {
        this.transferToProvider = transferToProvider;
    }

    public boolean isEligibleForQuickTransfer() {
        return eligibleForQuickTransfer;
    }

    public void setEligibleForQuickTransfer(boolean eligibleForQuickTransfer) {
        this.eligibleForQuickTransfer = eligibleForQuickTransfer;
    }

    @Override
    public int describeContents() {
        // 0: the parcel holds only a string and no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Gson serialises all non-transient fields, including package-private ones. With default
        // settings it leaves out null fields, so nulls come back as null. The flags argument is
        // ignored.
        Gson gson = new Gson();
        dest.writeString(gson.toJson(this));
    }

    /**
     * Must read exactly what writeToParcel wrote, which is one string, or unparcelling breaks.
     */
    public static final Creator<EngagementStatus> CREATOR = new Creator<EngagementStatus>() {
        @Override
        public EngagementStatus createFromParcel(Parcel source) {
            Gson gson = new Gson();
            return gson.fromJson(source.readString(), EngagementStatus.class);
        }

        @Override
        public EngagementStatus[] newArray(int size) {
            // Returns an array of the requested size with every element null.
            return new EngagementStatus[size];
        }
    };


}
