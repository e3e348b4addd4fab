package com.taldavo.android.member.activity.engagement;

import android.annotation.SuppressLint;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.taldavo.android.member.R;
import com.taldavo.android.member.entities.pharmacies.Pharmacies;
import com.taldavo.android.member.entities.pharmacies.Pharmacy;
import com.taldavo.android.member.util.LogUtil;
import com.taldavo.android.member.util.PhoneNumberFormatter;
import com.google.android.m4b.maps.CameraUpdateFactory;
import com.google.android.m4b.maps.GoogleMap;
import com.google.android.m4b.maps.MapView;
import com.google.android.m4b.maps.MapsInitializer;
import com.google.android.m4b.maps.OnMapReadyCallback;
import com.google.android.m4b.maps.model.BitmapDescriptor;
import com.google.android.m4b.maps.model.BitmapDescriptorFactory;
import com.google.android.m4b.maps.model.CameraPosition;
import com.google.android.m4b.maps.model.LatLng;
import com.google.android.m4b.maps.model.LatLngBounds;
import com.google.android.m4b.maps.model.Marker;
import com.google.android.m4b.maps.model.MarkerOptions;
import com.google.maps.android.ui.IconGenerator;

import java.text.DecimalFormat;
import java.util.Arrays;
import java.util.Locale;

/**
 * Fragment used to display and choose a pharmacy in the map view.
 */
public class ChoosePharmacyMapFragment extends AbsChoosePharmacyFragment {

    private static final String LOG_TAG = ChoosePharmacyMapFragment.class.getName();

    /**
     * An integer value to tell the map how much padding to give the bounds provided to it, so that markers
     * placed on the edge of the bounds are not clipped off the screen.
     */
    private static final int CENTER_MARKER_PADDING = 50;

    /**
     * The zoom level, at street level, to which the map moves on a selected marker.
     */
    private static final float SELECTED_MARKER_ZOOM = 15;

    /**
     * The default maximum number of <code>Marker</code> objects to center the map on. Markers are provided from the
     * provided list of <code>Pharmacy</code> objects.
     *
     * @see #centerUnselectedPharmacies()
     */
    private static final int MAXIMUM_MARKERS_TO_CENTER_ON = 10;

    private Button pharmacyButton;
    private MapView mapView;
    private GoogleMap map;
    private Marker[] markers;
    private View pharmacySeparator;
    private LinearLayout pharmacySelectedLayout;
    private TextView pharmacyIndex;
    private TextView pharmacyName;
    private TextView pharmacyAddress;
    private TextView pharmacyCityStateZip;
    private TextView pharmacyPhone;
    private TextView pharmacyFax;
    private TextView pharmacyEmail;
    private TextView pharmacyType;
    private TextView pharmacyDistance;

