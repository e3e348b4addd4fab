/*
 * Shows provider search results in a list, and swaps in a "none found" view when there are no
 * matches. New results arrive through setProviders, which builds a fresh adapter, puts the query
 * text into the expanded search view and re-checks the remembered row. Tapping a row records its
 * position and passes that provider to the activity to show details. On save, the query and the
 * adapter's provider array go into the Bundle; onActivityCreated reads them back, rebuilds the
 * adapter and keeps the query for initSearchMenu.
 */
package com.taldavo.android.member.activity.providers;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.taldavo.android.member.R;
import com.taldavo.android.member.entities.providers.Provider;

import java.util.Arrays;

/**
 * Fragment to show search results of a list.
 *
 */
public class SearchedProvidersListFragment extends AbsProvidersListFragment {

    /**
     * Bundle keys written by onSaveInstanceState and read back by onActivityCreated.
     */
    private static final String PROVIDERS = "searchedProviders";
    private static final String SEARCH_TEXT = "searchText";

    private static final String LOG_TAG = SearchedProvidersListFragment.class.getName();

    private ListView listView = null;
    private View noneView = null;

    /**
     * Query taken from saved state and held until initSearchMenu writes it into the search view.
     */
    private CharSequence restoredQuery = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.providers_searched, container, false);
        listView = (ListView) view.findViewById(android.R.id.list);
        // Single choice mode is what lets checkCurrent mark the chosen row with setItemChecked.
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

        noneView = view.findViewById(R.id.providers_searched_none_found);

        return view;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // findItem must find the refresh item in this menu, or this call throws a
        // NullPointerException.
        menu.findItem(R.id.providers_refresh).setVisible(false);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // Drops focus from the search view each time the menu is prepared, so the expanded field
        // does not keep the input focus.
        searchView.clearFocus();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (outState != null && searchView != null && searchView.getQuery() != null) {
            outState.putCharSequence(SEARCH_TEXT, searchView.getQuery());
        }

        if (getListAdapter() != null) {
            // Every adapter this class sets is a SearchedProvidersArrayAdapter, which this cast
            // depends on; its own array is saved as it stands.
            outState.putParcelableArray(PROVIDERS, ((SearchedProvidersArrayAdapter) getListAdapter()).getProviders());
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    
        if (savedInstanceState != null) {
            restoredQuery = savedInstanceState.getCharSequence(SEARCH_TEXT);
            // A restored process gives back a plain Parcelable array, so it is copied into a Provider array.
            Parcelable[] saved = savedInstanceState.getParcelableArray(PROVIDERS);
            Provider[] providers = saved == null ? null : Arrays.copyOf(saved, saved.length, Provider[].class);
    
            // An empty or missing array sets no adapter, so checkCurrent below skips its work
            // while the adapter is null.
            if (providers != null && providers.length > 0) {
                SearchedProvidersArrayAdapter adapter = new SearchedProvidersArrayAdapter(activity,
                        providers);
                setListAdapter(adapter);
            }
            checkCurrent();
        }
    }

    @Override
    protected void initSearchMenu(Menu menu) {
        super.initSearchMenu(menu);
        // Expands the search action and turns off iconified mode so the field shows open. The
        // restored query is then set with false, so it is not submitted.
        MenuItemCompat.expandActionView(searchMenu);
        searchView = (SearchView) MenuItemCompat.getActionView(searchMenu);
        searchView.setIconified(false);
        searchView.setIconifiedByDefault(false);
        searchView.setQuery(restoredQuery, false);
    }

    @Override
    public void onListItemClick(ListView listView, View view, int position, long id) {
        Provider provider = (Provider) getListAdapter().getItem(position);
        // Recording the position lets checkCurrent re-check this row after results change or state
        // is restored.
        currentCheckPosition = position;
        activity.showDetails(provider);
        // Redraws every visible row after the checked position changes.
        getListView().invalidateViews();
    }

    /**
     * Replaces the shown results with a new adapter. For example, with currentCheckPosition 5 and
     * three providers, 5 >= 3, so the selection is cleared before checkCurrent could index past
     * the end.
     */
    public void setProviders(Provider[] providers, String searchText) {
        SearchedProvidersArrayAdapter adapter = new SearchedProvidersArrayAdapter(activity,
                providers);
        setListAdapter(adapter);
        // A position past the new results no longer names a row.
        if (providers == null || currentCheckPosition >= providers.length) {
            clearSelection();
        }
        // An empty or null searchText leaves the search view's current query untouched.
        if (!TextUtils.isEmpty(searchText)) {
            if (searchMenu != null) {
                MenuItemCompat.expandActionView(searchMenu);
            }
            
            if (searchView != null) {
                searchView.setQuery(searchText, false);
            }
        }
        
        // Zero results hide the list and show the none-found view; any result reverses this and
        // reapplies the checked row.
        if (providers == null || providers.length == 0) {
            listView.setVisibility(View.GONE);
            noneView.setVisibility(View.VISIBLE);
        } else {
            listView.setVisibility(View.VISIBLE);
            noneView.setVisibility(View.GONE);
            checkCurrent();
        }
    }

    public void checkCurrent() {
        // A position of -1 means no row has been chosen, so nothing is shown or checked.
        if (getListAdapter() != null && currentCheckPosition > -1) {
            Provider provider = (Provider) getListAdapter().getItem(currentCheckPosition);
            activity.showDetails(provider);
            setSelection(currentCheckPosition);
            listView.setItemChecked(currentCheckPosition, true);
        }
    }

    /**
     * Simple adapter implementation to show searched providers in list.
     * 
     */
    public static class SearchedProvidersArrayAdapter extends ArrayAdapter<Provider> {

        private Provider[] providers = null;

        /**
         * Keeps the array it was given so getProviders can hand the same array to
         * onSaveInstanceState.
         */
        private SearchedProvidersArrayAdapter(Context ctx, Provider[] providers) {
            super(ctx, R.layout.practice_provider_list_provider_item, providers);
            this.providers = providers;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            ProviderViewHolder providerViewHolder;

            // A new row is inflated and gets a view holder in its tag; a recycled row reuses the
            // holder from its tag instead of looking up its child views again.
            if (convertView == null) {
                LayoutInflater vi = (LayoutInflater) getContext().getSystemService(
                        Context.LAYOUT_INFLATER_SERVICE);
                view = vi.inflate(R.layout.practice_provider_list_provider_item, parent, false);
                providerViewHolder = new ProviderViewHolder(view);
                view.setTag(providerViewHolder);
            } else {
                providerViewHolder = (ProviderViewHolder) view.getTag();
            }

            Provider provider = getItem(position);

            AbsProvidersListFragment.handleProviderView(provider, providerViewHolder, view);

            return view;
        }

        public Provider[] getProviders() {
            return providers;
        }

    }
}
