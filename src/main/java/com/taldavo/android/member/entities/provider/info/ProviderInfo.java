package com.taldavo.android.member.entities.provider.info;

import android.os.Parcel;
import android.os.Parcelable;

import com.taldavo.android.member.entities.Admittance;
import com.taldavo.android.member.entities.engagement.Disclaimer;
import com.taldavo.android.member.entities.providers.MobileAvailability;
import com.google.gson.Gson;

/**
 * Represents info about a known Provider.
 */
@SuppressWarnings({"SameParameterValue", "unused"})
public class ProviderInfo implements Parcelable {

    // Field names double as the JSON keys in writeToParcel, because Gson maps fields by
    // reflection. Renaming one changes the parcel text, and a value stored under the old name is
    // dropped on read, leaving the field at its default.
    private String practiceName;
    private String largeImage;
    private String currencyCode;
    // memberCost, memberCostValue and costIsZero are stored independently. No setter derives one
    // from another, so callers must keep the string, the number and the flag in agreement
    // themselves.
    private String memberCost;
    private String extCost;
    // A NaN or infinite value here makes gson.toJson throw IllegalArgumentException in
    // writeToParcel, because a default Gson refuses to write those numbers.
    private double memberCostValue;
    private boolean costIsZero;
    private double extCostValue;
    private boolean acceptsSecureMessages;

    // Gson writes an enum as its constant name and reads an unknown name back as null. Renaming a
    // MobileAvailability constant therefore changes what a parcel carries.
    private MobileAvailability availability;
    private Admittance admittance;
    private Education education;

    // The array getters and setters hand over the array itself, not a copy. Changing an element
    // through a returned array changes this object too.
    private Language[] languages;
    private TopicType[] topicTypes;
    private String[] boardCertificates;
    private int rating;
    private int patientsWaiting;
    private String textGreeting;
    private Disclaimer privacyDisclaimer;
    private LegalEntity legalEntity;


    /**
     * Gets the practice name.
     *
     * @return The practice name.
     */
    public String getPracticeName() {
        return practiceName;
    }

    /**
     * Sets the practice name.
     *
     * @param practiceName The practice name.
     */
    public void setPracticeName(String practiceName) {
        this.practiceName = practiceName;
    }

    /**
     * Gets the image
     *
     * @return image
     */
    public String getLargeImage() {
        return largeImage;
    }

    /**
     * Sets the image of the provider
     *
     * @param largeImage The provider's image.
     */
    public void setLargeImage(String largeImage) {
        this.largeImage = largeImage;
    }


    /**
     * Gets the provider's member cost.
     *
     * @return The member cost.
     */
    public double getMemberCostValue() {
        return memberCostValue;
    }

    /**
     * Sets the provider's member cost.
     *
     * @param memberCostValue The member cost
     */
    public void setMemberCostValue(double memberCostValue) {
        this.memberCostValue = memberCostValue;
    }

    /**
     * Gets the provider's member cost
     *
     * @return cost
     */
    public String getMemberCost() {
        return memberCost;
    }

    /**
     * Sets the provider's member cost
     *
     * @param memberCost The member cost amount as a string instance
     */
    public void setMemberCost(String memberCost) {
        this.memberCost = memberCost;
    }

    /**
     * Determines if the member cost is zero
     *
     * @return Indicates if the member cost is zero.
     */
    public boolean isCostIsZero() {
        return costIsZero;
    }

    /**
     * Sets member cost if it is zero
     *
     * @param costIsZero indicates if member cost is zero
     */
    public void setCostIsZero(boolean costIsZero) {
        this.costIsZero = costIsZero;
    }

    /**
     * Gets provider's external cost
     *
     * @return cost
     */
    public double getExtCostValue() {
        return extCostValue;
    }

    /**
     * Sets provider's external cost
     *
     * @param extCostValue The external cost
     */
    public void setExtCostValue(double extCostValue) {
        this.extCostValue = extCostValue;
    }

    /**
     * Gets provider's external cost
     *
     * @return cost
     */
    public String getExtCost() {
        return extCost;
    }

    /**
     * Sets external cost for this provider
     *
     * @param extCost the external cost amount as a string instance
     */
    public void setExtCost(String extCost) {
        this.extCost = extCost;
    }

    /**
     * Gets the currency code used for this provider's costs
     *
     * @return the currency code
     */
    public String getCurrencyCode() {
        return currencyCode;
    }

    /**
     * Sets the currency code for this provider's costs.
     *
     * @param currencyCode - the currency code
     */
    public void setCurrencyCode(String currencyCode) {
        this.currencyCode = currencyCode;
    }

    /**
     * Determines if the provider accepts Secure Messages.
     *
     * @return true if the provider accepts Secure Messages.
     */
    public boolean isAcceptsSecureMessages() {
        return acceptsSecureMessages;
    }

    /**
     * Set a flag indicating if the provider accepts Secure Messages.
     *
     * @param acceptsSecureMessages flag indicating if the provider accepts Secure Messages
     */
    public void setAcceptsSecureMessages(boolean acceptsSecureMessages) {
        this.acceptsSecureMessages = acceptsSecureMessages;
    }

    /**
     * Returns the availability of this provider.
     *
     * @return the availability of this provider
     */
    public MobileAvailability getAvailability() {
        return availability;
    }

    /**
     * Sets the provider's availability
     *
     * @param mobileAvailability The enum for the providers availability
     */
    public void setAvailability(MobileAvailability mobileAvailability) {
        this.availability = mobileAvailability;
    }

