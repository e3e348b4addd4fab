/*
 * Provides the shared base for provider list fragments: it casts the host to
 * ShowPracticeProvidersActivity when attached, keeps a checked list position that survives
 * recreation through the saved-state bundle, and adds an options menu whose search field targets
 * that activity's searchable configuration. Queries shorter than three characters are stopped with
 * a dialog, and longer ones fall through to the SearchView's default submit handling. The static
 * handleProviderView binds a Provider to a ProviderViewHolder, so any adapter holding that holder
 * can render rows the same way.
 */
package com.taldavo.android.member.activity.providers;

import android.app.Activity;
import android.app.SearchManager;
import android.content.ComponentName;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.taldavo.android.member.R;
import com.taldavo.android.member.entities.providers.MobileAvailability;
import com.taldavo.android.member.entities.providers.Provider;
import com.taldavo.android.member.util.CustomAlertDialogFragment;
import com.taldavo.android.member.util.Utils;

public abstract class AbsProvidersListFragment extends ListFragment {
	/**
	 * Fragment tag for the dialog shown when a submitted query is too short.
	 */
	protected static final String TAG_TOO_SHORT = "searchTextTooShortDialog"; //$NON-NLS-1$
	
	/**
	 * Bundle key that carries currentCheckPosition across recreation.
	 */
	protected static final String CURRENT_CHECK_POSITION = "currentCheckPosition"; //$NON-NLS-1$
	
	/**
	 * Set in onAttach and used as the owner of the too-short dialog.
	 */
	protected ShowPracticeProvidersActivity activity = null;
    /**
     * ListView.INVALID_POSITION (-1) means no row is checked.
     */
    protected int currentCheckPosition = ListView.INVALID_POSITION; 
	
