/*
 * Shows an intro screen for the matchmaker flow for one OnDemandSpecialty passed in through the
 * arguments by newInstance. onCreateView fills the header from that specialty and wires a button
 * that checks the Wi-Fi requirement before asking the host activity, which must implement
 * MatchmakerStarterListener, to start the matchmaker.
 */
package com.taldavo.android.member.activity.providers;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.taldavo.android.member.R;
import com.taldavo.android.member.entities.OnDemandSpecialty;
import com.taldavo.android.member.util.CustomAlertDialogFragment;
import com.taldavo.android.member.util.EngagementUtils;
import com.taldavo.android.member.util.Utils;

public class MatchmakerIntroFragment extends Fragment {
    private final static String ONDEMAND_SPECIALTY = "onDemandSpecialty"; //$NON-NLS-1$
	private static final String WIFI_REQUIRED_TAG = "matchmakerWifiRequiredDialog"; //$NON-NLS-1$
    
    public interface MatchmakerStarterListener {
    	void startMatchmaker();
    }
    
    /**
     * Casts on every call; a host that does not implement the interface throws ClassCastException.
     */
    public MatchmakerStarterListener getListener() {
    	return (MatchmakerStarterListener)getActivity();
    }
    
    /**
     * Use this instead of the constructor, since onCreateView reads the specialty from the
     * arguments and fails without them.
     */
    public static MatchmakerIntroFragment newInstance(OnDemandSpecialty onDemandSpecialty) {
    	Bundle bundle = new Bundle();
    	bundle.putParcelable(ONDEMAND_SPECIALTY, onDemandSpecialty);
    	MatchmakerIntroFragment fragment = new MatchmakerIntroFragment();
    	fragment.setArguments(bundle);
    	return fragment;
    }

    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.matchmaker_intro_fragment, container, false);
		View button = view.findViewById(R.id.matchmaker_intro_button);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Require Wi-Fi when the engagement packet property forces it.
				if(EngagementUtils.isForceWifiVidyoConnectivity() && !Utils.isWifiConnected(getActivity())) {
					// Returning after the dialog keeps the matchmaker from starting while Wi-Fi is
					// required but not connected.
					CustomAlertDialogFragment.showSimpleDialog(getActivity(), WIFI_REQUIRED_TAG, R.string.provider_details_wifi_required);
					return;
				}
				
				getListener().startMatchmaker();
			}
		});
		
		// A missing specialty makes getName below throw NullPointerException.
		OnDemandSpecialty onDemandSpecialty = getArguments().getParcelable(ONDEMAND_SPECIALTY);
		TextView header = (TextView)view.findViewById(R.id.matchmaker_intro_header_text);
		// The specialty name is formatted into the matchmaker_intro_header string.
		header.setText(getString(R.string.matchmaker_intro_header, onDemandSpecialty.getName()));
		
		return view;
	}
}
