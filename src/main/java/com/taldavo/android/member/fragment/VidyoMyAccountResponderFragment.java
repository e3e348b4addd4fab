/*
 * Posts a fixed SOAP MyAccountRequest envelope through SoapClientResponderFragment to the portal
 * host given in the VidyoInfo. The request carries SOAPAction myAccount and Basic authorization
 * built from the encoded credentials. parse pulls the XML answer apart into a VidyoResponse for
 * the hosting activity, which must implement OnVidyoMyAccountUpdatedListener. A non-200 status, a
 * missing body or unreadable XML each end in onVidyoMyAccountError.
 */
package com.taldavo.android.member.fragment;

import android.os.Bundle;

import com.taldavo.android.member.entities.VidyoInfo;
import com.taldavo.android.member.entities.vidyoEngagement.VidyoResponse;
import com.taldavo.android.member.restws.RestClientService;
import com.taldavo.android.member.util.LogUtil;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

import java.io.IOException;
import java.io.StringReader;
import java.net.HttpURLConnection;

/**
 * VidyoMyAccountResponderFragment - asks the video portal for the member's account: the room to join and
 * whether the member is online there.
 */
public class VidyoMyAccountResponderFragment extends SoapClientResponderFragment {

	private static final String LOG_TAG = VidyoMyAccountResponderFragment.class.getName();
	private static final String VIDYO_INFO = "vidyoInfo";

	public static VidyoMyAccountResponderFragment newInstance( VidyoInfo vidyoInfo ) {
		VidyoMyAccountResponderFragment fragment = new VidyoMyAccountResponderFragment();
		Bundle args = new Bundle();
		args.putParcelable( VIDYO_INFO, vidyoInfo );
		fragment.setArguments( args );
		return fragment;
	}

	public interface OnVidyoMyAccountUpdatedListener {
		void onVidyoMyAccountUpdated( VidyoResponse vidyoResponse );

		void onVidyoMyAccountError();
	}

	public OnVidyoMyAccountUpdatedListener getListener() {
		return (OnVidyoMyAccountUpdatedListener) getActivity();
	}

	@Override
	public void handleRestClientResult( int resultCode, String response ) {
		if ( resultCode == HttpURLConnection.HTTP_OK && response != null ) {
			try {
				getListener().onVidyoMyAccountUpdated( parse( response ) );
				// Returning here keeps a parsed answer from also reporting an error below.
				return;
			}
			catch ( XmlPullParserException | IOException e ) {
				// A parse failure is logged and falls through to the error callback.
				LogUtil.e( LOG_TAG, "unreadable account answer", e );
			}
		}
		getListener().onVidyoMyAccountError();
	}

	/**
	 * Reads the entity id and the member status out of the MyAccount answer.
	 */
	private static VidyoResponse parse( String response ) throws XmlPullParserException, IOException {
		XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
		// With namespace processing on, getName gives the local name, so entityID and MemberStatus
		// match whatever prefix the portal's XML uses.
		factory.setNamespaceAware( true );
		XmlPullParser parser = factory.newPullParser();
		parser.setInput( new StringReader( response ) );
		VidyoResponse vidyoResponse = new VidyoResponse();
		// The whole document is walked, so if a tag appears more than once the last text wins, and
		// a missing tag leaves its field unset.
		for ( int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next() ) {
			if ( event == XmlPullParser.START_TAG && "entityID".equals( parser.getName() ) ) {
				vidyoResponse.setRequestEid( parser.nextText() );
			}
			else if ( event == XmlPullParser.START_TAG && "MemberStatus".equals( parser.getName() ) ) {
				vidyoResponse.setMemberStatus( parser.nextText() );
			}
		}
		return vidyoResponse;
	}

	@Override
	public void sendRequest() {
		VidyoInfo vidyoInfo = getArguments().getParcelable( VIDYO_INFO );
		String envelope = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><env:Envelope xmlns:env=\"http://schemas.xmlsoap.org/soap/envelope/\""
				+ " xmlns:v1=\"http://portal.vidyo.com/user/v1_1\"><env:Body><v1:MyAccountRequest/></env:Body></env:Envelope>";
		// The endpoint is the host followed by /v1_1/VidyoPortalUserService/, and no extra
		// parameters go with the envelope.
		requestData( vidyoInfo.getVidyoHost() + "/v1_1/VidyoPortalUserService/", "myAccount", envelope,
				"Basic " + vidyoInfo.getEncodedUsernamePassword(), RestClientService.POST, null );
	}
}
