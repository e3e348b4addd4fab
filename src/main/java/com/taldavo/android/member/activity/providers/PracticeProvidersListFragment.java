/*
 * Shows one practice's welcome message, online providers, on-demand specialties and offline
 * providers as a single flat list with pinned section headers, and passes row taps to the hosting
 * activity. updatePracticeProviders loads data into the nested adapter. The adapter turns each
 * flat position into an Item by subtracting the lengths of earlier sections, and getView inflates
 * or reuses a layout for that item's type. refreshProviders empties the list, and it only proceeds
 * while refreshEnabled is true or the list is empty. It then swaps in a new
 * GetAccountInfoResponderFragment for the stored account key. The fragment and its adapter share
 * position state through currentCheckPosition and the adapter's onlineCount and showMoreOnline
 * values, which decide how many online rows appear before the "more online" row.
 */
package com.taldavo.android.member.activity.providers;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.taldavo.android.member.R;
import com.taldavo.android.member.entities.MemberAppData;
import com.taldavo.android.member.entities.OnDemandSpecialty;
import com.taldavo.android.member.entities.practices.Practice;
import com.taldavo.android.member.entities.providers.PracticeProviders;
import com.taldavo.android.member.entities.providers.Provider;
import com.taldavo.android.member.fragment.GetAccountInfoResponderFragment;
import com.taldavo.android.member.util.LogUtil;
import com.taldavo.android.member.widget.ExpandableTextView;
import com.taldavo.android.member.widget.PinnedSectionListAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * A list fragment for the displaying of providers for a given practice.
 */
public class PracticeProvidersListFragment extends AbsProvidersListFragment {
    protected static final String TAG = "PracticeProvidersListFragment";

