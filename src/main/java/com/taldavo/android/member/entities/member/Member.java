/*
 * Holds the member's profile as parsed from JSON: name, birth date, gender, email, address,
 * subscription and two flags. The copy constructor copies every field, so a copy can be edited
 * through the setters while the original keeps its values. The id and subscription objects are
 * shared between original and copy, not duplicated.
 */
package com.taldavo.android.member.entities.member;

import com.taldavo.android.member.entities.Identity;
import com.taldavo.android.member.entities.Subscription;

/**
 * The member of the account, as the server gives it.
 */
public class Member {
    private Identity id;
    private String firstName;
    private String middleInitial;
    private String lastName;
    /**
     * ISO yyyy-MM-dd.
     */
    private String dob;
    private String gender;
    private String email;
    /**
     * The member's address; the code of the state the member lives in.
     */
    private String address1;
    private String address2;
    private String city;
    private String stateCode;
    private String zipCode;
    /**
     * Null when the member has no plan of its own.
     */
    protected Subscription subscription;
    /**
     * Read through isHP and carried over by the copy constructor; it has no setter.
     */
    private boolean hp;
    private boolean showDependentsSection;

    /**
     * Leaves every field null or false. Gson can build the object through this no-argument
     * constructor before setting fields from the JSON.
     */
    public Member() {
    }

    /**
     * Copies field by field, so a field added to the class must be added here too or copies will
     * lose it. Strings cannot change, so sharing them has no effect, while id and subscription
     * point to the same objects as in copy. A null copy fails on the first field read.
     */
    public Member(Member copy) {
        this.id = copy.id;
        this.firstName = copy.firstName;
        this.middleInitial = copy.middleInitial;
        this.lastName = copy.lastName;
        this.dob = copy.dob;
        this.gender = copy.gender;
        this.email = copy.email;
        this.address1 = copy.address1;
        this.address2 = copy.address2;
        this.city = copy.city;
        this.stateCode = copy.stateCode;
        this.zipCode = copy.zipCode;
        this.subscription = copy.subscription;
        this.hp = copy.hp;
        this.showDependentsSection = copy.showDependentsSection;
    }

    public Identity getId() {
        return id;
    }

    public void setId(Identity id) {
        this.id = id;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    /**
     * The middle initial has no setter, so it changes only by parsing or copying.
     */
    public String getMiddleInitial() {
        return middleInitial;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getDob() {
        return dob;
    }

    public void setDob(String dob) {
        this.dob = dob;
    }

    public String getGender() {
        return gender;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    /**
     * Email and the address fields have no setters either, so they keep the values that were
     * parsed or copied.
     */
    public String getEmail() {
        return email;
    }

    public String getAddress1() {
        return address1;
    }

    public String getAddress2() {
        return address2;
    }

    public String getCity() {
        return city;
    }

    public String getStateCode() {
        return stateCode;
    }

    public String getZipCode() {
        return zipCode;
    }

    public Subscription getSubscription() {
        return subscription;
    }

    /**
     * Replaces the reference only, so a copy made earlier keeps the old subscription.
     */
    public void setSubscription(Subscription subscription) {
        this.subscription = subscription;
    }

    public boolean isHP() {
        return hp;
    }

    public boolean isShowDependentsSection() {
        return showDependentsSection;
    }
}
