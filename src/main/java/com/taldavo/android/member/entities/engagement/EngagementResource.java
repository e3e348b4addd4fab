/*
 * Carries the state of one visit being set up. Part of it comes from the server: the practice,
 * admittance, which health-history sections are on, the triage intake, the feedback prompt and the
 * legal entity. The rest is filled in through the setters: topics, answers, pharmacy, dependent,
 * health history, vitals and the image filename. Fields without setters are filled only from JSON.
 * The whole object, nested objects included, crosses between Android components as one Gson string
 * written by writeToParcel and read by CREATOR, so every field must be a type Gson can serialise.
 */
package com.taldavo.android.member.entities.engagement;

import android.os.Parcel;
import android.os.Parcelable;

import com.taldavo.android.member.entities.Admittance;
import com.taldavo.android.member.entities.Identity;
import com.taldavo.android.member.entities.OnDemandSpecialty;
import com.taldavo.android.member.entities.member.Dependent;
import com.taldavo.android.member.entities.pharmacies.Pharmacy;
import com.taldavo.android.member.entities.practices.Practice;
import com.taldavo.android.member.entities.provider.info.LegalEntity;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

/**
 * What the server gives for building an engagement, and what the member adds to it during the intake. Parcelled as one Gson string.
 */
public class EngagementResource implements Parcelable {
    private Practice practice;
    private Admittance admittance;
    /**
     * These four flags tell whether the matching health-history section is on; a flag absent from
     * the JSON parses as false.
     */
    private boolean allergiesEnabled;
    private boolean conditionsEnabled;
    private boolean medicationsEnabled;
    private boolean vitalsEnabled;
    private Pharmacy pharmacy;
    /**
     * Like the other list and object fields, this is null until the JSON or a setter fills it,
     * because Gson leaves a field absent from the JSON null rather than empty.
     */
    private List<Topic> topics;
    private String otherTopic;
    private String feedbackAnswer;
    private ArrayList<String> triageAnswers;
    private boolean shareHealthSummary;
    private boolean emailSummary;
    private String attachedImageFilename;
    /**
     * Null means the visit is for the member; getDependentId reads this to choose which id to
     * send.
     */
    private Dependent dependent;
    private ArrayList<HealthHistoryItem> conditions;
    private ArrayList<HealthHistoryItem> allergies;
    private ArrayList<Medication> medications;
    private Vitals vitals;
    /**
     * The disclaimer is Parcelable on its own, but here it travels inside this object's JSON
     * rather than through its own writeToParcel.
     */
    private Disclaimer privacyDisclaimer;
    private boolean providerCanPrescribe;
    private boolean feedbackShown;
    private String feedbackQuestion;
    private String[] feedbackResponses;
    private Intake triageIntake;
    /**
     * Has no setter, so only the parsed JSON sets it; it is read through hasEndDatedPharmacy.
     */
    private boolean endDatedPharmacy;
    private LegalEntity legalEntity;
    private OnDemandSpecialty onDemandSpecialty;
    private Identity transferFromEngagementIdentity;
    private String phoneNumber;

    public Practice getPractice() {
        return practice;
    }

    public Admittance getAdmittance() {
        return admittance;
    }

    public boolean isAllergiesEnabled() {
        return allergiesEnabled;
    }

    public boolean isConditionsEnabled() {
        return conditionsEnabled;
    }

    public boolean isMedicationsEnabled() {
        return medicationsEnabled;
    }

    public boolean isVitalsEnabled() {
        return vitalsEnabled;
    }

    public Pharmacy getPharmacy() {
        return pharmacy;
    }

    public void setPharmacy(Pharmacy pharmacy) {
        this.pharmacy = pharmacy;
    }

    /**
     * Returns the stored list itself, not a copy, so calling setSelected on one of its topics
     * changes what this resource holds without calling setTopics.
     */
    public List<Topic> getTopics() {
        return topics;
    }

    public void setTopics(List<Topic> topics) {
        this.topics = topics;
    }

    public String getOtherTopic() {
        return otherTopic;
    }

    public void setOtherTopic(String otherTopic) {
        this.otherTopic = otherTopic;
    }

    public String getFeedbackAnswer() {
        return feedbackAnswer;
    }

    public void setFeedbackAnswer(String feedbackAnswer) {
        this.feedbackAnswer = feedbackAnswer;
    }

