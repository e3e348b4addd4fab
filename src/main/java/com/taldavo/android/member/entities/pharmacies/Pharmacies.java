package com.taldavo.android.member.entities.pharmacies;

import java.util.List;

/**
 * The pharmacies a search found, and where it searched.
 */
public class Pharmacies {
    private List<Pharmacy> pharmacies;
    private String zipCode;

    public List<Pharmacy> getPharmacies() {
        return pharmacies;
    }

    public String getZipCode() {
        return zipCode;
    }
}