    /**
     * Get the {@link com.taldavo.android.member.entities.Admittance} for this provider.
     *
     * @return this provider's {@link com.taldavo.android.member.entities.Admittance} or
     * {@code null}
     */
    public Admittance getAdmittance() {
        return admittance;
    }

    /**
     * Sets the {@link com.taldavo.android.member.entities.Admittance} for this provider.
     *
     * @param admittance the {@link com.taldavo.android.member.entities.Admittance}
     */
    public void setAdmittance(Admittance admittance) {
        this.admittance = admittance;
    }

    /**
     * Returns the languages spoken by this provider.
     *
     * @return the languages spoken by this provider.
     */
    public Language[] getLanguages() {
        return languages;
    }

    /**
     * Sets the languages spoken by this provider.
     *
     * @param languages the languages spoken
     */
    public void setLanguages(Language[] languages) {
        this.languages = languages;
    }

    /**
     * Gets this provider's {@link com.taldavo.android.member.entities.provider.info.Education}
     *
     * @return this provider's {@link com.taldavo.android.member.entities.provider.info.Education}
     */
    public Education getEducation() {
        return education;
    }

    /**
     * Sets the {@link com.taldavo.android.member.entities.provider.info.Education} for this provider
     *
     * @param education the {@link com.taldavo.android.member.entities.provider.info.Education}
     */
    public void setEducation(Education education) {
        this.education = education;
    }

    /**
     * Returns the rating for this provider
     *
     * @return the rating for this provider
     */
    public int getRating() {
        return rating;
    }

    /**
     * Sets the rating for this provider
     *
     * @param rating the rating
     */
    public void setRating(int rating) {
        this.rating = rating;
    }

    /**
     * Returns the number of patients waiting for this provider.
     *
     * @return the number of patients waiting
     */
    public int getPatientsWaiting() {
        return patientsWaiting;
    }

    /**
     * Sets the number of patients waiting for this provider.
     *
     * @param patientsWaiting the number of patients waiting
     */
    public void setPatientsWaiting(int patientsWaiting) {
        this.patientsWaiting = patientsWaiting;
    }

    /**
     * Returns the topics offered by this provider.
     *
     * @return the topics offered
     */
    public TopicType[] getTopicTypes() {
        return topicTypes;
    }

    /**
     * Sets the topics offered by this provider.
     *
     * @param topicTypes the topics offered
     */
    public void setTopicTypes(TopicType[] topicTypes) {
        this.topicTypes = topicTypes;
    }

    /**
     * Returns this provider's pre-defined text greeting.
     *
     * @return the greeting or {@code null}
     */
    public String getTextGreeting() {
        return textGreeting;
    }

    /**
     * Sets this provider's pre-defined text greeting.
     *
     * @param textGreeting the greeting or {@code null}
     */
    public void setTextGreeting(String textGreeting) {
        this.textGreeting = textGreeting;
    }

    /**
     * Returns the board certificates documented for this provider.
     *
     * @return the board certificates or {@code null}
     */
    public String[] getBoardCertificates() {
        return boardCertificates;
    }

    /**
     * Sets the board certificates documented for this provider.
     *
     * @param boardCertificates the board certificates or {@code null}
     */
    public void setBoardCertificates(String[] boardCertificates) {
        this.boardCertificates = boardCertificates;
    }

    /**
     * Returns the {@link com.taldavo.android.member.entities.engagement.Disclaimer} providing
     * the privacy notice for this provider.
     *
     * @return the {@link com.taldavo.android.member.entities.engagement.Disclaimer}
     */
    public Disclaimer getPrivacyDisclaimer() {
        return privacyDisclaimer;
    }

    /**
     * Sets the {@link com.taldavo.android.member.entities.engagement.Disclaimer} providing
     * the privacy notice for this provider.
     *
     * @param privacyDisclaimer the {@link com.taldavo.android.member.entities.engagement.Disclaimer}
     */
    public void setPrivacyDisclaimer(Disclaimer privacyDisclaimer) {
        this.privacyDisclaimer = privacyDisclaimer;
    }

    /**
     * Returns the {@link com.taldavo.android.member.entities.provider.info.LegalEntity} of
     * this provider.
     *
     * @return the legal entity
     */
    public LegalEntity getLegalEntity() {
        return legalEntity;
    }

    /**
     * Sets the {@link com.taldavo.android.member.entities.provider.info.LegalEntity} of
     * this provider.
     *
     * @param legalEntity the legal entity
     */
    public void setLegalEntity(LegalEntity legalEntity) {
        this.legalEntity = legalEntity;
    }

    // Returns 0 because the parcel holds a single string and no file descriptors.
    @Override
    public int describeContents() {
        return 0;
    }

    // The whole object travels as one JSON string, and the flags argument is ignored. CREATOR must
    // read exactly one string back in the same form. Nested objects such as Education, Admittance
    // and LegalEntity are serialized field by field through Gson, not through any parceling code
    // of their own. Null fields are left out of the JSON and come back as null.
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        Gson gson = new Gson();
        dest.writeString(gson.toJson(this));
    }

    // Parses into ProviderInfo.class, while toJson(this) writes the runtime class. A subclass
    // instance therefore comes back as a plain ProviderInfo and loses any extra fields. A null
    // string read from the parcel yields null rather than an object.
    public static final Parcelable.Creator<ProviderInfo> CREATOR = new Parcelable.Creator<ProviderInfo>() {
        public ProviderInfo createFromParcel(Parcel in) {
            Gson gson = new Gson();
            return gson.fromJson(in.readString(), ProviderInfo.class);
        }

        // The array holds only nulls until the caller fills it.
        public ProviderInfo[] newArray(int size) {
            return new ProviderInfo[size];
        }
    };
}
