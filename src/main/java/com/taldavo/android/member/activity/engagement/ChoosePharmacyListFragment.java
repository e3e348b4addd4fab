/*
 * Shows the pharmacies held by the parent class as a list of single-choice rows, one row per entry
 * of pharmacyList and in the same order. A row tap reports that pharmacy to the listener, which
 * holds the current selection. The button submits that selection, or shows a dialog when there is
 * none. Every rebuild of the rows re-checks the row of the listener's current pharmacy. Rebuilds
 * happen when the view is created and again whenever setPharmacies supplies new data.
 */
package com.taldavo.android.member.activity.engagement;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.taldavo.android.member.R;
import com.taldavo.android.member.entities.pharmacies.Pharmacies;
import com.taldavo.android.member.entities.pharmacies.Pharmacy;

import java.util.ArrayList;
import java.util.List;

/**
 * The pharmacies as a list: a tap selects one, the button chooses the selected one.
 */
public class ChoosePharmacyListFragment extends AbsChoosePharmacyFragment {

    private ListView listView;

    public static ChoosePharmacyListFragment newInstance() {
        return new ChoosePharmacyListFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.choose_pharmacy_list, container, false);
        listView = (ListView) view.findViewById(R.id.choose_pharmacy_list);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View row, int position, long id) {
                // The position indexes pharmacyList directly because showPharmacies builds exactly
                // one row per pharmacy in list order.
                getListener().onPharmacySelected(pharmacyList.get(position));
            }
        });
        view.findViewById(R.id.choose_pharmacy_list_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The choice comes from the listener rather than from the list's checked row, so
                // what is submitted is the last pharmacy reported there.
                Pharmacy selected = getListener().getCurrentPharmacy();
                if (selected != null) {
                    submitSelectedPharmacy(selected);
                } else {
                    showPharmacyNotSelectedDialog();
                }
            }
        });
        // pharmacyList must be filled before showPharmacies reads it, so these two calls cannot
        // swap.
        updatePharmacyList(getListener().getCurrentPharmacies(), VIEW_ALL);
        showPharmacies();
        return view;
    }

    @Override
    public void setPharmacies(Pharmacies pharmacies) {
        // The rebuild uses listView, so it needs onCreateView to have run first.
        super.setPharmacies(pharmacies);
        showPharmacies();
    }

    private void showPharmacies() {
        // Each row has two lines, such as "Main St Pharmacy\n12 Oak Rd, Springfield".
        List<String> rows = new ArrayList<String>();
        for (Pharmacy pharmacy : pharmacyList) {
            rows.add(pharmacy.getName() + "\n" + pharmacy.getAddress1() + ", " + pharmacy.getCity());
        }
        // A new adapter clears any checked row, which is why the current pharmacy is checked again
        // just below.
        listView.setAdapter(new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_single_choice, rows));
        // indexOf matches with equals and gives -1 when the current pharmacy is null or not in the
        // list; then no row is checked.
        int selected = pharmacyList.indexOf(getListener().getCurrentPharmacy());
        if (selected > -1) {
            listView.setItemChecked(selected, true);
        }
    }

    @Override
    protected boolean shouldShowContinueButton() {
        return true;
    }

    @Override
    protected int getTogglerMenuId() {
        return R.menu.pharmacy_map_toggle;
    }

    @Override
    protected void selectPharmacyByIndex(int index) {
        // Checks the row at this index in pharmacyList order, the same order the rows were built
        // in.
        listView.setItemChecked(index, true);
    }

    @Override
    protected void deselectPharmacyByIndex(int index) {
        listView.setItemChecked(index, false);
    }
}
