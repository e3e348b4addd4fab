/*
 * Shows the requested specialty and lets the user start a search either with automatic provider
 * contact (the continue button) or with approval required for each provider (the choose link).
 * Each choice is forwarded to the hosting activity as a contact-policy string.
 */
package com.taldavo.android.member.activity.engagement;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.taldavo.android.member.R;
import com.taldavo.android.member.entities.OnDemandSpecialty;

public class MatchmakerModeFragment extends Fragment {

    private static final String ONDEMAND_SPECIALTY = "onDemandSpecialty";
	
    /**
     * Implemented by the hosting activity; the mode string is one of MatchmakerActivity's
     * contact-policy values.
     */
    public interface OnMatchmakerModeListener {
        void onModeSelectedSoStart(String mode);
    }
	
    /**
     * Stores the specialty in the arguments bundle, so it is restored with the fragment after
     * recreation.
     */
    public static MatchmakerModeFragment newInstance(OnDemandSpecialty onDemandSpecialty) {
		Bundle bundle = new Bundle();
		bundle.putParcelable(ONDEMAND_SPECIALTY, onDemandSpecialty);
		MatchmakerModeFragment fragment = new MatchmakerModeFragment();
		fragment.setArguments(bundle);
		return fragment;
	}
    
    private OnMatchmakerModeListener getListener(){
    	// A click throws ClassCastException if the host does not implement the interface.
    	return (OnMatchmakerModeListener)getActivity();
    }
    
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {        
		View view = inflater.inflate(R.layout.matchmaker_mode_fragment, container, false);
        
        View continueButton = view.findViewById(R.id.matchmaker_mode_continue);
        continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getListener().onModeSelectedSoStart(MatchmakerActivity.CONTACT_POLICY_AUTOMATIC);
            }
        });
        View chooseLink = view.findViewById(R.id.matchmaker_mode_choose);
        chooseLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getListener().onModeSelectedSoStart(MatchmakerActivity.CONTACT_POLICY_APPROVAL_REQUIRED);
            }
        });
        
        // onCreateView needs the arguments set by newInstance with a non-null specialty, since
        // getName is called on it directly.
        OnDemandSpecialty specialty = getArguments().getParcelable(ONDEMAND_SPECIALTY);
        TextView specialtyText = (TextView)view.findViewById(R.id.matchmaker_mode_specialty);
        specialtyText.setText(specialty.getName());
        getActivity().setTitle(R.string.matchmaker_start_search);
        return view;
	}
	
    
}
