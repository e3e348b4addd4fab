package com.taldavo.android.member.activity.engagement;

import com.taldavo.android.member.entities.pharmacies.Pharmacy;

/**
 * Told when the selected pharmacy changes; either may be null.
 */
public interface OnPharmacySelectionChangedListener {
    void onPharmacySelectionChanged(Pharmacy previous, Pharmacy selected);
}
