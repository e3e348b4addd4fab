package com.taldavo.android.member.fragment;

import android.os.Bundle;

import com.taldavo.android.member.R;
import com.taldavo.android.member.entities.Identity;
import com.taldavo.android.member.entities.MemberAppData;
import com.taldavo.android.member.restws.RestClientService;
import com.taldavo.android.member.util.CustomAlertDialogFragment;
import com.taldavo.android.member.util.Utils;

import java.net.HttpURLConnection;

/**
 * Downloads an Attachment blob from the service and informs the listener. 
 *
 */
public class AttachmentResponderFragment extends RestClientResponderFragment {
	
	/**
	 * For identifying this Responder Fragment in the FragmentManager.
	 */	
	public static final String ATTACHMENT_RESPONDER_TAG = "AttachmentResponderFragment";
	
	/**
	 * Attachment instance properties in Fragment's Arguments Bundle
	 */
	private static final String ATTACHMENT_POS = "attachmentPos";
	
	/**
	 * Message instance properties in Fragment's Arguments Bundle
	 */
	private static final String ENCRYPTED_ID = "encryptedId";
	
	/**
	 * Rest API internals
	 */
	private static final String SECURE_MESSAGE_ATTACHMENT_PATH = "/restws/mem/entities/attachment/"; // {encryptedId}	
	
	/**
	 * Cache the data and some related information.
	 */
	private byte [] attachment;
	/**
	 * Stays -1 until sendRequest reads it from the arguments.
	 */
	private int attachmentPos = -1;
	
	// ----------------------------------------
	// Standard Factory Method Pattern
	// ----------------------------------------
	
	/**
	 * Create a new instance of this Fragment with the provided attachment identity information.
	 * @param attachmentId
	 * @param attachmentPos 
	 * @return An initialized AttachmentResponderFragment
	 */
	public static AttachmentResponderFragment newInstance(Identity attachmentId, int attachmentPos) {
		AttachmentResponderFragment f = new AttachmentResponderFragment();
		final Bundle args = new Bundle();
		
        // Only the encrypted id is kept, so attachmentId must not be null.
        args.putString(ENCRYPTED_ID, attachmentId.getEncryptedId());
        args.putInt(ATTACHMENT_POS, attachmentPos);
        
        f.setArguments(args);
        
        return f;
	}
	
	// ----------------------------------------
	// Lifecycle Callbacks
	// ----------------------------------------

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// ensure that the listener is valid
		getListener(); // will throw ClassCastException if not
	}
	
	/**
	 * The callback interface through which this Fragment communicates with containing Activities.
	 */
	public interface OnMessageAttachmentUpdatedListener {
		/**
		 * This method will be invoked when the Attachment's data has successfully been downloaded.
		 * @param data The binary blob downloaded for the Attachment.
		 * @param attachmentPos The position in a list of attachments, if any.
		 */
		public void onAttachmentDetailUpdated(byte [] data, int attachmentPos);
    }
	
	public OnMessageAttachmentUpdatedListener getListener() {
        // Requires the hosting activity to implement the listener; otherwise this cast throws
        // ClassCastException.
        return (OnMessageAttachmentUpdatedListener) getActivity();
    }
	
	// ----------------------------------------
	// Overriding RestClient Responder Fragment
	// Specifically, for byte streams
	// ----------------------------------------

	@Override
	public void onRestClientResult(final int statusCode, final byte[] resultBytes){
		
		// Just cache the bytes to our internal data field; 
		// then call the superclass with null string.
		this.attachment = resultBytes;
		// The string is null here; handleRestClientResult reads the bytes from the field, so the
		// field is set first.
		super.onRestClientResult(statusCode, null);
	}
	
	@Override
	public void clearCache() {
		super.clearCache();
		// The cached bytes are dropped together with the superclass cache.
		this.attachment = null;
	}
	
	@Override
	public void handleRestClientResult(final int statusCode, final String resultString) {
		// our attachment is already stored in byte[] attachment.
		if( (statusCode == HttpURLConnection.HTTP_OK) && (this.attachment != null) ){
			// pass through the byte array and specific attachment's index.
			getListener().onAttachmentDetailUpdated(this.attachment, attachmentPos);
		}
		else if(statusCode == HttpURLConnection.HTTP_NOT_FOUND){
			// On 404 only a dialog is shown; the listener is not called.
			CustomAlertDialogFragment.showSimpleDialog(getActivity(), "attachment_error", getString(R.string.readMessage_attachment_notFound));
		}
		else{
			// error handling called to the superclass.
			// convert the byte[] to a string; null if we missed.
			String dataString = null;
			if(attachment != null){
				// Decodes the bytes with the platform default charset.
				dataString = new String(attachment);
			}
			handleRestClientError(statusCode, dataString);
		}
	}
	
	@Override
	public void sendRequest() {
		
		Bundle args = getArguments();
		final String attachmentEncryptedId = args.getString(ENCRYPTED_ID);
		// Read here, so the position passed to the listener is the one from the arguments.
		attachmentPos = args.getInt(ATTACHMENT_POS);
		
		MemberAppData appData = MemberAppData.getInstance();
		
		final String accountKey = appData.getAccountKey();
		
		// Without an account key no request is sent and nothing is reported.
		if(accountKey != null){
			final String username = accountKey;
			final String password = appData.getDeviceToken();
			final String resource = SECURE_MESSAGE_ATTACHMENT_PATH + attachmentEncryptedId;
						
			Bundle data = new Bundle();
			
			final String baseUrl = Utils.getOnlineCareBaseUrl(this.getActivity());
			requestData(baseUrl, resource, RestClientService.GET, username, password, data);
		}
	}
}