    /**
     * Both stay null until onCreateOptionsMenu has run initSearchMenu.
     */
    protected MenuItem searchMenu = null;
    protected SearchView searchView = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Since we have menu items...
		setHasOptionsMenu(true);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The cast throws ClassCastException if the host is any other activity type.
		this.activity = (ShowPracticeProvidersActivity)activity;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
        // Written here so onActivityCreated can read it back after recreation.
        outState.putInt(CURRENT_CHECK_POSITION, currentCheckPosition);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		
        if (savedInstanceState != null) {
            // With no saved bundle the field keeps INVALID_POSITION; Bundle.getInt returns 0 if
            // the key is absent.
            currentCheckPosition = savedInstanceState.getInt(CURRENT_CHECK_POSITION);
        }
	}
	/**
	 * Clear any checked array list item.
	 */
	public void clearSelection() {
		// Only the stored index is reset; the list view's own checked state is left as it is.
		currentCheckPosition = AdapterView.INVALID_POSITION;
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
	    inflater.inflate(R.menu.providers_menu, menu);
	    
        // Must follow the inflate, because initSearchMenu looks up providers_search in the
        // inflated menu.
        initSearchMenu(menu);
	}
	
	/**
	 * Initialize the menu search field.
	 */
	protected void initSearchMenu(Menu menu) {
		searchMenu = menu.findItem(R.id.providers_search);
		final SearchManager searchManager = (SearchManager)getActivity().getSystemService(Context.SEARCH_SERVICE);
		searchView = (SearchView)MenuItemCompat.getActionView(menu.findItem(R.id.providers_search));
		// Searchable info comes from ShowPracticeProvidersActivity's component, so a submitted
		// query is sent as a search to that activity.
		searchView.setSearchableInfo(searchManager.getSearchableInfo(new ComponentName(getActivity().getApplicationContext(), ShowPracticeProvidersActivity.class)));
		searchView.setQueryHint(getString(R.string.home_search_hint));
		
		// Makes the keyboard's action key a search button, which leads to onQueryTextSubmit.
		searchView.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
		searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
			
			@Override
			public boolean onQueryTextSubmit(String query) {
				// Check for a minimum string length of 3.
				if((query == null) || query.length() < 3) {
					CustomAlertDialogFragment.showSimpleDialog(activity, TAG_TOO_SHORT, R.string.provider_search_too_short);
					// Returning true consumes the submit, so a query like "ab" (length 2) shows
					// the dialog and starts no search.
					return true;
				}
				
				// False lets SearchView run its default submit, so "abc" (length 3) is searched.
				return false;
			}
			
			@Override
			public boolean onQueryTextChange(String newText) {
				// Text changes are not handled here, so SearchView keeps its default behaviour
				// while typing.
				return false;
			}
		});
	}
	
	/**
	 * The view is used only to reach resources for colours. Four availability values each set
	 * text, colour and icon; any other value, including null (equals on the constant returns
	 * false), hides both.
	 */
	public static void handleProviderView(Provider provider, ProviderViewHolder holder, View view) {
		holder.imageViewProvider.setVisibility(View.VISIBLE);
		// Java string concatenation writes "null" for a missing first or last name.
		String name = provider.getFirstName() + " " + provider.getLastName(); //$NON-NLS-1$
		String type = provider.getSpecialty().getTitle();
		MobileAvailability availability = provider.getMobileAvailability();
		holder.textViewName.setText(name);
		holder.textViewType.setText(type);
		Utils.getImage(holder.imageViewProvider, provider.getProviderImage(), R.drawable.img_provider_photo_placeholder);
		if(MobileAvailability.WEB_AVAILABLE.equals(availability)) {
			holder.textViewAvailability.setText(R.string.home_provider_available);
			holder.textViewAvailability.setTextColor(view.getResources().getColor(R.color.provider_available));
			holder.textViewAvailability.setVisibility(View.VISIBLE);
			holder.imageViewAvailability.setImageResource(R.drawable.img_provider_availability_icon_availablevideo);
			holder.imageViewAvailability.setVisibility(View.VISIBLE);
		} else if(MobileAvailability.WEB_BUSY.equals(availability)) {
			holder.textViewAvailability.setText(R.string.home_provider_busy);
			holder.textViewAvailability.setTextColor(view.getResources().getColor(R.color.provider_busy));
			holder.textViewAvailability.setVisibility(View.VISIBLE);
			holder.imageViewAvailability.setImageResource(R.drawable.img_provider_availability_icon_seeingapatient);
			holder.imageViewAvailability.setVisibility(View.VISIBLE);
		} else if (MobileAvailability.PHONE_AVAILABLE.equals(availability)) {
			holder.textViewAvailability.setText(R.string.home_provider_available);
			holder.textViewAvailability.setTextColor(view.getResources().getColor(R.color.provider_phone_available));
			holder.textViewAvailability.setVisibility(View.VISIBLE);
			holder.imageViewAvailability.setImageResource(R.drawable.img_provider_availability_icon_availablephone);
			holder.imageViewAvailability.setVisibility(View.VISIBLE);
		} else if (MobileAvailability.ON_CALL.equals(availability)) {
			// ON_CALL shows the waiting-room text but reuses the seeing-a-patient icon of
			// WEB_BUSY.
			holder.textViewAvailability.setText(R.string.home_provider_waiting_room);
			holder.textViewAvailability.setTextColor(view.getResources().getColor(R.color.provider_on_call));
			holder.textViewAvailability.setVisibility(View.VISIBLE);
			holder.imageViewAvailability.setImageResource(R.drawable.img_provider_availability_icon_seeingapatient);
			holder.imageViewAvailability.setVisibility(View.VISIBLE);
		} else {
			// INVISIBLE keeps the text's space in the layout, while GONE removes the icon's space.
			holder.textViewAvailability.setVisibility(View.INVISIBLE);
			holder.imageViewAvailability.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Looks up the five row views once per inflated row, so binding does not repeat findViewById;
	 * the view must come from the layout that holds these practice_providers_list_item ids.
	 */
	public static class ProviderViewHolder {
		public TextView textViewName;
		public TextView textViewType;
		public ImageView imageViewProvider;
		public TextView textViewAvailability;
		public ImageView imageViewAvailability;
		
		public ProviderViewHolder(View view) {
			textViewName = (TextView)view.findViewById(R.id.practice_providers_list_item_provider_name);
			textViewType = (TextView)view.findViewById(R.id.practice_providers_list_item_provider_type);
			imageViewProvider = (ImageView)view.findViewById(R.id.practice_providers_list_item_provider_image);
			textViewAvailability = (TextView)view.findViewById(R.id.practice_providers_list_item_provider_availability);
			imageViewAvailability = (ImageView)view.findViewById(R.id.practice_providers_list_item_provider_availability_icon);
		}
	}
}
