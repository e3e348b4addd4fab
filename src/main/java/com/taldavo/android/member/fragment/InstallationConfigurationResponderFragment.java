package com.taldavo.android.member.fragment;

import com.taldavo.android.member.R;
import com.taldavo.android.member.entities.MemberAppData;
import com.taldavo.android.member.entities.installations.InstallationConfiguration;
import com.taldavo.android.member.restws.RestClientService;
import com.taldavo.android.member.util.Utils;
import com.google.gson.Gson;

/**
 * InstallationConfigurationResponderFragment - gets the installation's configuration, keeps it in
 * {@link MemberAppData} and tells the host activity.
 */
public class InstallationConfigurationResponderFragment extends RestClientResponderFragment {

	private static final String CONFIGURATION_PATH = "/restws/anon/entities/installation/configuration";

	public static InstallationConfigurationResponderFragment newInstance() {
		return new InstallationConfigurationResponderFragment();
	}

	public interface OnInstallationConfigUpdatedListener {
		void onInstallationConfigUpdated();
	}

	public OnInstallationConfigUpdatedListener getListener() {
		return (OnInstallationConfigUpdatedListener) getActivity();
	}

	@Override
	public void handleRestClientResult( int httpStatus, String data ) {
		if ( httpStatus == 200 && data != null ) {
			InstallationConfiguration config = new Gson().fromJson( data, InstallationConfiguration.class );
			MemberAppData.getInstance().setInstallationConfiguration( config );
			getListener().onInstallationConfigUpdated();
		}
		else {
			handleRestClientError( httpStatus, data );
		}
	}

	@Override
	public void sendRequest() {
		requestData( Utils.getOnlineCareBaseUrl( getActivity() ), CONFIGURATION_PATH, RestClientService.GET,
				getString( R.string.online_care_anon_user ), getString( R.string.online_care_anon_password ), null );
	}
}
