/*
 * Lists practices in single-choice mode and passes the clicked one to
 * ShowPracticeProvidersActivity to show its providers. The adapter is created in onActivityCreated
 * and refilled by updatePractices, which resets a checked position that no longer fits. The
 * checked position is saved and restored through the bundle. Each row shows the decoded practice
 * image or, when there is none, the practice name.
 */
package com.taldavo.android.member.activity.providers;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.taldavo.android.member.R;
import com.taldavo.android.member.entities.practices.Practice;
import com.taldavo.android.member.entities.practices.Practices;
import com.taldavo.android.member.util.Utils;

public class PracticeListFragment extends ListFragment {

	protected final static String TAG = "PracticeListFragment"; //$NON-NLS-1$
    protected final static String CURRENT_CHOICE = "curChoice"; //$NON-NLS-1$

	/**
	 * INVALID_POSITION means no practice is checked.
	 */
	int currentCheckPosition = ListView.INVALID_POSITION; 

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// ArrayAdapter fills the practice_list_item_name text view by default; getView below then
		// chooses between image and text.
		PracticesArrayAdapter adapater = new PracticesArrayAdapter(getActivity(), R.layout.practice_list_item, R.id.practice_list_item_name);
        setListAdapter(adapater);
        if (savedInstanceState != null) {
            // Restore last state for checked position.
            currentCheckPosition = savedInstanceState.getInt(CURRENT_CHOICE, 0);
        }
        // Single-choice mode lets the list keep one checked row, which clearSelection clears.
        getListView().setChoiceMode(ListView.CHOICE_MODE_SINGLE);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			
		// ListFragment needs a ListView with id android.R.id.list inside this layout.
		View retval = inflater.inflate(R.layout.practices, container, false);
		
		return retval;
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	    outState.putInt(CURRENT_CHOICE, currentCheckPosition);
	}
	
    @Override
    public void onListItemClick(ListView listView, View view, int position, long id) {
    	// On a list item click, we need to show the list of practice providers.
    	currentCheckPosition = position;
	    // Returns the adapter's item, a Practice, at that row.
	    Practice practice = (Practice) listView.getItemAtPosition(position);
	    
	    ShowPracticeProvidersActivity activity = (ShowPracticeProvidersActivity)getActivity();
	    // The host must be ShowPracticeProvidersActivity, or the cast above throws
	    // ClassCastException.
	    activity.showPracticeProvidersList(practice);
	    
	    // Redraw the list so the new selection is shown.
	    getListView().invalidateViews();
    }
    
	public void updatePractices(Practices practices) {
		// Must run after onActivityCreated has set the adapter, or clear() is called on null.
		PracticesArrayAdapter practicesArrayAdapter = (PracticesArrayAdapter)getListAdapter();
		// Cleared first, so null practices leave an empty list.
		practicesArrayAdapter.clear();
		
		if(practices != null) {
			for (Practice practice : practices.getPractices()) {
				practicesArrayAdapter.add(practice);
			}
		}
        // For example, a stored position of 5 or 7 with 5 practices is reset.
        if (currentCheckPosition >= practicesArrayAdapter.getCount()) {
        	currentCheckPosition = ListView.INVALID_POSITION;
        }
        
        if(getActivity() != null) {
        	// Only while attached; rebuilds the options menu to match the new list.
        	getActivity().supportInvalidateOptionsMenu();
        }
	}
	
	/**
	 * Clear any checked array list item.
	 */
	public void clearSelection() {
		// Unlike the base fragment's version, this also unchecks the row in the list view itself.
		getListView().clearChoices();
		currentCheckPosition = AdapterView.INVALID_POSITION;
		
		PracticesArrayAdapter practicesArrayAdapter = (PracticesArrayAdapter)getListAdapter();
		if(practicesArrayAdapter != null)
			practicesArrayAdapter.notifyDataSetChanged();
	}
	
	public static class PracticesArrayAdapter extends ArrayAdapter<Practice> {
		/**
		 * Private, so only the enclosing fragment creates this adapter.
		 */
		private PracticesArrayAdapter(Context ctx, int menu_layout_id, int menu_item_id) {
			super(ctx, menu_layout_id, menu_item_id);
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Have the super class inflate the view.
			View result = super.getView(position, convertView, parent);
			
			ImageView imageView = (ImageView)result.findViewById(R.id.practice_list_item_image);
			TextView textView = (TextView)result.findViewById(R.id.practice_list_item_name);
			Practice practice = getItem(position);

			imageView.setVisibility(View.VISIBLE);
				
			if(practice.getImage() != null) {
				// The bytes are decoded on every getView call, with no caching.
				Bitmap bitmap = Utils.generateDecodedImage(practice.getImage().getBytes());
				imageView.setImageBitmap(bitmap);
				// The name goes into the content description because the name text is hidden in
				// this branch.
				imageView.setContentDescription(practice.getName());
				imageView.setVisibility(View.VISIBLE);
				
				// GONE rather than INVISIBLE so the hidden text takes up no space.
				textView.setVisibility(View.GONE);
			}
			else {
				// Both branches set the visibility of both views, so a recycled row never keeps
				// the previous row's image or text.
				imageView.setVisibility(View.GONE);
				
				// Display the name of the practice
				textView.setText(practice.getName());
				textView.setVisibility(View.VISIBLE);
			}
			
			return result;
		}
	}
}