    /**
     * Generates a new ChoosePharmacyMapFragment for use on phone screens.
     *
     * @param viewType      - the AbsChoosePharmacyContainerFragment constant for the starting screen.
     * @param showSelection - true when the pharmacy should show the check mark and <code>pharmacySelectedLayout</code>.
     * @return an instance of ChoosePharmacyMapFragment for phone use.
     */
    public static ChoosePharmacyMapFragment newInstance(int viewType, boolean showSelection) {
        ChoosePharmacyMapFragment fragment = new ChoosePharmacyMapFragment();
        Bundle args = new Bundle();
        args.putInt("viewType", viewType);
        args.putBoolean("showSelection", showSelection);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Set the List of <code>Pharmacy</code> objects obtained from the server and the information required for the server request.
     *
     * @param pharmacies - the <code>Pharmacies</code> object to be set for display and selection.
     */
    @Override
    public void setPharmacies(Pharmacies pharmacies) {
        super.setPharmacies(pharmacies);
        if (pharmacyList != null && !pharmacyList.isEmpty()) {
            setupMap();
        }
    }

    /**
     * Updates the UI elements according to the <code>int viewType</code>
     *
     * @param viewType - the new viewType that should be shown. See <code>PharmacyResultsViewType</code>
     */
    public void updateMap(int viewType) {
        updatePharmacyList(getListener().getCurrentPharmacies(), viewType);
        // The new viewType is saved in the arguments so that onResume rebuilds the map with the
        // latest view.
        getArguments().putInt("viewType", viewType);
        setupMap();
    }

    /**
     * This method will be called to do the initial creation of the fragment when it is called.
     *
     * @return V which is the view that should be displayed as the fragment.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        final View v = inflater.inflate(R.layout.select_pharmacy_map, container, false);
        pharmacySeparator = v.findViewById(R.id.select_pharmacy_divider);
        pharmacySelectedLayout = (LinearLayout) v.findViewById(R.id.select_pharmacy_selected_layout);
        pharmacyIndex = (TextView) v.findViewById(R.id.select_pharmacy_index);
        pharmacyName = (TextView) v.findViewById(R.id.select_pharmacy_name);
        pharmacyDistance = (TextView) v.findViewById(R.id.select_pharmacy_distance);
        pharmacyType = (TextView) v.findViewById(R.id.select_pharmacy_type);
        pharmacyAddress = (TextView) v.findViewById(R.id.select_pharmacy_address);
        pharmacyCityStateZip = (TextView) v.findViewById(R.id.select_pharmacy_citystatezip);
        pharmacyPhone = (TextView) v.findViewById(R.id.select_pharmacy_phone);
        pharmacyFax = (TextView) v.findViewById(R.id.select_pharmacy_fax);
        pharmacyEmail = (TextView) v.findViewById(R.id.select_pharmacy_email);
        pharmacyButton = (Button) v.findViewById(R.id.select_pharmacy_button);
        mapView = (MapView) v.findViewById(R.id.select_pharmacy_map_view);
        // MapView needs the host's lifecycle calls passed on to it. onCreate, onResume, onPause
        // and onDestroy are each forwarded here.
        mapView.onCreate(savedInstanceState);

        // The maps library is initialized before any BitmapDescriptorFactory call that builds
        // marker icons.
        MapsInitializer.initialize(getActivity());
        mapView.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap mapGoogle) {
                map = mapGoogle;
                setupMap();
            }
        });

        pharmacySeparator.setVisibility(View.GONE);
        pharmacySelectedLayout.setVisibility(View.GONE);

        if (shouldShowContinueButton()) {
            pharmacyButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Pharmacy selected = getListener().getCurrentPharmacy();
                    if (selected != null) {
                        submitSelectedPharmacy(selected);
                    } else {
                        showPharmacyNotSelectedDialog();
                    }
                }
            });
        } else {
            pharmacyButton.setVisibility(View.GONE);
        }

        return v;
    }

    /**
     * Called when the fragment is no longer resumed.
     */
    @Override
    public void onPause() {
        LogUtil.d(LOG_TAG, "onPause");
        super.onPause();
        mapView.onPause();
    }

    /**
     * Called when UI returns to focus.
     */
    @Override
    public void onResume() {
        LogUtil.d(LOG_TAG, "onResume");
        super.onResume();
        mapView.onResume();
        updateMap(getArguments().getInt("viewType"));
    }

    /**
     * Called when the fragment is no longer in use or visible.
     */
    @Override
    public void onStop() {
        LogUtil.d(LOG_TAG, "onStop");
        super.onStop();
        if (map != null) {
            // The click listener is dropped when stopped. setupMap sets it again when onResume
            // runs.
            map.setOnMarkerClickListener(null);
        }
        getListener().removeSelectionChangedListener(this);
    }

    /**
     * Called when the fragment's view is being destroyed; destroys the map view as well.
     */
    @Override
    public void onDestroyView() {
        LogUtil.d(LOG_TAG, "onDestroyView");
        super.onDestroyView();
        mapView.onDestroy();
    }

    /**
     * Returns "true" if the choose button should be shown.
     *
     * @return true if the choose button should be shown. False otherwise.
     */
    @Override
    protected boolean shouldShowContinueButton() {
        // The button shows whenever showSelection is true, and also in landscape when it is false.
        return getArguments().getBoolean("showSelection")
                || (!getArguments().getBoolean("showSelection")
                && getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE);
    }

    /**
     * Returns the int for the pharmacy list toggler menu.
     *
     * @return the int for the list menu.
     */
    @Override
    protected int getTogglerMenuId() {
        return R.menu.pharmacy_list_toggle;
    }

    /**
     * Selects the <code>Pharmacy</code> at the provided index and displays its information in <code>TextView</code>s.
     *
     * @param index - the int index of the <code>Pharmacy</code> to be selected.
     */
    @Override
    protected void selectPharmacyByIndex(int index) {
        setPharmacySelectionByIndex(index, true);
        showPharmacyDetailsByIndex(index);
    }

    /**
     * De-selects the <code>Pharmacy</code> at the provided index and hides its information.
     *
     * @param index - the int index of the <code>Pharmacy</code> to be deselected.
     */
    @Override
    protected void deselectPharmacyByIndex(int index) {
        setPharmacySelectionByIndex(index, false);
        hidePharmacyDetails();
    }

    /**
     * Hides the <code>View</code>s for the pharmacy details.
     */
    private void hidePharmacyDetails() {
        pharmacySeparator.setVisibility(View.GONE);
        pharmacySelectedLayout.setVisibility(View.GONE);
    }

    /**
     * Displays the provided pharmacy info in the details section, provided the index is > -1
     * and the argument "showSelection" is true.
     *
     * @param index - the index of the pharmacy in the <code>List</code> we are showing
     */
    private void showPharmacyDetailsByIndex(int index) {

        if (index > -1 && getArguments().getBoolean("showSelection")) {

            Pharmacy selected = pharmacyList.get(index);

            pharmacySeparator.setVisibility(View.VISIBLE);
            pharmacySelectedLayout.setVisibility(View.VISIBLE);
            // The number shown is 1-based to match the marker label, so index 0 shows as "1.".
            pharmacyIndex.setText(Integer.toString(index + 1) + ".");
            pharmacyName.setText(selected.getName());
            pharmacyAddress.setText(selected.getAddress1());
            pharmacyCityStateZip.setText(selected.getCity() + ", " + selected.getState() + " " + selected.getZipCode());

            PhoneNumberFormatter phoneFormatter = PhoneNumberFormatter.getInstanceForLocale(Locale.getDefault());

            // Empty values hide the row and clear its text, so fields from an earlier pharmacy do
            // not stay on screen. The same applies to fax and email.
            if (!TextUtils.isEmpty(selected.getPhone())) {
                String phone = phoneFormatter.displayStringForDigits(selected.getPhone());
                pharmacyPhone.setVisibility(View.VISIBLE);
                pharmacyPhone.setText(phone);
            } else {
                pharmacyPhone.setVisibility(View.GONE);
                pharmacyPhone.setText("");
            }

            if (!TextUtils.isEmpty(selected.getFax())) {
                String fax = phoneFormatter.displayStringForDigits(selected.getFax());
                pharmacyFax.setVisibility(View.VISIBLE);
                pharmacyFax.setText(fax);
            } else {
                pharmacyFax.setVisibility(View.GONE);
                pharmacyFax.setText("");
            }

            if (!TextUtils.isEmpty(selected.getEmail())) {
                pharmacyEmail.setVisibility(View.VISIBLE);
                pharmacyEmail.setText(selected.getEmail());
            } else {
                pharmacyEmail.setVisibility(View.GONE);
                pharmacyEmail.setText("");
            }

            pharmacyType.setText(selected.getSpecialitiesToDisplaystr().toUpperCase());

            pharmacyDistance.setText("");
            if (!selected.isMailOrder()) {
                float nDistance = selected.getDistance();
                if (nDistance > 0) {
                    // ".#" gives one decimal place and no leading zero, so 2.46 shows as "2.5" and
                    // 0.5 as ".5". For mail order or a distance of 0 or less, the text stays empty.
                    DecimalFormat df = new DecimalFormat(".#");
                    String distance = df.format(nDistance) + " " + getString(R.string.choose_pharmacy_distance_units);
                    pharmacyDistance.setText(distance);
                }
            }
        }
    }

    /**
     * Sets up the map: adds the pharmacy markers and the marker click, camera change and map loaded listeners.
     */
    private void setupMap() {
        LogUtil.d(LOG_TAG, "Setting up the Google Map");
        // Both setPharmacies and onMapReady call this method. It does nothing until the map
        // exists, so whichever of the two happens last draws the markers.
        if (map != null) {
            map.clear();
            // This enables the my-location layer, which requires a location permission to have
            // been granted.
            map.setMyLocationEnabled(true);
            initMarkers();

            // Get the corresponding pharmacy from the list and mark it as selected.
            map.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
                @Override
                public boolean onMarkerClick(Marker marker) {
                    // Marker slots line up with pharmacyList indices, so the marker's slot is the
                    // position of its pharmacy.
                    int position = Arrays.asList(markers).indexOf(marker);
                    marker.showInfoWindow();
                    getListener().onPharmacySelected(pharmacyList.get(position));
                    // Returning false keeps the map's default click handling as well, which moves
                    // the camera to the marker and shows its info window.
                    return false;
                }
            });

            map.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
                /**
                 * Called when the camera changes position
                 * @param cameraPosition the new camera position
                 */
                @Override
                public void onCameraChange(CameraPosition cameraPosition) {
                    // Center once, then stop listening
                    centerCamera();
                    // The listener removes itself after the first camera change, so later pans and
                    // zooms by the user do not re-center the map.
                    map.setOnCameraChangeListener(null);
                }
            });

            map.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
                /**
                 * Called when the Map has finished loading.
                 */
                @Override
                public void onMapLoaded() {
                    centerCamera();
                    // The camera change listener and this callback can each run centerCamera once,
                    // so centering may happen twice.
                    map.setOnMapLoadedCallback(null);
                }
            });
        }
    }

    /**
     * Centers the map on "selected pharmacy" is one exists. Otherwise it adjusts the camera to display the other
     * available in one view.
     *
     * @see #centerUnselectedPharmacies()
     */
    private void centerCamera() {
        if (getListener() != null) {
            Pharmacy selected = getListener().getCurrentPharmacy();
            // A current pharmacy is centered on only when it is in the list now shown. Otherwise
            // the map frames the group of markers.
            if (selected != null && (pharmacyList.indexOf(selected) > -1)) {
                selectPharmacyByIndex(pharmacyList.indexOf(getListener().getCurrentPharmacy()));
                return;
            } // If no pharmacy is selected, then show the other items available in one view
        }
        centerUnselectedPharmacies();
    }

    /**
     * Sets the boolean selected property on the pharmacy at the index provided and updates the marker
     * at the same index in the list of markers.
     *
     * @param index     the index of the pharmacy in the list we're updating
     * @param bSelected true if it's been selected, false if it's not
     * @see #centerUnselectedPharmacies()
     */
    private void setPharmacySelectionByIndex(int index, boolean bSelected) {
        // This does nothing for index -1 or before initMarkers has built the array. The index must
        // be below the size that markers was built with.
        if (index > -1 && markers != null && markers.length > 0) {

            Pharmacy pharmacy = pharmacyList.get(index);
            pharmacy.setSelected(bSelected);

            Marker m = markers[index];
            if (m != null) {
                BitmapDescriptor icon = getMarkerIcon(Integer.toString(index + 1), bSelected, pharmacy.isMailOrder());
                m.setIcon(icon);
                if (bSelected) {
                    m.showInfoWindow();
                    map.moveCamera(CameraUpdateFactory.newLatLngZoom(m.getPosition(), SELECTED_MARKER_ZOOM));
                }
            }

            // After deselecting, the view goes back to framing the group of pharmacies.
            if (!bSelected) {
                centerUnselectedPharmacies();
            }
        }
    }

    /**
     * Moves the camera to a {@code LatLngBounds} containing the markers of up to
     * {@link #MAXIMUM_MARKERS_TO_CENTER_ON} <code>Pharmacy</code> objects.<br/>
     * <br/>
     * If the map has not been laid out yet, the camera is moved once the layout is done.
     *
     * @see #centerCamera()
     */
    private void centerUnselectedPharmacies() {
        int limit = MAXIMUM_MARKERS_TO_CENTER_ON;
        final LatLngBounds.Builder b = new LatLngBounds.Builder();
        // The limit is the smaller of 10 and the list size. For example, 25 pharmacies give 10 and
        // 4 pharmacies give 4.
        if (pharmacyList.size() < MAXIMUM_MARKERS_TO_CENTER_ON) {
            limit = pharmacyList.size();
        }

        boolean bCanBuild = false;
        if (markers != null && markers.length > 0) {

            int count = 0;
            int i;

            for (i = 0; i < pharmacyList.size(); i++) {
                if (count < limit) {
                    if (markers[i] != null && markers[i].getPosition() != null) {
                        b.include(markers[i].getPosition());
                        bCanBuild = true;
                        // Only pharmacies that have a marker count toward the limit. Pharmacies
                        // with a null slot are skipped and the loop looks further down the list.
                        count++;
                    }
                } else {
                    break;
                }
            }

            // With no placed markers the bounds builder has nothing to build, so the camera is
            // left as it is.
            if (bCanBuild) {
                try {
                    // newLatLngBounds with padding throws IllegalStateException if the map view
                    // has not been laid out yet. In that case the move waits for the next global
                    // layout.
                    map.moveCamera(CameraUpdateFactory.newLatLngBounds(b.build(), CENTER_MARKER_PADDING));
                } catch (IllegalStateException ise) {
                    if (mapView.getViewTreeObserver().isAlive()) {
                        mapView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                            @SuppressLint("Newapi")
                            @Override
                            public void onGlobalLayout() {

                                // removeOnGlobalLayoutListener exists only from API 16. Older
                                // devices need the deprecated removeGlobalOnLayoutListener.
                                if (Build.VERSION.SDK_INT < 16) {
                                    // The listener removes itself before moving the camera, so the
                                    // move happens once and not on every later layout pass.
                                    mapView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                                } else {
                                    mapView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                                }

                                map.moveCamera(CameraUpdateFactory.newLatLngBounds(b.build(), CENTER_MARKER_PADDING));
                            }
                        });
                    }
                }
            }
        }
    }

    /**
     * Creates a set of <code>Marker</code> locations using the latitude and longitude values for each <code>Pharmacy</code>
     * object from the provided list.
     */
    private void initMarkers() {

        if (pharmacyList != null && !pharmacyList.isEmpty()) {

            map.clear();
            // The array is sized to the whole list, not to the number of markers placed. This
            // keeps index i for pharmacy i, and the number i + 1 on a marker matches the details
            // row.
            markers = new Marker[pharmacyList.size()];

            // Markers are only added for locations that have non-zero latitude and longitude values
            for (int i = 0; i < pharmacyList.size(); i++) {
                Marker m;
                Pharmacy p = pharmacyList.get(i);

                // A pharmacy with a zero latitude or longitude gets no marker, and its slot stays
                // null. Every loop over markers must allow for null entries.
                if (p.getLatitude() != 0 && p.getLongitude() != 0) {

                    m = map.addMarker(new MarkerOptions().position(new LatLng(p.getLatitude(), p.getLongitude()))
                            .title(p.getName()).icon(getMarkerIcon(Integer.toString(i + 1), false, p.isMailOrder())));
                    markers[i] = m;
                }
            }
        }
    }

    /**
     * Returns a <code>BitmapDescriptor</code> used to set the markers to the correct color
     * based on the selected style.
     *
     * @param text       - the text to be displayed in the marker.
     * @param selected   - if true, the marker will be colored differently.
     * @param mailOrder- if true, the marker will be a different color.
     * @return the BitmapDescriptor icon for the Marker as a <code>BitmapDescriptor</code>
     */
    private BitmapDescriptor getMarkerIcon(String text, boolean selected, boolean mailOrder) {

        IconGenerator iconGenerator = new IconGenerator(getActivity());
        // The selected style wins over mail order, so a selected mail-order pharmacy is green, not
        // purple.
        if (selected) {
            iconGenerator.setStyle(IconGenerator.STYLE_GREEN);
        } else if (mailOrder) {
            iconGenerator.setStyle(IconGenerator.STYLE_PURPLE);
        } else {
            iconGenerator.setStyle(IconGenerator.STYLE_BLUE);
        }
        iconGenerator.setTextAppearance(R.style.TextAppearance_TaldaVo_MapIcon);
        Bitmap icon = iconGenerator.makeIcon(text);
        return BitmapDescriptorFactory.fromBitmap(icon);
    }
}
