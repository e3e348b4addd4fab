/*
 * Base of the pharmacy views that the choose-pharmacy host swaps between, such as a map and a
 * list. The host, reached by casting getActivity to ChoosePharmacyListener, owns the pharmacies
 * found and the current selection. Each view registers with the host in onStart and mirrors
 * selection changes by turning pharmacies into indexes in its own pharmacyList. Subclasses supply
 * the toggle menu and draw the selection by index. submitSelectedPharmacy adds a responder that
 * saves a choice for the patient.
 */
package com.taldavo.android.member.activity.engagement;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Menu;
import android.view.MenuInflater;

import com.taldavo.android.member.R;
import com.taldavo.android.member.entities.member.Dependent;
import com.taldavo.android.member.entities.pharmacies.Pharmacies;
import com.taldavo.android.member.entities.pharmacies.Pharmacy;
import com.taldavo.android.member.fragment.UpdatePatientPharmacyResponderFragment;
import com.taldavo.android.member.util.CustomAlertDialogFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * A view of the pharmacies that a member can choose from. It follows the pharmacy selected in its host,
 * and shows either all pharmacies, the retail ones or the mail-order ones.
 */
public abstract class AbsChoosePharmacyFragment extends Fragment implements OnPharmacySelectionChangedListener {

    /**
     * These are the view types for updatePharmacyList. Any value other than VIEW_ALL and
     * VIEW_MAIL_ORDER, such as VIEW_RETAIL, keeps only the pharmacies that are not mail-order.
     */
    public static final int VIEW_ALL = 0;
    public static final int VIEW_RETAIL = 1;
    public static final int VIEW_MAIL_ORDER = 2;

    private static final String PHARMACY_NOT_SELECTED_DIALOG_TAG = "PharmacyNotSelectedDialog";
    private static final String UPDATE_PHARMACY_RESPONDER_TAG = "UpdatePatientPharmacyResponderFragment";

    /**
     * The host: the pharmacies found, the selection, and the choice.
     */
    public interface ChoosePharmacyListener {
        List<Pharmacy> getCurrentPharmacies();

        Pharmacy getCurrentPharmacy();

        void onPharmacySelected(Pharmacy pharmacy);

        void onPharmacyChosen(Pharmacy pharmacy);

        void addSelectionChangedListener(OnPharmacySelectionChangedListener listener);

        void removeSelectionChangedListener(OnPharmacySelectionChangedListener listener);
    }

    protected List<Pharmacy> pharmacyList = new ArrayList<Pharmacy>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public void onStart() {
        super.onStart();
        getListener().addSelectionChangedListener(this);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(getTogglerMenuId(), menu);
    }

    public void setPharmacies(Pharmacies pharmacies) {
        // This makes a fresh copy, so later filtering or changes here do not touch the list held
        // by the Pharmacies object.
        pharmacyList = new ArrayList<Pharmacy>(pharmacies.getPharmacies());
    }

    /**
     * Shows the pharmacies of a view type.
     */
    protected void updatePharmacyList(List<Pharmacy> pharmacies, int viewType) {
        pharmacyList = new ArrayList<Pharmacy>();
        for (Pharmacy pharmacy : pharmacies) {
            // For example, with one retail pharmacy and one mail-order pharmacy, VIEW_ALL keeps
            // both. VIEW_MAIL_ORDER keeps the mail-order one (true == true), and VIEW_RETAIL keeps
            // the retail one (false == false).
            if (viewType == VIEW_ALL || pharmacy.isMailOrder() == (viewType == VIEW_MAIL_ORDER)) {
                pharmacyList.add(pharmacy);
            }
        }
    }

    protected ChoosePharmacyListener getListener() {
        // Throws ClassCastException if the host activity does not implement
        // ChoosePharmacyListener.
        return (ChoosePharmacyListener) getActivity();
    }

    /**
     * Saves the chosen pharmacy as the patient's pharmacy; once saved, the host is told of the choice.
     */
    protected void submitSelectedPharmacy(Pharmacy pharmacy) {
        // The dependent comes from the host's intent; when the visit is for the member, the extra
        // is absent and null is passed.
        getFragmentManager().beginTransaction().add(UpdatePatientPharmacyResponderFragment.newInstance(
                getActivity().getIntent().<Dependent>getParcelableExtra(ChoosePharmacyActivity.DEPENDENT), pharmacy),
                UPDATE_PHARMACY_RESPONDER_TAG).commit();
    }

    protected void showPharmacyNotSelectedDialog() {
        CustomAlertDialogFragment.showSimpleDialog(getActivity(), PHARMACY_NOT_SELECTED_DIALOG_TAG, R.string.pharmacy_not_selected);
    }

    @Override
    public void onPharmacySelectionChanged(Pharmacy previous, Pharmacy selected) {
        // indexOf finds pharmacies by equals, so a pharmacy outside this view's filtered list is
        // skipped. For example, previous at index 2 and selected at index 0 deselect row 2 and
        // then select row 0.
        if (previous != null && pharmacyList.indexOf(previous) > -1) {
            deselectPharmacyByIndex(pharmacyList.indexOf(previous));
        }
        if (selected != null && pharmacyList.indexOf(selected) > -1) {
            selectPharmacyByIndex(pharmacyList.indexOf(selected));
        }
    }

    protected abstract boolean shouldShowContinueButton();

    protected abstract int getTogglerMenuId();

    protected abstract void selectPharmacyByIndex(int index);

    protected abstract void deselectPharmacyByIndex(int index);
}
