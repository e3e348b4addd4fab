package com.taldavo.android.member.entities.vidyoEngagement;

import android.os.Parcel;
import android.os.Parcelable;

import com.taldavo.android.member.entities.Identity;
import com.taldavo.android.member.entities.billing.CreditCard;
import com.taldavo.android.member.entities.billing.PaymentMethod;
import com.taldavo.android.member.entities.member.Dependent;
import com.taldavo.android.member.entities.practices.Practice;
import com.taldavo.android.member.entities.providers.Provider;
import com.google.gson.Gson;

import java.util.ArrayList;

/**
 * Represents information about an active {@link com.taldavo.android.member.entities.engagement.Engagement}.
 */
@SuppressWarnings({"unused", "SameParameterValue"})
public class EngagementInfo implements Parcelable {

    // Must mirror writeToParcel: the parcel carries a single JSON string, read back here into
    // EngagementInfo.class with a fresh Gson. A null string from the parcel gives null, not an
    // empty object. CREATOR is static, so Gson leaves it out of the JSON.
    public static final Parcelable.Creator<EngagementInfo> CREATOR = new Parcelable.Creator<EngagementInfo>() {
        public EngagementInfo createFromParcel(Parcel in) {
            Gson gson = new Gson();
            return gson.fromJson(in.readString(), EngagementInfo.class);
        }

        // Array elements start as null.
        public EngagementInfo[] newArray(int size) {
            return new EngagementInfo[size];
        }
    };

    // Unlike the other fields, this one is package-private. Gson still serializes it, since it
    // writes every non-static, non-transient field regardless of access. The same holds for
    // cvvCode, whose text ends up in the parcel string.
    boolean shareHealthSummary;
    private Practice practice;
    // Nested Identity, Provider, Practice, Dependent and PaymentMethod values are serialized field
    // by field through Gson, not through any parceling code those classes may have.
    private Identity engagementId;
    private Provider provider;
    // dependentId and dependent are stored separately, and no setter keeps them in step. Callers
    // that set one must keep the other consistent themselves.
    private Identity dependentId;
    private Dependent dependent;
    private String attachedImageFilename;
    // This is an independent flag. Nothing derives it from engagementCost, so the two can disagree
    // if only one of them is set.
    private boolean zeroCostEngagement;
    private boolean anonymous;
    // A NaN or infinite cost makes gson.toJson throw IllegalArgumentException in writeToParcel,
    // because a default Gson rejects those values.
    private double engagementCost;
    private double engagementExtensionCost;
    private boolean residencyCheckRequired;
    private boolean transferCostChanged;
    private PaymentMethod paymentMethod;
    private String cvvCode;
    // The generic type on this field lets Gson rebuild the elements as CreditCard on read;
    // declared as a raw list, they would come back as maps. The getter returns the live list, so
    // changes made through it affect this object.
    private ArrayList<CreditCard> creditCards;
    private String declinedComments;
    // These status strings are free-form. Nothing here checks their values, and they pass through
    // parceling unchanged.
    private String costCalculationStatus;
    // Gson writes this as the constant name and reads an unknown name back as null. Renaming an
    // EndReason constant therefore loses the value from parcels written with the old name.
    private EndReason endReason;
    private String eligRequestStatus;
    private String eligRequestError;
    private String callback;
    private String feedbackQuestion;
    private String feedbackAnswer;
    private String couponCode;

    // Quick Transfer
    private Provider transferToProvider;
    // This flag and transferToProvider are set independently. Nothing requires a transfer provider
    // to be present when the flag is true.
    private boolean quickTransfer;

    /**
     * Returns the {@link Practice} associated with this {@link com.taldavo.android.member.entities.engagement.Engagement}.
     *
     * @return the associated {@link Practice}
     */
    public Practice getPractice() {
        return practice;
    }

    /**
     * Sets the {@link Practice} associated with this {@link com.taldavo.android.member.entities.engagement.Engagement}.
     *
     * @param practice the associated {@link Practice}
     */
    public void setPractice(Practice practice) {
        this.practice = practice;
    }

    /**
     * Returns the {@link com.taldavo.android.member.entities.Identity} of this {@link com.taldavo.android.member.entities.engagement.Engagement}.
     *
     * @return the {@link com.taldavo.android.member.entities.Identity} of this {@link com.taldavo.android.member.entities.engagement.Engagement}
     */
    public Identity getEngagementId() {
        return engagementId;
    }