    /**
     * True when the hosting activity's layout contains an R.id.details container; set in
     * onActivityCreated and read by updatePracticeProviders and refreshProviders to decide whether
     * the details pane must also be updated.
     */
    boolean dualPane;
    /**
     * Set false when refreshProviders starts a reload and true once updatePracticeProviders has
     * filled the list; while the list has rows and this is false, refreshProviders returns without
     * starting another request.
     */
    boolean refreshEnabled = false;
    
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);        
        // The adapter starts with no practice and empty lists, so getCount returns 0 until
        // updatePracticeProviders supplies data.
        PracticeProvidersAdapter adapter = new PracticeProvidersAdapter(getActivity());
        setListAdapter(adapter);
        
        // Check to see if we have a frame in which to embed the details
        // fragment directly in the containing UI.
        View providerInfoFrame = getActivity().findViewById(R.id.details);
        // The activity's views exist by this callback, so the lookup can tell single-pane from
        // dual-pane layouts.
        dualPane = (providerInfoFrame != null);
        // Single choice keeps the tapped row checked, which matches the position saved in
        // onListItemClick.
        getListView().setChoiceMode(ListView.CHOICE_MODE_SINGLE);
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.providers, container, false);
        
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // Saved so updatePracticeProviders can re-show the same row's details after a reload,
        // provided the position is still in range.
        currentCheckPosition = position; // Save current position
        
        PracticeProvidersAdapter.Item item = 
                (PracticeProvidersAdapter.Item) getListAdapter().getItem(position);
        if (item.itemType == PracticeProvidersAdapter.PROVIDER_TYPE) {
            activity.showDetails(item.provider);
        } else if (item.itemType == PracticeProvidersAdapter.ONDEMAND_TYPE) {
            activity.startOnDemand(item.onDemandSpecialty);
        } else if (item.itemType == PracticeProvidersAdapter.MORE_ONLINE_TYPE) {
            PracticeProvidersAdapter providersArrayAdapter = (PracticeProvidersAdapter) getListAdapter();
            providersArrayAdapter.showAllOnlineProviders();
            clearSelection();
        }
        // Redraws visible rows so the checked state and any expanded online section appear at
        // once.
        getListView().invalidateViews();
    }
    
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            // hide all menu items if drawer is open
            menu.getItem(i).setVisible(!activity.isMenuDrawerOpen());
        }
    }

    /**
     * Replaces the adapter contents, shows or hides the empty view, drops a saved position that no
     * longer fits, re-enables refresh and, in dual-pane mode, re-shows details for the saved row.
     * Example: a saved position 12 with a new list of 10 rows fails 12 >= 10, so the selection is
     * cleared.
     */
    public void updatePracticeProviders(PracticeProviders practiceProviders) {
        LogUtil.d(ShowPracticeProvidersActivity.LOG_TAG, "update practice providers");
        PracticeProvidersAdapter providersArrayAdapter = (PracticeProvidersAdapter) getListAdapter();
        // Clearing first is required because setPracticeProviders appends to the adapter's lists
        // instead of replacing them.
        providersArrayAdapter.clear();
        providersArrayAdapter.setPracticeProviders(practiceProviders);

        // Only the three provider and specialty lists count, so the empty view can appear even
        // when a welcome row is shown.
        if (providersArrayAdapter.isProviderListEmpty()) {
            getView().findViewById(R.id.providers_empty).setVisibility(View.VISIBLE);
            clearSelection();
        } else {
            getView().findViewById(R.id.providers_empty).setVisibility(View.GONE);
        }

        if (currentCheckPosition >= providersArrayAdapter.getCount()) {
        	clearSelection();
        }

        // From here a later refresh may start again, because refreshProviders only blocks while
        // this flag is false and the list has rows.
        refreshEnabled = true;
        
        if (activity != null) {
            activity.supportInvalidateOptionsMenu();

            // Check what fragment is shown, replace if needed.
            if (dualPane) {
                // Make sure we are in the correct mode and select the correct provider
                if (currentCheckPosition >= 0) {
                    // Welcome, header and "more online" rows carry no provider or specialty, so
                    // they also end in showNoDetails.
                    PracticeProvidersAdapter.Item item = providersArrayAdapter.getItem(currentCheckPosition);
                    if (item != null && item.itemType == PracticeProvidersAdapter.PROVIDER_TYPE) {
                        activity.showDetails(item.provider);
                    } else if (item != null && item.itemType == PracticeProvidersAdapter.ONDEMAND_TYPE) {
                        activity.startOnDemand(item.onDemandSpecialty);
                    } else {
                        activity.showNoDetails();
                    }
                } else {
                     activity.showNoDetails();

                }
            }
        }
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Starts as handled so only unmatched ids are passed to the superclass and take its
        // result.
        boolean handled = true;
        int itemId = item.getItemId();
        if(itemId == R.id.providers_refresh) {
            refreshProviders();
        } else if (itemId == R.id.providers_search) {
            getActivity().onSearchRequested();
        } else {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }
    
    @Override
    public void clearSelection() {
        // Besides the superclass work, the ListView's checked rows are cleared and the adapter,
        // when it is set, notifies so visible rows redraw unchecked.
        super.clearSelection();
        getListView().clearChoices();
        PracticeProvidersAdapter providersArrayAdapter = (PracticeProvidersAdapter) getListAdapter();
        if (providersArrayAdapter != null) {
        	providersArrayAdapter.notifyDataSetChanged();
        }
    }
    
    /**
     * Starts a new account-info and provider load: empties the list, clears the details pane in
     * dual-pane mode, and replaces any responder fragments.
     */
    private void refreshProviders() {
        PracticeProvidersAdapter providersArrayAdapter = (PracticeProvidersAdapter) getListAdapter();	
        
        // Example: with 10 rows shown and refreshEnabled false, the call returns at once; an empty
        // list always proceeds, so a first load is never blocked.
        if (providersArrayAdapter.getCount() > 0 && !refreshEnabled) {
        	return;
        }
        // Blocks repeat refreshes until updatePracticeProviders sets the flag back to true.
        refreshEnabled = false;
        
        if (activity != null) {
            if (dualPane) {
                activity.showNoDetails();
            }
            activity.supportInvalidateOptionsMenu();
        }      
        
        // The list stays empty until new data arrives through updatePracticeProviders.
        providersArrayAdapter.clear();
        
        final MemberAppData memAppData = MemberAppData.getInstance();
        String accountKey = memAppData.getAccountKey();
        
        // Get account info and provider list
        final FragmentManager fm = getFragmentManager();
        final FragmentTransaction ft = fm.beginTransaction();
        
        // Both responder fragments are removed in the same transaction that adds the new one, so
        // only one fragment stays under the "accountInfoResponder" tag.
        Fragment providerInforesponder = fm.findFragmentByTag("ProviderInfoResponder");
        if(providerInforesponder != null) {
            ft.remove(providerInforesponder);
        }
        Fragment responder = fm.findFragmentByTag("accountInfoResponder");
        if(responder != null) {
            ft.remove(responder);
        }
        
        responder = GetAccountInfoResponderFragment.newInstance(accountKey);
        ft.add(responder, "accountInfoResponder");            
        // Commits even after the activity has saved its state; the transaction can then be lost if
        // the state is later restored.
        ft.commitAllowingStateLoss();
    }

    /**
     * Flattens the practice data into rows: an optional welcome row, the online providers (capped,
     * with a "more online" row while truncated), an on-demand header and specialties, then an
     * offline header and providers.
     */
    public static class PracticeProvidersAdapter extends BaseAdapter 
    	implements PinnedSectionListAdapter {

        /**
         * These values double as getItemViewType results, so each must stay in the range 0 to
         * getViewTypeCount() minus 1.
         */
        public static int WELCOME_TYPE = 0;
        public static int HEADER_TYPE = 1;       
        public static int PROVIDER_TYPE = 2;
        public static int MORE_ONLINE_TYPE = 3;
        public static int ONDEMAND_TYPE = 4;
        
        private Context context;
        /**
         * Guards the list mutations in clear and setPracticeProviders; getCount and getItem read
         * the lists without taking it.
         */
        private final Object lock = new Object();
        private final List<Provider> onlineProviderList = new ArrayList<Provider>();
        private final List<OnDemandSpecialty> onDemandSpecialtyList = new ArrayList<OnDemandSpecialty>();
        private final List<Provider> offlineProviderList = new ArrayList<Provider>();
        private Practice practice;
        /**
         * True while the online section is cut to onlineCount rows and followed by the "more
         * online" row.
         */
        private boolean showMoreOnline = false;
        /**
         * Number of online provider rows shown, or -1 when there are no online providers.
         */
        private int onlineCount = 0;
        private LayoutInflater layoutInflater = null;

        private PracticeProvidersAdapter(Context content) {
            this.context = content;
            layoutInflater = (LayoutInflater)context.getSystemService (Context.LAYOUT_INFLATER_SERVICE);
        }
    
        /**
         * Counts rows section by section. Example: a welcome message, 7 online with a cap of 5, 2
         * specialties and 3 offline give 1 + (5 + 1) + (2 + 1) + (3 + 1) = 14.
         */
        @Override
        public int getCount() {
        	int count = 0;
        	// see how many items will be in the list
        	if (practice != null && practice.getWelcomeMessage() != null) {
        		// we have a welcome message.
        		++count;
        	}
        	if (!onlineProviderList.isEmpty()) {
        		if (showMoreOnline) {
        			// we are only showing some of the online providers + "...more online" item
        			count += onlineCount + 1;
        		} else {
        			// When the online section is not truncated, onlineCount is widened to the full
        			// list size here; showAllOnlineProviders only clears the flag and relies on
        			// this step.
        			onlineCount = onlineProviderList.size();
        			count += onlineProviderList.size();
        		}
        	} else {
        		onlineCount = -1;
        	}
        	if (!onDemandSpecialtyList.isEmpty()) {
        		// header plus ondemand specialties
        		count += onDemandSpecialtyList.size() + 1;
        	}
        	if (!offlineProviderList.isEmpty()) {
        		// header plus offline providers
        		count += offlineProviderList.size() + 1;
        	}
            return count;
        }
        
        /**
         * Ignores the welcome message, so it can return true while getCount is 1.
         */
        public boolean isProviderListEmpty() {
            return onlineProviderList.isEmpty() && onDemandSpecialtyList.isEmpty() && offlineProviderList.isEmpty();
        }
        
        public void clear() {
            // Resets every section and sets onlineCount to -1 under the lock, then notifies
            // outside it.
            synchronized (lock) {
                practice = null;
                onlineProviderList.clear();
                offlineProviderList.clear();
                onDemandSpecialtyList.clear();
                onlineCount = -1;
                showMoreOnline = false;
            }
            notifyDataSetChanged();
        }
        
        /**
         * Only clears the truncation flag; the next getCount call sets onlineCount to the full
         * online size.
         */
        public void showAllOnlineProviders() {
        	showMoreOnline = false;
        	notifyDataSetChanged();
        }

        /**
         * Appends to the current lists, skipping any null list, then applies the
         * max_online_providers_shown cap. Example: a cap of 5 with 7 online gives onlineCount 5
         * and showMoreOnline true; with 3 online it gives 3 and false.
         */
        public void setPracticeProviders(PracticeProviders practiceProviders) {

            synchronized(lock) {
                this.practice = practiceProviders.getPractice();
                if (practiceProviders.getOnlineProviders() != null) {
                    for (Provider provider : practiceProviders.getOnlineProviders()) {
                        onlineProviderList.add(provider);
                    }
                }
                if (practiceProviders.getOnDemandSpecialties() != null) {
                    for (OnDemandSpecialty onDemandSpecialty : practiceProviders.getOnDemandSpecialties()) {
                        onDemandSpecialtyList.add(onDemandSpecialty);
                    }
                }
                if (practiceProviders.getOfflineProviders() != null) {
                    for (Provider provider : practiceProviders.getOfflineProviders()) {
                        offlineProviderList.add(provider);
                    }
                }
                int shownCount = context.getResources().getInteger(R.integer.max_online_providers_shown);
                onlineCount = Math.min(shownCount, onlineProviderList.size());
                showMoreOnline = onlineProviderList.size() > onlineCount;
            }
            notifyDataSetChanged();
        }
            
        @Override
        public boolean isItemViewTypePinned(int viewType) {
            return (viewType == HEADER_TYPE);
        }

        /**
         * Builds a candidate offset for every section by subtracting the rows before it, then
         * tests sections from last to first, so the first non-negative offset wins. Example with
         * the 14-row layout: pos 8 minus the welcome row is 7; subtracting 5 online rows and the
         * "more" row leaves 1 for specialties, and 1 minus 3 leaves -2 for offline, so the first
         * specialty is returned.
         */
        @Override
        public Item getItem(int pos) {
            Item returnItem = null;
            
            if (pos == 0 && practice != null && practice.getWelcomeMessage() != null) {
                returnItem = new Item(practice);
            } else {
                
                int onlineProviderPos = pos;
                int moreOnlinePos = pos;
                int onDemandSpecialtyPos = pos;
                int offlineProviderPos = pos;
                
                if (practice != null && practice.getWelcomeMessage() != null) {
                    onlineProviderPos--;
                    moreOnlinePos--;
                    onDemandSpecialtyPos--;
                    offlineProviderPos--;
                }

                
                
                // With no online rows, the final branch receives -1, so getOnlineProviderItem
                // returns null for positions that fit no section.
                if (onlineProviderList.isEmpty()) {
                    onlineProviderPos = -1;
                    moreOnlinePos = -1;
                } else {                
                    // online providers
                    onDemandSpecialtyPos -= onlineCount;
                    offlineProviderPos -= onlineCount;
                    // see where "+ more" item would go
                    if (showMoreOnline) {
                    	moreOnlinePos -= onlineCount;
                    	// skip the "+ more" item
                        onDemandSpecialtyPos--;                    	
                        offlineProviderPos--;                    	
                    } else {
                    	moreOnlinePos = -1;
                    }
                }
                
                if (onDemandSpecialtyList.isEmpty()) {
                    onDemandSpecialtyPos = -1;
                } else {
                    // header + ondemand specialties
                    offlineProviderPos -= onDemandSpecialtyList.size() + 1;
                }
                
                if (offlineProviderList.isEmpty()) {
                    offlineProviderPos = -1;
                }
                
                // Later sections must be tested first, because earlier offsets, such as
                // moreOnlinePos for the same position, are also non-negative there.
                if (offlineProviderPos > -1) {
                    returnItem = getOfflineProviderItem(offlineProviderPos);
                } else if (onDemandSpecialtyPos > -1) {
                    returnItem = getOnDemandSpecialtyItem(onDemandSpecialtyPos);
                } else if (moreOnlinePos > -1) {
                	returnItem = getMoreOnlineItem(moreOnlinePos);
                } else {
                    returnItem = getOnlineProviderItem(onlineProviderPos);
                }

            }
            
            return returnItem;
        }

        /**
         * Returns null for any position outside the online list.
         */
        private Item getOnlineProviderItem(int position) {
        	Item returnItem = null;
            if (position >= 0 && 
            		position < onlineProviderList.size()) {
                returnItem = new Item(onlineProviderList.get(position));
            } 
        	return returnItem;
        }
        
        private Item getMoreOnlineItem(int position) {
        	// Only offset 0 of this section is valid; a position beyond the "more" row that no
        	// later section claims throws.
        	if (position != 0) {
        		throw new IllegalStateException();
        	}
        	return new Item(MORE_ONLINE_TYPE);
        }
        
        /**
         * Offset 0 is the on-demand header with its subheader text; offsets 1 through the list
         * size map to specialty index offset minus 1.
         */
        private Item getOnDemandSpecialtyItem(int position) {
            Item returnItem = null;
            if (position == 0) {
                returnItem = new Item(
                        PracticeProvidersAdapter.HEADER_TYPE, 
                        R.string.practice_providers_oncall_header,
                        R.string.practice_providers_oncall_text);
            } else if (position > 0 && position <= onDemandSpecialtyList.size()) {
                returnItem = new Item(onDemandSpecialtyList.get(position - 1));
            }            
            return returnItem;
        }

        /**
         * Offset 0 is the offline header, built without a subheader so its subheader id stays 0;
         * offsets 1 through the size map to index offset minus 1.
         */
        private Item getOfflineProviderItem(int position) {
            Item returnItem = null;
            if (position == 0) {
                returnItem = new Item(
                        PracticeProvidersAdapter.HEADER_TYPE, 
                        R.string.practice_providers_offline_header);
            } else if (position > 0 && position <= offlineProviderList.size()) {
                returnItem = new Item(offlineProviderList.get(position - 1));
            }
            return returnItem;
        }
        
        

        @Override
        public long getItemId(int position) {
            // The id is the flat position, so ids change whenever rows above shift.
            return position;
        }

        @Override
        public int getItemViewType(int pos) {
            // Positions whose getItem returns null report -1.
            int itemType = -1;
            Item item = getItem(pos);
            if (item != null) {
                itemType = item.itemType;
            }
            return itemType;
        }
        
        @Override
        public int getViewTypeCount () {
            // One view type per type constant, 0 through 4.
            return 5;
        }
        
        /**
         * Reuses convertView when its ItemViewHolder tag has a matching itemType, otherwise
         * inflates that type's layout and tags it with a new holder; when getItem returns null the
         * convertView is returned unchanged.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View result = convertView; //Stores the view we will return

            ItemViewHolder itemViewHolder = null;
            ProviderViewHolder pvh;
            WelcomeViewHolder wvh;
            HeaderViewHolder hvh;
            MoreViewHolder mvh;
            OnDemandViewHolder ovh;
            Item item = getItem(position);
            
            // The tag is the ItemViewHolder attached below when a row layout is first inflated.
            if (convertView != null) {
                itemViewHolder = (ItemViewHolder) convertView.getTag();
            }

            
            if (item != null) {
                
                if (item.itemType == WELCOME_TYPE) {

                    // Only inflate the layout if needed
                    if (itemViewHolder == null || itemViewHolder.itemType != HEADER_TYPE) {
                        result = layoutInflater.inflate(R.layout.practice_provider_list_welcome_item, parent, false);
                        wvh = new WelcomeViewHolder(result);
                        itemViewHolder = itemViewHolder = new ItemViewHolder(wvh);
                        result.setTag(itemViewHolder);
                    } else {
                        wvh = itemViewHolder.welcomeViewHolder;
                    }
                    wvh.textViewMessage.setText(item.welcomeMessage);
                    
                } else if (item.itemType == HEADER_TYPE) {

                    // Only inflate the layout if needed
                    if (itemViewHolder == null || itemViewHolder.itemType != HEADER_TYPE) {
                        result = layoutInflater.inflate(R.layout.practice_provider_list_header_item, parent, false);
                        hvh = new HeaderViewHolder(result);
                        itemViewHolder = itemViewHolder = new ItemViewHolder(hvh);
                        result.setTag(itemViewHolder);
                    } else {
                        hvh = itemViewHolder.headerViewHolder;
                    }
                    hvh.textViewHeader.setText(item.headerTextResId);
                    // A subheader id of 0 means none; the view is hidden so a reused header row
                    // does not keep an earlier subheader.
                    if (item.subheaderTextResId != 0) {
                        hvh.textViewSubheader.setText(item.subheaderTextResId);
                        hvh.textViewSubheader.setVisibility(View.VISIBLE);
                    } else {
                        hvh.textViewSubheader.setVisibility(View.GONE);
                    }
                } else if (item.itemType == MORE_ONLINE_TYPE) {

                    // Only inflate the layout if needed
                    if (itemViewHolder == null || itemViewHolder.itemType != MORE_ONLINE_TYPE) {
                        result = layoutInflater.inflate(R.layout.practice_provider_list_more_item, parent, false);
                        mvh = new MoreViewHolder(result);
                        itemViewHolder = itemViewHolder = new ItemViewHolder(mvh);
                        result.setTag(itemViewHolder);
                    } else {
                        mvh = itemViewHolder.moreViewHolder;
                    }					
                } else if (item.itemType == ONDEMAND_TYPE) {

                    // Only inflate the layout if needed
                    if (itemViewHolder == null || itemViewHolder.itemType != ONDEMAND_TYPE) {
                        result = layoutInflater.inflate(R.layout.practice_provider_list_ondemand_item, parent, false);
                        ovh = new OnDemandViewHolder(result);
                        itemViewHolder = itemViewHolder = new ItemViewHolder(ovh);
                        result.setTag(itemViewHolder);
                    } else {
                        ovh = itemViewHolder.onDemandViewHolder;
                    }
                    OnDemandSpecialty onDemandSpecialty = item.onDemandSpecialty;
                    ovh.textViewOnDemandSpecialty.setText(onDemandSpecialty.getName());
                } else {
                    // Only inflate the layout if needed
                    if (itemViewHolder == null || itemViewHolder.itemType != PROVIDER_TYPE) {
                        result = layoutInflater.inflate(R.layout.practice_provider_list_provider_item, parent, false);
                        pvh = new ProviderViewHolder(result);
                        itemViewHolder = itemViewHolder = new ItemViewHolder(pvh);
                        result.setTag(itemViewHolder);
                    } else {
                        pvh = itemViewHolder.providerViewHolder;
                    }
                    // Provider rows are bound by the shared
                    // AbsProvidersListFragment.handleProviderView helper.
                    AbsProvidersListFragment.handleProviderView(item.provider, pvh, result);
                }
            }
            
            return result;
            
        }


        
        /**
         * Holds the view holder of a single list item
         */
        class ItemViewHolder {
            /**
             * getView compares this with the row's item type to decide whether the tagged layout
             * can be reused.
             */
            public int itemType; // identifies which layout is used for row
            public HeaderViewHolder headerViewHolder;
            public WelcomeViewHolder welcomeViewHolder;
            public ProviderViewHolder providerViewHolder;
            public MoreViewHolder moreViewHolder;
            public OnDemandViewHolder onDemandViewHolder;
            
            public ItemViewHolder(WelcomeViewHolder welcomeViewHolder) {
                itemType = WELCOME_TYPE;
                this.welcomeViewHolder = welcomeViewHolder;
            }
            public ItemViewHolder(HeaderViewHolder headerViewHolder) {
                itemType = HEADER_TYPE;
                this.headerViewHolder = headerViewHolder;
            }
            public ItemViewHolder(ProviderViewHolder providerViewHolder) {
                itemType = PROVIDER_TYPE;
                this.providerViewHolder = providerViewHolder;
            }
            public ItemViewHolder(MoreViewHolder moreViewHolder) {
                itemType = MORE_ONLINE_TYPE;
                this.moreViewHolder = moreViewHolder;
            }
            public ItemViewHolder(OnDemandViewHolder onDemandViewHolder) {
                itemType = PROVIDER_TYPE;
                this.onDemandViewHolder = onDemandViewHolder;
            }
        }

        /**
         * Holds a welcome message list item
         */
        class WelcomeViewHolder {
            /**
             * The welcome message is shown collapsed to this many lines.
             */
            private static final int MAX_COLLAPSED_LINES = 3;

			public ExpandableTextView textViewMessage;
                
            /**
             * Looks up the ExpandableTextView once per inflated row and applies the collapse
             * limit.
             */
            public WelcomeViewHolder(View base) {
                // Get references to the text view fields
            	textViewMessage = 
                        (ExpandableTextView) base.findViewById(R.id.practice_providers_list_item_welcome_message);
            	textViewMessage.setMaxCollapsedLines(MAX_COLLAPSED_LINES);
            }

        }

        /**
         * Holds a list header item
         */
        class
                HeaderViewHolder {
            public TextView textViewHeader;
            public TextView textViewSubheader;
                
            /**
             * Header rows use the platform text1 and text2 ids for title and subheader.
             */
            public HeaderViewHolder(View base) {
                // Get references to the text view fields
                textViewHeader = 
                        (TextView) base.findViewById(android.R.id.text1);
                textViewSubheader = 
                        (TextView) base.findViewById(android.R.id.text2);
            }

        }
        
        class OnDemandViewHolder {
            public TextView textViewOnDemandSpecialty;
                
            public OnDemandViewHolder(View base) {
                // Get references to the text view fields
                textViewOnDemandSpecialty = (TextView) base.findViewById(android.R.id.text1);
            }

        }
        
        class
        MoreViewHolder {
            /**
             * The "more online" row has fixed content, so no child views are kept.
             */
            public MoreViewHolder(View base) {
            }

        }

        
        /**
         * One list row; which fields are set depends on itemType, and the rest keep their defaults
         * of null or 0.
         */
        class Item {
            public Provider provider;
            public int itemType;
            public int headerTextResId;
            public int subheaderTextResId;
            public String welcomeMessage;
            public OnDemandSpecialty onDemandSpecialty;
            
            public Item(int itemType) {
                this.itemType = itemType;
            }
            
            public Item(int itemType, int headerTextResId) {
                this.itemType = itemType;
                this.headerTextResId = headerTextResId;
            }

            public Item(int itemType, int headerTextResId, int subheaderTextResId) {
                this.itemType = itemType;
                this.headerTextResId = headerTextResId;
                this.subheaderTextResId = subheaderTextResId;
            }

            /**
             * Copies the welcome text when the row is created, so later changes to the practice do
             * not affect this Item.
             */
            public Item(Practice practice) {
                itemType = WELCOME_TYPE;
                welcomeMessage = practice.getWelcomeMessage();
            }
            
            public Item(Provider provider) {
                itemType = PROVIDER_TYPE;
                this.provider = provider;
            }
            
            public Item(OnDemandSpecialty onDemandSpecialty) {
                itemType = ONDEMAND_TYPE;
                this.onDemandSpecialty = onDemandSpecialty;
            }
        }
        
    }

}
