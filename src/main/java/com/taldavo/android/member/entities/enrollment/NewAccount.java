package com.taldavo.android.member.entities.enrollment;

/**
 * What a member gives to identify the account: e-mail, last name and date of birth (yyyy-MM-dd).
 */
public class NewAccount {
    private String email;
    private String lastName;
    private String dob;

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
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
}