    /**
     * Sets the {@link com.taldavo.android.member.entities.Identity} of this {@link com.taldavo.android.member.entities.engagement.Engagement}.
     *
     * @param engagementId the {@link com.taldavo.android.member.entities.Identity} of this {@link com.taldavo.android.member.entities.engagement.Engagement}
     */
    public void setEngagementId(Identity engagementId) {
        this.engagementId = engagementId;
    }

    /**
     * Returns the {@link com.taldavo.android.member.entities.providers.Provider} assigned to this engagement.
     *
     * @return the {@link com.taldavo.android.member.entities.providers.Provider} assigned to this engagement
     */
    public Provider getProvider() {
        return provider;
    }

    /**
     * Sets the {@link com.taldavo.android.member.entities.providers.Provider} assigned to this engagement.
     *
     * @param provider the {@link com.taldavo.android.member.entities.providers.Provider} assigned to this engagement
     */
    public void setProvider(Provider provider) {
        this.provider = provider;
    }

    /**
     * Returns the {@link com.taldavo.android.member.entities.Identity} of the
     * {@link com.taldavo.android.member.entities.member.Dependent} consulting in this engagement.
     *
     * @return the {@link com.taldavo.android.member.entities.Identity} of the
     * consulting {@link com.taldavo.android.member.entities.member.Dependent} or
     * {@code null}
     */
    public Identity getDependentId() {
        return dependentId;
    }

    /**
     * Sets the {@link com.taldavo.android.member.entities.Identity} of the
     * {@link com.taldavo.android.member.entities.member.Dependent} consulting.
     *
     * @param dependentId the {@link com.taldavo.android.member.entities.Identity} of the
     *                    consulting {@link com.taldavo.android.member.entities.member.Dependent}
     */
    public void setDependentId(Identity dependentId) {
        this.dependentId = dependentId;
    }

    /**
     * Returns the {@link com.taldavo.android.member.entities.member.Dependent} consulting in this engagement.
     *
     * @return the {@link com.taldavo.android.member.entities.member.Dependent} or {@code null}
     * if the primary member is consulting
     */
    public Dependent getDependent() {
        return dependent;
    }

    /**
     * Sets the {@link com.taldavo.android.member.entities.member.Dependent} consulting.
     *
     * @param dependent the {@link com.taldavo.android.member.entities.member.Dependent}
     */
    public void setDependent(Dependent dependent) {
        this.dependent = dependent;
    }

    /**
     * Determines if the member has chosen to share his or her personal health summary with the provider.
     *
     * @return {@code true} if the member wants to share the health summary, {@code false} otherwise.
     */
    public boolean isShareHealthSummary() {
        return shareHealthSummary;
    }

    /**
     * Sets whether the member wants to share their health summary with the provider.
     *
     * @param shareHealthSummary whether the member wants to share their health summary with the provider
     */
    public void setShareHealthSummary(boolean shareHealthSummary) {
        this.shareHealthSummary = shareHealthSummary;
    }

    /**
     * Returns the attached image filename included for this engagement.
     *
     * @return the attached image filename
     */
    public String getAttachedImageFilename() {
        return attachedImageFilename;
    }

    /**
     * Sets an attached image filename for this engagement.
     *
     * @param attachedImageFilename the attached image
     */
    public void setAttachedImageFilename(String attachedImageFilename) {
        this.attachedImageFilename = attachedImageFilename;
    }

    /**
     * Returns whether this engagement has no cost attached.
     *
     * @return whether the engagement is free of cost
     */
    public boolean isZeroCostEngagement() {
        return zeroCostEngagement;
    }

    /**
     * Sets whether this engagement has no cost attached.
     *
     * @param zeroCostEngagement whether the engagement is free of cost
     */
    public void setZeroCostEngagement(boolean zeroCostEngagement) {
        this.zeroCostEngagement = zeroCostEngagement;
    }

    /**
     * Determines if this engagement is anonymous.
     *
     * @return {@code true} if this engagement is anonymous
     */
    public boolean isAnonymous() {
        return anonymous;
    }

    /**
     * Sets whether this engagement is anonymous.
     *
     * @param anonymous {@code true} if this engagement is anonymous
     */
    public void setAnonymous(boolean anonymous) {
        this.anonymous = anonymous;
    }

    /**
     * Returns the calculated cost of this engagement.
     *
     * @return the cost of this engagement
     */
    public double getEngagementCost() {
        return engagementCost;
    }

    /**
     * Sets the cost of this engagement.
     *
     * @param engagementCost the cost of this engagement
     */
    public void setEngagementCost(double engagementCost) {
        this.engagementCost = engagementCost;
    }

    /**
     * Returns the extension cost of this engagement.
     *
     * @return the extension cost of this engagement
     */
    public double getEngagementExtensionCost() {
        return engagementExtensionCost;
    }

