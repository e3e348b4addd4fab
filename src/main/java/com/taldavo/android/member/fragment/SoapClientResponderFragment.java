package com.taldavo.android.member.fragment;

import android.content.Intent;
import android.os.Bundle;

import com.taldavo.android.member.restws.RestClientService;

/**
 * SoapClientResponderFragment - a responder whose request is a SOAP envelope, sent with its SOAPAction and
 * Authorization headers. The status and body come back as for any REST call.
 */
public abstract class SoapClientResponderFragment extends RestClientResponderFragment {

	private String envelope;
	private Bundle headers;

	public void requestData( String url, String soapAction, String envelope, String authorization, int verb, Bundle params ) {
		this.envelope = envelope;
		headers = new Bundle();
		headers.putString( "SOAPAction", soapAction );
		headers.putString( "Authorization", authorization );
		requestData( url, "", verb, null, null, params );
	}

	@Override
	protected void addRequestExtras( Intent intent ) {
		intent.putExtra( RestClientService.EXTRA_RAW_BODY, envelope );
		intent.putExtra( RestClientService.EXTRA_HEADERS, headers );
	}
}
