package com.taldavo.android.member.entities.providers;

import com.taldavo.android.member.entities.OnDemandSpecialty;
import com.taldavo.android.member.entities.practices.Practice;

/**
 * Represents a collection of provider lists.
 */
@SuppressWarnings("unused")
public class PracticeProviders {

    /**
     * These fields are package-private, so code in the same package can assign them directly,
     * bypassing the setters. Each field stays null until something assigns it.
     */
    Practice practice;
    /**
     * The four arrays are independent, and nothing here checks that a provider appears in only one
     * of the online, offline and searched lists. Getters return, and setters keep, the array
     * itself rather than a copy.
     */
    Provider[] onlineProviders;
    OnDemandSpecialty[] onDemandSpecialties;
    Provider[] offlineProviders;
    Provider[] searchedProviders;

    /**
     * Returns the practice providing these lists of providers.
     *
     * @return the practice
     */
    public Practice getPractice() {
        return practice;
    }

    /**
     * Sets the practice providing these lists of providers.
     *
     * @param practice the practice
     */
    public void setPractice(Practice practice) {
        this.practice = practice;
    }

    /**
     * Returns the providers currently online at the practice.
     *
     * @return the online providers
     */
    public Provider[] getOnlineProviders() {
        return onlineProviders;
    }

    /**
     * Sets the providers currently online at the practice.
     *
     * @param onlineProviders the online providers
     */
    public void setOnlineProviders(Provider[] onlineProviders) {
        this.onlineProviders = onlineProviders;
    }

    /**
     * Returns the practice's On Demand Specialties.
     *
     * @return the On Demand Specialties
     */
    public OnDemandSpecialty[] getOnDemandSpecialties() {
        return onDemandSpecialties;
    }

    /**
     * Sets the practice's On Demand Specialties.
     *
     * @param onDemandSpecialties the On Demand Specialties
     */
    public void setOnDemandSpecialties(OnDemandSpecialty[] onDemandSpecialties) {
        this.onDemandSpecialties = onDemandSpecialties;
    }

    /**
     * Gets this list of offlineProviders.
     *
     * @return The offlineProviders list
     */
    public Provider[] getOfflineProviders() {
        return offlineProviders;
    }

    /**
     * Sets the list of offlineProviders.
     *
     * @param offlineProviders the offline Providers
     */
    public void setOfflineProviders(Provider[] offlineProviders) {
        this.offlineProviders = offlineProviders;
    }

    /**
     * Gets this list of searchedProviders.
     *
     * @return The searchedProviders
     */
    public Provider[] getSearchedProviders() {
        return searchedProviders;
    }

    /**
     * Sets the list of searchedProviders.
     *
     * @param searchedProviders The search Providers
     */
    public void setSearchedProviders(Provider[] searchedProviders) {
        this.searchedProviders = searchedProviders;
    }

}