    /**
     * Sets the extension cost of this engagement.
     *
     * @param engagementExtensionCost the extension cost of this engagement
     */
    public void setEngagementExtensionCost(double engagementExtensionCost) {
        this.engagementExtensionCost = engagementExtensionCost;
    }

    /**
     * Returns whether a residency check will be required for this engagement.
     *
     * @return whether a residency check will be required
     */
    public boolean isResidencyCheckRequired() {
        return residencyCheckRequired;
    }

    /**
     * Sets whether a residency check will be required for this engagement.
     *
     * @param residencyCheckRequired whether a residency check will be required
     */
    public void setResidencyCheckRequired(boolean residencyCheckRequired) {
        this.residencyCheckRequired = residencyCheckRequired;
    }

    /**
     * Returns whether the cost of this transferred engagement has changed from that of the previous consult.
     *
     * @return whether the cost of this transferred engagement has changed from that of the previous consult
     */
    public boolean isTransferCostChanged() {
        return transferCostChanged;
    }

    /**
     * Sets whether the cost of this transferred engagement has changed from that of the previous consult.
     *
     * @param transferCostChanged whether the cost of this transferred engagement has changed from that of the previous
     *                            consult
     */
    public void setTransferCostChanged(boolean transferCostChanged) {
        this.transferCostChanged = transferCostChanged;
    }

    /**
     * Returns the billing {@link com.taldavo.android.member.entities.billing.PaymentMethod} selected for this engagement.
     *
     * @return the {@link com.taldavo.android.member.entities.billing.PaymentMethod}
     */
    public PaymentMethod getPaymentMethod() {
        return paymentMethod;
    }

    /**
     * Sets the billing {@link com.taldavo.android.member.entities.billing.PaymentMethod} selected for this engagement.
     *
     * @param paymentMethod the {@link com.taldavo.android.member.entities.billing.PaymentMethod}
     */
    public void setPaymentMethod(PaymentMethod paymentMethod) {
        this.paymentMethod = paymentMethod;
    }

    /**
     * Returns the CVV code for this engagement.
     *
     * @return the CVV code
     */
    public String getCvvCode() {
        return cvvCode;
    }

    /**
     * Sets the CVV code for this engagement.
     *
     * @param cvvCode the CVV code
     */
    public void setCvvCode(String cvvCode) {
        this.cvvCode = cvvCode;
    }

    /**
     * Returns the list of saved credit card for this engagement.
     *
     * @return the list of saved credit cards.
     */
    public ArrayList<CreditCard> getCreditCards() {
        return creditCards;
    }

    /**
     * Sets the list of saved credit card for this engagement.
     *
     * @param creditCards the list of saved credit cards.
     */
    public void setCreditCards(ArrayList<CreditCard> creditCards) {
        this.creditCards = creditCards;
    }

    /**
     * Returns any comments provided when the engagement was declined
     *
     * @return the comments provided when the engagement was declined or {@code null}
     */
    public String getDeclinedComments() {
        return declinedComments;
    }

    /**
     * Sets any comments provided when the engagement was declined
     *
     * @param declinedComments the comments provided when the engagement was declined
     */
    public void setDeclinedComments(String declinedComments) {
        this.declinedComments = declinedComments;
    }

    /**
     * Returns the result of a cost calculation request for this engagement.
     *
     * @return the result of a cost calculation request
     */
    public String getCostCalculationStatus() {
        return costCalculationStatus;
    }

    /**
     * Sets the result of a cost calculation request for this engagement.
     *
     * @param costCalculationStatus the result of a cost calculation request
     */
    public void setCostCalculationStatus(String costCalculationStatus) {
        this.costCalculationStatus = costCalculationStatus;
    }

    /**
     * Returns the {@link com.taldavo.android.member.entities.vidyoEngagement.EngagementInfo.EndReason} of this engagement
     * if ended.
     *
     * @return the {@link com.taldavo.android.member.entities.vidyoEngagement.EngagementInfo.EndReason} of this engagement
     * or {@code null}
     */
    public EndReason getEndReason() {
        return endReason;
    }

    /**
     * Sets the {@link com.taldavo.android.member.entities.vidyoEngagement.EngagementInfo.EndReason} of this engagement
     * if ended.
     *
     * @param endReason the {@link com.taldavo.android.member.entities.vidyoEngagement.EngagementInfo.EndReason} of this engagement
     */
    public void setEndReason(EndReason endReason) {
        this.endReason = endReason;
    }

    /**
     * The eligibility request status update, if applicable to the consult in progress
     */
    public String getEligRequestStatus() {
        return eligRequestStatus;
    }