    /**
     * Returns the stored list, so answers added to it show up in this resource and in its next
     * parcel.
     */
    public ArrayList<String> getTriageAnswers() {
        return triageAnswers;
    }

    public void setTriageAnswers(ArrayList<String> triageAnswers) {
        this.triageAnswers = triageAnswers;
    }

    public boolean isShareHealthSummary() {
        return shareHealthSummary;
    }

    public void setShareHealthSummary(boolean shareHealthSummary) {
        this.shareHealthSummary = shareHealthSummary;
    }

    public boolean isEmailSummary() {
        return emailSummary;
    }

    public void setEmailSummary(boolean emailSummary) {
        this.emailSummary = emailSummary;
    }

    public String getAttachedImageFilename() {
        return attachedImageFilename;
    }

    public void setAttachedImageFilename(String attachedImageFilename) {
        this.attachedImageFilename = attachedImageFilename;
    }

    public Dependent getDependent() {
        return dependent;
    }

    public void setDependent(Dependent dependent) {
        this.dependent = dependent;
    }

    public ArrayList<HealthHistoryItem> getConditions() {
        return conditions;
    }

    public void setConditions(ArrayList<HealthHistoryItem> conditions) {
        this.conditions = conditions;
    }

    public ArrayList<HealthHistoryItem> getAllergies() {
        return allergies;
    }

    public void setAllergies(ArrayList<HealthHistoryItem> allergies) {
        this.allergies = allergies;
    }

    public ArrayList<Medication> getMedications() {
        return medications;
    }

    public void setMedications(ArrayList<Medication> medications) {
        this.medications = medications;
    }

    public Vitals getVitals() {
        return vitals;
    }

    public void setVitals(Vitals vitals) {
        this.vitals = vitals;
    }

    public Disclaimer getPrivacyDisclaimer() {
        return privacyDisclaimer;
    }

    public void setPrivacyDisclaimer(Disclaimer privacyDisclaimer) {
        this.privacyDisclaimer = privacyDisclaimer;
    }

    public boolean isProviderCanPrescribe() {
        return providerCanPrescribe;
    }

    public boolean isFeedbackShown() {
        return feedbackShown;
    }

    public String getFeedbackQuestion() {
        return feedbackQuestion;
    }

    public String[] getFeedbackResponses() {
        return feedbackResponses;
    }

    public Intake getTriageIntake() {
        return triageIntake;
    }

    public LegalEntity getLegalEntity() {
        return legalEntity;
    }

    public void setLegalEntity(LegalEntity legalEntity) {
        this.legalEntity = legalEntity;
    }

    public OnDemandSpecialty getOnDemandSpecialty() {
        return onDemandSpecialty;
    }

    public void setOnDemandSpecialty(OnDemandSpecialty onDemandSpecialty) {
        this.onDemandSpecialty = onDemandSpecialty;
    }

    public Identity getTransferFromEngagementIdentity() {
        return transferFromEngagementIdentity;
    }

    public void setTransferFromEngagementIdentity(Identity transferFromEngagementIdentity) {
        this.transferFromEngagementIdentity = transferFromEngagementIdentity;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    /**
     * The encrypted id of the dependent the visit is for, or null for the member.
     */
    public String getDependentId() {
        // For a dependent this returns the encrypted id from its Identity, so a dependent that has
        // been set must carry an id. With no dependent it returns null, for example for a visit
        // booked for the member.
        return dependent == null ? null : dependent.getId().getEncryptedId();
    }

    public boolean hasEndDatedPharmacy() {
        return endDatedPharmacy;
    }

    @Override
    public int describeContents() {
        // Zero because the parcel holds only a string and no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The Gson output is the only thing written, so createFromParcel must read back exactly
        // one string.
        dest.writeString(new Gson().toJson(this));
    }

    /**
     * Android looks up this public static field by the name CREATOR to rebuild the object; it
     * parses the same JSON written by writeToParcel.
     */
    public static final Parcelable.Creator<EngagementResource> CREATOR = new Parcelable.Creator<EngagementResource>() {
        public EngagementResource createFromParcel(Parcel in) {
            return new Gson().fromJson(in.readString(), EngagementResource.class);
        }

        // Android calls this to size arrays of this type when it unparcels them.
        public EngagementResource[] newArray(int size) {
            return new EngagementResource[size];
        }
    };
}
