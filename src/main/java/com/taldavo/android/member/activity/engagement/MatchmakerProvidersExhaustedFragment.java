/*
 * Result screen shown when the Matchmaker runs out of providers to contact. The finish button
 * reports back through the listener interface, and a footer shows the customer-service phone
 * number from the app's installation configuration. The contact policy and whether a provider was
 * ever shown arrive as fragment arguments.
 */
package com.taldavo.android.member.activity.engagement;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.taldavo.android.member.R;
import com.taldavo.android.member.entities.MemberAppData;

/**
 * One of the Fragments for presenting Matchmaker search results. In this case, the one when there are no
 * more providers to contact.  Events are delegated to the hosting activity.
 */
public class MatchmakerProvidersExhaustedFragment extends Fragment {
    
    private static final String CONTACT_POLICY = "contactPolicy";
    private static final String SHOWN_A_PROVIDER = "hasBeenShownAProvider";

	/**
	 * Implemented by the hosting activity. Finish ends the activity there, and restart starts a
	 * new search with the same contact policy.
	 */
	public interface OnMatchmakerProvidersExhaustedListener {
    	public void onExhaustedFinishClick();
    	public void onExhaustedRestartClick();
    }

	/**
	 * Values go into the arguments bundle, so they survive fragment recreation.
	 */
	public static MatchmakerProvidersExhaustedFragment newInstance(String contactPolicy, boolean hasBeenShownAProvider) {
		MatchmakerProvidersExhaustedFragment fragment = new MatchmakerProvidersExhaustedFragment();
		Bundle bundle = new Bundle();
		bundle.putString(CONTACT_POLICY, contactPolicy);
		bundle.putBoolean(SHOWN_A_PROVIDER, hasBeenShownAProvider);
		fragment.setArguments(bundle);
		return fragment;
	}
	
    private OnMatchmakerProvidersExhaustedListener getListener(){
    	// A click throws ClassCastException if the host does not implement the interface.
    	return (OnMatchmakerProvidersExhaustedListener)getActivity();
    }

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
    
    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {        
        View view = inflater.inflate(R.layout.matchmaker_providers_exhausted_fragment, container, false);
        
        Button finishButton = (Button)view.findViewById(R.id.matchmaker_exhausted_btn);
        finishButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getListener().onExhaustedFinishClick();
            }
        });
        
        TextView csrFooter = (TextView)view.findViewById(R.id.matchmaker_csr_footer);
        // The phone number from MemberAppData's installation configuration is formatted into the
        // footer string resource.
        String csrText = getString(R.string.matchmaker_csr_footer, MemberAppData.getInstance().getInstallationConfiguration().getCsrPhoneNumber());
        csrFooter.setText(csrText);
        
        return view;
	}
}
