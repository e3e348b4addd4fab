/*
 * Hosts the swappable pharmacy views and owns the state they share: the pharmacies found, the
 * current pharmacy, and the listeners told when the selection changes. A search adds a
 * PharmaciesResponderFragment with the zip code and the formulary flag from the intent. Its answer
 * is stored and handed to whichever view fragment holds the shared tag. Selecting a pharmacy
 * updates currentPharmacy and notifies each registered view with the old and the new choice. Once
 * a view's choice is saved for the patient, onPatientPharmacyUpdated ends the screen through
 * onPharmacyChosen.
 */
package com.taldavo.android.member.activity.engagement;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;

import com.taldavo.android.member.R;
import com.taldavo.android.member.activity.BaseApplicationFragmentActivity;
import com.taldavo.android.member.entities.MemberAppData;
import com.taldavo.android.member.entities.member.Member;
import com.taldavo.android.member.entities.pharmacies.Pharmacies;
import com.taldavo.android.member.entities.pharmacies.Pharmacy;
import com.taldavo.android.member.fragment.RestClientResponderFragment;
import com.taldavo.android.member.fragment.UpdatePatientPharmacyResponderFragment;
import com.taldavo.android.member.restws.RestClientService;
import com.taldavo.android.member.util.Utils;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

/**
 * Finds the pharmacies near a zip code, the member's by default, shows them on the map, saves the one the
 * member chooses as the patient's pharmacy and returns it as the "pharmacy" extra of RESULT_OK.
 */