    /**
     * The eligibility request status update, if applicable to the consult in progress
     */
    public void setEligRequestStatus(String eligRequestStatus) {
        this.eligRequestStatus = eligRequestStatus;
    }

    /**
     * The eligibility error, if applicable to the consult in progress.
     */
    public String getEligRequestError() {
        return eligRequestError;
    }

    /**
     * Sets the eligibility error, if applicable to the consult in progress.
     */
    public void setEligRequestError(String eligRequestError) {
        this.eligRequestError = eligRequestError;
    }

    /**
     * Returns the callback for this engagement.
     *
     * @return the callback
     */
    public String getCallback() {
        return callback;
    }

    /**
     * Sets the callback for this engagement.
     *
     * @param callback the callback
     */
    public void setCallback(String callback) {
        this.callback = callback;
    }

    /**
     * Returns the feedback question for this engagement.
     *
     * @return the feedback question
     */
    public String getFeedbackQuestion() {
        return feedbackQuestion;
    }

    /**
     * Sets the feedback question for this engagement.
     *
     * @param feedbackQuestion the feedback question
     */
    public void setFeedbackQuestion(String feedbackQuestion) {
        this.feedbackQuestion = feedbackQuestion;
    }

    /**
     * Returns the feedback answer for this engagement.
     *
     * @return the feedback answer
     */
    public String getFeedbackAnswer() {
        return feedbackAnswer;
    }

    /**
     * Sets the feedback answer for this engagement.
     *
     * @param feedbackAnswer the feedback answer
     */
    public void setFeedbackAnswer(String feedbackAnswer) {
        this.feedbackAnswer = feedbackAnswer;
    }

    /**
     * The coupon code applied for the engagement.
     */
    public String getCouponCode() {
        return couponCode;
    }

    /**
     * Sets the coupon code applied for the engagement.
     */
    public void setCouponCode(String couponCode) {
        this.couponCode = couponCode;
    }

    // Quick Transfer methods

    /**
     * Returns the provider to which this engagement will be transferred.
     *
     * @return the transfer provider
     */
    public Provider getTransferToProvider() {
        return transferToProvider;
    }

    /**
     * Sets the provider to which this engagement will be transferred.
     *
     * @param transferToProvider the transfer provider
     */
    public void setTransferToProvider(Provider transferToProvider) {
        this.transferToProvider = transferToProvider;
    }

    /**
     * Returns whether this engagement is a Quick Transfer.
     *
     * @return whether this engagement is a Quick Transfer
     */
    public boolean isQuickTransfer() {
        return this.quickTransfer;
    }

    /**
     * Sets whether this engagement is a Quick Transfer.
     *
     * @param quickTransfer whether this engagement is a Quick Transfer
     */
    public void setQuickTransfer(boolean quickTransfer) {
        this.quickTransfer = quickTransfer;
    }

    // Returns 0 because the parcel holds a single string and no file descriptors.
    @Override
    public int describeContents() {
        return 0;
    }

    // Serializes the runtime class of this object, while CREATOR reads into EngagementInfo.class,
    // so fields added in a subclass are written but lost on read. Exactly one string is written,
    // and the flags are ignored. Null fields are omitted and read back as null. Field names are
    // the JSON keys, so writer and reader must agree on them.
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        Gson gson = new Gson();
        dest.writeString(gson.toJson(this));
    }

    /**
     * Enumeration representing the reason an engagement has ended.
     */
    public enum EndReason {
        /**
         * the provider declined the engagement
         */
        PROVIDER_DECLINE,
        /**
         * the provider declined the engagement and transferred it
         */
        PROVIDER_DECLINE_AND_TRANSFER,
        /**
         * the engagement has been declined by the provider's assistant
         */
        ASSISTANT_DECLINE,
        /**
         * the engagement has been declined by the provider's assistant and transferred
         */
        ASSISTANT_DECLINE_AND_TRANSFER,
        /**
         * the provider has logged out
         */
        PROVIDER_LOGOUT,
        /**
         * the provider has disconnected
         */
        PROVIDER_DISCONNECT,
        /**
         * the provider has bailed out of the engagement
         */
        PROVIDER_BAIL,
        /**
         * the member has ended the engagement
         */
        MEMBER_END,
        /**
         * the provider has ended the engagement
         */
        PROVIDER_END,
        /**
         * the member has cancelled the engagement
         */
        MEMBER_CANCEL,
        /**
         * the waiting room time has expired
         */
        WAITING_ROOM_EXPIRED,
        /**
         * the engagement has expired
         */
        ENGAGEMENT_EXPIRED
    }
}
