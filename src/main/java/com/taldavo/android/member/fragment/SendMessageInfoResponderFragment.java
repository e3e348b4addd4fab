/*
 * Builds a new secure message from the factory's arguments and posts it to the secure-messages
 * path. When a photo is attached it switches to a multipart post. newInstance stores every input
 * in the fragment's arguments, and sendRequest reads them back into request parameters and hands
 * them to requestData. handleRestClientResult turns the answer into the saved message for the
 * hosting activity, which must implement OnEmailSentListener because the result is cast to it.
 */
package com.taldavo.android.member.fragment;

import android.net.Uri;
import android.os.Bundle;

import com.taldavo.android.member.entities.MemberAppData;
import com.taldavo.android.member.entities.secureMessages.SecureMessage;
import com.taldavo.android.member.restws.RestClientService;
import com.taldavo.android.member.util.Utils;
import com.google.gson.Gson;

/**
 * SendMessageInfoResponderFragment - sends a secure message, with its photo as a multipart upload when
 * there is one. A reply or forward names the message it answers.
 */
public class SendMessageInfoResponderFragment extends RestClientResponderFragment {

	private static final String SECURE_MESSAGES_PATH = "/restws/mem/entities/secureMessages";
	/**
	 * The keys from TO through MAILBOX_TYPE are both argument keys and the request's parameter
	 * names, so renaming one changes what the server receives.
	 */
	private static final String TO = "to";
	private static final String SUBJECT = "subject";
	private static final String TOPIC_TYPE_KEY = "topicTypeKey";
	private static final String BODY = "body";
	private static final String IMAGE_URI = "attachedImage";
	private static final String SOURCE_MESSAGE = "sourceMessage";
	private static final String ACTION_TYPE = "actionType";
	private static final String MAILBOX_TYPE = "mailboxType";

	public static SendMessageInfoResponderFragment newInstance( String to, String subject, String topicKey, String body,
			Uri imageUri, SecureMessage srcMsg, SecureMessage.ActionType type, String mailboxType ) {
		SendMessageInfoResponderFragment fragment = new SendMessageInfoResponderFragment();
		Bundle args = new Bundle();
		args.putString( TO, to );
		args.putString( SUBJECT, subject );
		args.putString( TOPIC_TYPE_KEY, topicKey );
		args.putString( BODY, body );
		args.putParcelable( IMAGE_URI, imageUri );
		args.putParcelable( SOURCE_MESSAGE, srcMsg );
		args.putParcelable( ACTION_TYPE, type );
		args.putString( MAILBOX_TYPE, mailboxType );
		fragment.setArguments( args );
		return fragment;
	}

	public interface OnEmailSentListener {
		void onEmailSent( SecureMessage newMessage );
	}

	@Override
	public void handleRestClientResult( int httpStatus, String data ) {
		// Both 200 and 201 count as sent, but only with a body, which Gson parses into the message
		// handed to the listener; a success without a body goes to the error path.
		if ( ( httpStatus == 200 || httpStatus == 201 ) && data != null ) {
			( (OnEmailSentListener) getActivity() ).onEmailSent( new Gson().fromJson( data, SecureMessage.class ) );
		}
		else {
			handleRestClientError( httpStatus, data );
		}
	}

	@Override
	public void sendRequest() {
		MemberAppData memberAppData = MemberAppData.getInstance();
		Bundle args = getArguments();
		Bundle params = new Bundle();
		params.putString( TO, args.getString( TO ) );
		params.putString( SUBJECT, args.getString( SUBJECT ) );
		params.putString( TOPIC_TYPE_KEY, args.getString( TOPIC_TYPE_KEY ) );
		params.putString( BODY, args.getString( BODY ) );
		SecureMessage srcMsg = args.getParcelable( SOURCE_MESSAGE );
		SecureMessage.ActionType type = args.getParcelable( ACTION_TYPE );
		// The source id, action type and mailbox type go out only when both the source message and
		// the action type are given; a new message with neither sends only to, subject, topic key
		// and body.
		if ( srcMsg != null && type != null ) {
			params.putString( "sourceMessageId", srcMsg.getId().getEncryptedId() );
			params.putString( ACTION_TYPE, type.name() );
			params.putString( MAILBOX_TYPE, args.getString( MAILBOX_TYPE ) );
		}
		Uri imageUri = args.getParcelable( IMAGE_URI );
		int verb = RestClientService.POST;
		if ( imageUri != null ) {
			// the multipart upload sends this param as the file it names
			params.putString( IMAGE_URI, imageUri.toString() );
			verb = RestClientService.POST_MULTIPART;
		}
		requestData( Utils.getOnlineCareBaseUrl( getActivity() ), SECURE_MESSAGES_PATH, verb, memberAppData.getAccountKey(),
				memberAppData.getDeviceToken(), params );
	}
}