public class ChoosePharmacyActivity extends BaseApplicationFragmentActivity implements AbsChoosePharmacyFragment.ChoosePharmacyListener,
        UpdatePatientPharmacyResponderFragment.OnPatientPharmacyUpdatedListener {

    /** The dependent the visit is for; none for the member. */
    public static final String DEPENDENT = "dependent";

    private static final String IGNORE_FORMULARY = "ignoreFormulary";
    /**
     * This is the key of the pharmacy passed in by makeIntent, and also the key of the result
     * extra.
     */
    private static final String PHARMACY = "pharmacy";
    private static final String PHARMACIES_FRAGMENT_TAG = "ChoosePharmacyFragment";
    private static final String PHARMACIES_RESPONDER_TAG = "PharmaciesResponderFragment";

    private final List<OnPharmacySelectionChangedListener> selectionListeners =
            new ArrayList<OnPharmacySelectionChangedListener>();
    /**
     * The list is empty until the first answer arrives, so a view that asks before then gets an
     * empty list.
     */
    private List<Pharmacy> pharmacies = new ArrayList<Pharmacy>();
    /**
     * It starts as the pharmacy passed to makeIntent, which is null when the two-argument overload
     * is used.
     */
    private Pharmacy currentPharmacy;

    public static Intent makeIntent(Context context, boolean ignoreFormulary) {
        return makeIntent(context, ignoreFormulary, null);
    }

    public static Intent makeIntent(Context context, boolean ignoreFormulary, Pharmacy current) {
        Intent intent = new Intent(context, ChoosePharmacyActivity.class);
        intent.putExtra(IGNORE_FORMULARY, ignoreFormulary);
        intent.putExtra(PHARMACY, current);
        return intent;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.choose_pharmacy);
        // The pharmacy is read from the intent on every creation, so it becomes the selection
        // again after a recreation.
        currentPharmacy = getIntent().getParcelableExtra(PHARMACY);
        final EditText zipText = (EditText) findViewById(R.id.choose_pharmacy_zip);
        Member member = MemberAppData.getInstance().getMemberInfo();
        // On a first creation only, the zip field is filled with the member's zip code, or left
        // empty when there is no member info. The map view is added and a search runs at once with
        // that text, without validateZipCode. A recreation relies on the restored fragments.
        if (savedInstanceState == null) {
            zipText.setText(member == null ? null : member.getZipCode());
            getSupportFragmentManager().beginTransaction().add(R.id.choose_pharmacy_content,
                    ChoosePharmacyMapFragment.newInstance(AbsChoosePharmacyFragment.VIEW_ALL, true), PHARMACIES_FRAGMENT_TAG).commit();
            search(zipText.getText().toString());
        }
        findViewById(R.id.choose_pharmacy_search).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Utils.validateZipCode(ChoosePharmacyActivity.this, zipText, R.string.enrollment_validation_zip)) {
                    search(zipText.getText().toString());
                }
            }
        });
    }

    private void search(String zipCode) {
        getSupportFragmentManager().beginTransaction().add(PharmaciesResponderFragment.newInstance(zipCode,
                getIntent().getBooleanExtra(IGNORE_FORMULARY, false)), PHARMACIES_RESPONDER_TAG).commit();
    }

    void onPharmaciesFound(Pharmacies found) {
        // The list is kept for getCurrentPharmacies, and the same Pharmacies object goes to the
        // view under the shared tag, which is whichever view the menu last put in place.
        pharmacies = found.getPharmacies();
        ((AbsChoosePharmacyFragment) getSupportFragmentManager().findFragmentByTag(PHARMACIES_FRAGMENT_TAG)).setPharmacies(found);
    }

    /**
     * The menu toggles between the map and the list of the pharmacies found.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The list item builds a list view and the map item builds a map view of all pharmacies;
        // any other item is left to the superclass. replace keeps the shared tag, so later search
        // results reach the new view.
        AbsChoosePharmacyFragment view = item.getItemId() == R.id.pharmacy_show_list ? ChoosePharmacyListFragment.newInstance()
                : item.getItemId() == R.id.pharmacy_show_map
                ? ChoosePharmacyMapFragment.newInstance(AbsChoosePharmacyFragment.VIEW_ALL, true) : null;
        if (view == null) {
            return super.onOptionsItemSelected(item);
        }
        getSupportFragmentManager().beginTransaction().replace(R.id.choose_pharmacy_content, view, PHARMACIES_FRAGMENT_TAG).commit();
        return true;
    }

    @Override
    public List<Pharmacy> getCurrentPharmacies() {
        return pharmacies;
    }

    @Override
    public Pharmacy getCurrentPharmacy() {
        return currentPharmacy;
    }

    @Override
    public void onPharmacySelected(Pharmacy pharmacy) {
        Pharmacy previous = currentPharmacy;
        currentPharmacy = pharmacy;
        // Listeners are notified from a copy, so a view may add or remove itself during the
        // callback without the loop throwing a ConcurrentModificationException.
        for (OnPharmacySelectionChangedListener listener
                : new ArrayList<OnPharmacySelectionChangedListener>(selectionListeners)) {
            listener.onPharmacySelectionChanged(previous, pharmacy);
        }
    }

    @Override
    public void onPharmacyChosen(Pharmacy pharmacy) {
        setResult(RESULT_OK, new Intent().putExtra(PHARMACY, pharmacy));
        finish();
    }

    @Override
    public void onPatientPharmacyUpdated(Pharmacy pharmacy) {
        // The pharmacy reported as saved becomes the screen's result.
        onPharmacyChosen(pharmacy);
    }

    @Override
    public void addSelectionChangedListener(OnPharmacySelectionChangedListener listener) {
        selectionListeners.add(listener);
    }

    @Override
    public void removeSelectionChangedListener(OnPharmacySelectionChangedListener listener) {
        selectionListeners.remove(listener);
    }

    /**
     * Gets the pharmacies near a zip code; with the formulary, only those that carry the member's plan's medications.
     */
    public static class PharmaciesResponderFragment extends RestClientResponderFragment {

        private static final String PHARMACIES_PATH = "/restws/mem/entities/pharmacies";
        private static final String ZIP_CODE = "zipCode";

        static PharmaciesResponderFragment newInstance(String zipCode, boolean ignoreFormulary) {
            PharmaciesResponderFragment fragment = new PharmaciesResponderFragment();
            Bundle args = new Bundle();
            args.putString(ZIP_CODE, zipCode);
            // The flag is stored as the text true or false, a string like the zip code, since the
            // whole argument bundle is passed to requestData.
            args.putString(IGNORE_FORMULARY, Boolean.toString(ignoreFormulary));
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public void handleRestClientResult(int httpStatus, String data) {
            // A 200 with a body is parsed into Pharmacies and handed to the host; other statuses,
            // and a null body, go to the shared error handling.
            if (httpStatus == 200 && data != null) {
                ((ChoosePharmacyActivity) getActivity()).onPharmaciesFound(new Gson().fromJson(data, Pharmacies.class));
            } else {
                handleRestClientError(httpStatus, data);
            }
        }

        @Override
        public void sendRequest() {
            MemberAppData memberAppData = MemberAppData.getInstance();
            // A copy of the arguments, holding zipCode and ignoreFormulary, is passed, so the
            // fragment's own bundle is not the one given to requestData.
            requestData(Utils.getOnlineCareBaseUrl(getActivity()), PHARMACIES_PATH, RestClientService.GET, memberAppData.getAccountKey(),
                    memberAppData.getDeviceToken(), new Bundle(getArguments()));
        }
    }
}
