/*
 * Builds and sends a secure message: a new one, a reply or a forward, optionally with a photo. The
 * activity reads its intent extras, sets the title and, on first creation, adds NewMessageFragment
 * plus a background polling fragment. The fragment fills the recipient and topic pulldowns and
 * checks that both are chosen. Lookup and send work runs in headless responder fragments found by
 * tag. Contacts come back through onContactInfoUpdated into the fragment's adapter, and a
 * successful send ends in onEmailSent, which returns a result to the caller and finishes.
 */
package com.taldavo.android.member.activity.messages;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.taldavo.android.member.R;
import com.taldavo.android.member.activity.BaseApplicationFragmentActivity;
import com.taldavo.android.member.activity.photo.EditPhotoActivity;
import com.taldavo.android.member.activity.photo.TakePhotoActivity;
import com.taldavo.android.member.entities.contacts.Contact;
import com.taldavo.android.member.entities.contacts.Contacts;
import com.taldavo.android.member.entities.contacts.Recipient;
import com.taldavo.android.member.entities.provider.info.ProviderInfo;
import com.taldavo.android.member.entities.provider.info.TopicType;
import com.taldavo.android.member.entities.providers.Provider;
import com.taldavo.android.member.entities.secureMessages.SecureMessage;
import com.taldavo.android.member.fragment.MemberUpdatesPollingResponderFragment;
import com.taldavo.android.member.fragment.NewMessageInfoResponderFragment;
import com.taldavo.android.member.fragment.SendMessageInfoResponderFragment;
import com.taldavo.android.member.util.CustomAlertDialogFragment;
import com.taldavo.android.member.util.LogUtil;
import com.taldavo.android.member.util.Utils;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * An activity for sending a new secure message. It uses {@linkplain NewMessageFragment} to display message 
 * data entry.
 * 
 */
public class NewMessageActivity extends BaseApplicationFragmentActivity implements
		NewMessageInfoResponderFragment.OnContactInfoUpdatedListener,
		SendMessageInfoResponderFragment.OnEmailSentListener, OnCancelNewMsgListener {

    private static final String PROVIDER = "provider";
    private static final String PROVIDER_INFO = "providerInfo";
    private static final String LOG_TAG = NewMessageActivity.class.getName();
    
    /**
     * Set from the "provider" extra; when it is non-null, the fragment fixes the recipient to this
     * provider and hides the contact pulldown.
     */
    Provider provider = null;
    NewMessageFragment fragment = null;
    private SecureMessage srcMsg = null;
    private String mailboxType = null;
    
    boolean orientationChanges = false;
    
    ProviderInfo providerInfo;
    
    /**
     * The activity itself, kept as a Context for the Toast in onEmailSent.
     */
    private final Context ctx = this;
    
    /**
     * The fragment starts the photo activities with these codes and matches them again in its own
     * onActivityResult.
     */
    static final int ADD_PHOTO_REQUEST_CODE = 1003;
    static final int EDIT_PHOTO_REQUEST_CODE = 1004;
    

    /**
     * Reads the extras that NewMessageFragment.newInstance also needs, so the activity and the
     * fragment agree on provider, source message, action type and mailbox type.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        if (getSupportActionBar() != null) {
	        getSupportActionBar().setDisplayShowHomeEnabled(true);
	        getSupportActionBar().setHomeButtonEnabled(true);
	  	  	getSupportActionBar().setDisplayHomeAsUpEnabled(true);	
        }
        
        setContentView(R.layout.new_message);
        
        // Stays null when no "actionType" extra is present, which selects the plain new-message
        // title below.
        SecureMessage.ActionType actionType = null;
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
        	provider = extras.getParcelable(PROVIDER);
        	providerInfo = extras.getParcelable(PROVIDER_INFO);
        	srcMsg = extras.getParcelable("srcMsg");
        	actionType = extras.getParcelable("actionType");
        	mailboxType = extras.getString("mailboxType");
        }
        
        // An action type other than Reply or Forward sets no title here.
        if (actionType == null) {
    		setTitle(getResources().getString(R.string.composeMessage_title_new));
         } else {
     		if (actionType.equals(SecureMessage.ActionType.Reply)) {
     			setTitle(getResources().getString(R.string.composeMessage_title_reply));
    		} else if (actionType.equals(SecureMessage.ActionType.Forward)) {
    			setTitle(getResources().getString(R.string.composeMessage_title_forward));
     		}
        }
       
        // Fragments are only added on first creation; after a recreation the FragmentManager
        // restores them, and the retained NewMessageFragment keeps its state.
        if (savedInstanceState == null) {
            // Add the fragment
        	FragmentManager fm = getSupportFragmentManager();
    		FragmentTransaction ft = fm.beginTransaction();

    		// Goes into android.R.id.content, the id onContactInfoUpdated later uses to find the
    		// fragment again.
    		fragment = NewMessageFragment.newInstance(provider, providerInfo, srcMsg, actionType, mailboxType);
    		ft.add(android.R.id.content, fragment);
            
    		// Add a background fragment for polling
    		MemberUpdatesPollingResponderFragment memberUpdatesPollingResponderFragment = new MemberUpdatesPollingResponderFragment();
    		// A fragment without a view, added by tag only.
    		ft.add(memberUpdatesPollingResponderFragment, "memberUpdatesPollingResponder");
    		ft.commit(); 
        } else {
        	LogUtil.d(LOG_TAG, "bundle not null");
        	
        	// On recreation, any leftover contact lookup responder is removed so a stale instance
        	// is not kept around; the next fetchContacts adds a fresh one.
        	FragmentManager fm = getSupportFragmentManager();
    		Fragment prev = fm.findFragmentByTag("NewMessageInfoResponder");
    		if (prev != null) {
    		    FragmentTransaction ft = fm.beginTransaction();
    		    LogUtil.d(LOG_TAG, "prev != null");
    		    ft.remove(prev);
    		    ft.commit();
    		}
        }

    }

	/**
	 * Called by the fragment's cancel button, which casts the host activity to
	 * OnCancelNewMsgListener.
	 */
	@Override
	public void onCancelNewMessage() {
		finish();	
	}

	/**
	 * Routes the contacts to the fragment in the content container; a null Contacts is passed on
	 * as a null array, which leaves only the label row in the recipient pulldown.
	 */
	@Override
	public void onContactInfoUpdated(Contacts contacts) {
		NewMessageFragment fragment = (NewMessageFragment)getSupportFragmentManager().findFragmentById(android.R.id.content);
		fragment.populateContactArrayAdpater(contacts != null ? contacts.getContacts() : null);
	}

	/**
	 * Reached after a send; it notifies the user, returns a result and finishes.
	 */
	@Override
	public void onEmailSent(SecureMessage newMessage) {
		String newMessageId = newMessage.getId().getEncryptedId();
		LogUtil.d(LOG_TAG, "Message is sent and id=" + newMessageId);

		Toast.makeText(ctx, "Message is sent", Toast.LENGTH_SHORT).show();
		
		Intent intent = new Intent();
		
		//the id of the source message that is replied to or forwarded
		String repliedMsgId = null;
		// The source message's persistent id is returned only for a reply or forward; for a new
		// message the extra is null.
		if (srcMsg != null) {
			repliedMsgId = srcMsg.getId().getPersistentId();
		}
		intent.putExtra("repliedMsgId", repliedMsgId);
		// Result code MESSAGE_SENT from ReadMessageActivity, so a calling ReadMessageActivity can
		// tell a sent message apart from a cancel.
		setResult(ReadMessageActivity.MESSAGE_SENT, intent);
		finish(); 
	}
    
    //ActionBar Home button listener
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	// The action bar home button behaves like the back key; the item is still passed on to
    	// super.
    	if (item.getItemId() == android.R.id.home) {
    		onBackPressed();
    	}
    	return super.onOptionsItemSelected(item);
    }
    
    
    /**
     * Fragment that provides the user interface for the NewMessageActivity.
     */    
    public static class NewMessageFragment extends Fragment {
	
		/**
		 * Argument keys; they match the activity's extra keys so newInstance can forward the same
		 * values.
		 */
		private static final String PROVIDER = "provider";
	    private static final String PROVIDER_INFO = "providerInfo";
	    private static final String LOG_TAG = NewMessageFragment.class.getName();
	    
		boolean dualPane = false;
		Provider provider;
		ProviderInfo providerInfo;
		/**
		 * The recipient the send button checks; it is set from the provider, from the reply
		 * sender, or by the contact pulldown.
		 */
		Contact chosenContact;
		/**
		 * The topic the send button checks; any repopulation of the topic pulldown resets it to
		 * null.
		 */
		TopicType chosenTopicType;
	    
	    LinearLayout btnPhotoAttach = null;
	    ImageView btnPhotoInfo = null; 
	    ImageView addPhotoImage = null;
	    TextView txtPhoto = null;
	
	EditText txtSubject = null;
	EditText txtBody = null;
	    
	Contact[] contacts = null;
	TextView txtContact = null;
	Spinner spinnerContacts = null;
	ContactArrayAdapter contactArrayAdapter = null;
	int spinnerContactSelected = AdapterView.INVALID_POSITION;
	    
	TextView txtTopic = null;
	Spinner spinnerTopics = null;
	TopicArrayAdapter topicArrayAdapter = null;
	int spinnerTopicSelected = AdapterView.INVALID_POSITION;
	
	/**
	 * Uri of the attached photo; non-null means a photo is attached, and that switches the attach
	 * button from taking a photo to editing it.
	 */
	Uri imageUri;
	
	SecureMessage srcMsg;
	SecureMessage.ActionType actionType;
	
	String mailboxType;
	
	Button btnRetakePic = null;
    Button takeAPicture = null;
    Button usePic = null;
    
	/**
	 * Create and configure a new instance of NewMessageFragment.
	 * @param provider a possibly null provider for when the user is sending a message from the provider info screen
	 * @param providerInfo the info of the provider, used for its topic types
	 * @param srcMsg a possibly null source secure message for reply or forward
	 * @param actionType a possibly null ActionType Reply or Forward
	 * @param mailboxType the type of mailbox
	 * @return a configured instance of this class
	 */
	static NewMessageFragment newInstance(Provider provider, ProviderInfo providerInfo, 
			SecureMessage srcMsg, SecureMessage.ActionType actionType, String mailboxType) {
	    // Values travel in the arguments Bundle so they come back in onCreateView.
	    NewMessageFragment fragment = new NewMessageFragment();
	
	    Bundle args = new Bundle();
	    args.putParcelable(PROVIDER, provider);
	    args.putParcelable(PROVIDER_INFO, providerInfo);
	    args.putParcelable("srcMsg", srcMsg);
	    args.putParcelable("actionType", actionType);
	    args.putString("mailboxType", mailboxType);
	    fragment.setArguments(args);
	
	    return fragment;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Retained across configuration changes, so the chosen contact, topic and photo uri
		// survive a rotation.
		setRetainInstance(true);
	}
	    
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View v = inflater.inflate(R.layout.new_message_fragment, container, false);

		// Arguments are read here, in onCreateView, so they are loaded again whenever the view is
		// rebuilt.
		srcMsg = getArguments().getParcelable("srcMsg");
		actionType = getArguments().getParcelable("actionType");
		provider = getArguments().getParcelable(PROVIDER);
		providerInfo = getArguments().getParcelable(PROVIDER_INFO);
		mailboxType = getArguments().getString("mailboxType");
		
		txtSubject = (EditText)v.findViewById(R.id.subject);
		txtBody = (EditText)v.findViewById(R.id.message_content);
		
	    txtContact = (TextView)v.findViewById(R.id.contact_name);
	    txtTopic = (TextView)v.findViewById(R.id.topic_name);
	    
	    // Setup contact/recipient pulldown
	    contactArrayAdapter = new ContactArrayAdapter(getActivity(), R.layout.form_filter_spinner_padleft);
	    spinnerContacts = (Spinner)v.findViewById(R.id.contact_spinner);
	    spinnerContacts.setAdapter(contactArrayAdapter);
	    spinnerContacts.setOnItemSelectedListener(new ContactOnItemSelectedListener());
	    
	    // Setup topic/category pulldown
	    topicArrayAdapter = new TopicArrayAdapter(getActivity(), R.layout.form_filter_spinner_padleft);
	    spinnerTopics = (Spinner)v.findViewById(R.id.topictype_spinner);
	    spinnerTopics.setAdapter(topicArrayAdapter);
	    spinnerTopics.setOnItemSelectedListener(new TopicOnItemSelectedListener());

	    
	    // Three modes: sending from a provider screen, replying to or forwarding a source message,
	    // or composing a new message.
	    if (provider != null) {
	    	fetchContact(provider);
	    	txtContact.setText(chosenContact.getDisplayName());
	    	txtContact.setVisibility(View.VISIBLE);
	    	spinnerContacts.setVisibility(View.GONE);
	    	
	    	// Populate the topic pulldown
	    	populateTopicArrayAdpater(chosenContact);
	    } else if (srcMsg != null) {
	       	// Reply and forward keep the source message's topic, so the topic is shown as text and
	       	// the pulldown is hidden.
	       	txtTopic.setVisibility(View.VISIBLE);
	    	spinnerTopics.setVisibility(View.GONE);
	    	
		    // actionType must be non-null whenever srcMsg is, or this call throws a
		    // NullPointerException.
		    if (actionType.equals(SecureMessage.ActionType.Reply)) {
		    	chosenContact = srcMsg.getSender();
		    	if (chosenContact != null) {
			    	txtContact.setText(chosenContact.getDisplayName());
			    	txtContact.setVisibility(View.VISIBLE);
			    	spinnerContacts.setVisibility(View.GONE);
		    	}
		    	
		    } else {
		    	// A forward has no fixed recipient, so the user picks one from the pulldown that
		    	// fetchContacts fills.
		    	chosenContact = null;
		    	txtContact.setVisibility(View.GONE);
		    	spinnerContacts.setVisibility(View.VISIBLE);
		    	
		    	fetchContacts(provider);
			}

	    	// Build the reply or forward subject
	    	String oldSubject = srcMsg.getSubject();
			// A missing subject becomes empty so the format below never gets null.
			if (oldSubject == null) {
				oldSubject = "";
			}
			
			String newSubjectFormat;
		    if (actionType.equals(SecureMessage.ActionType.Reply)) {
		    	newSubjectFormat = getString(R.string.secureMessage_subject_reply);
		    } else {
		    	newSubjectFormat = getString(R.string.secureMessage_subject_forward);
			}
		    
		    // MessageFormat puts the old subject in as argument 0 of the reply or forward pattern
		    // taken from resources.
		    String newSubject = MessageFormat.format(newSubjectFormat, oldSubject);
			txtSubject.setText(newSubject);

			// A TopicType is built from the source message's title and key, so the send check on
			// chosenTopicType passes without a pulldown pick.
			chosenTopicType = new TopicType();
			chosenTopicType.setTitle(srcMsg.getTopicType());
			if (chosenTopicType.getTitle() == null) {
				chosenTopicType.setTitle((String) getResources().getText(R.string.msg_topic_type_empty));
			}
			// Only the title gets a fallback text; the key is copied as it is.
			chosenTopicType.setKey(srcMsg.getTopicTypeKey());
			txtTopic.setText(chosenTopicType.getTitle());
			
	    	txtTopic.setVisibility(View.VISIBLE);
	    	spinnerTopics.setVisibility(View.GONE);


			String body = getReplyOrFwdBody(srcMsg);
			// The quoted body is built with HTML markup and turned into styled text for editing.
			txtBody.setText(Html.fromHtml(body));
			
	    } else {
	    	// New message: the recipient comes from the pulldown, and the topic list holds only
	    	// the label until a contact is picked.
	    	txtContact.setVisibility(View.GONE);
	    	spinnerContacts.setVisibility(View.VISIBLE);
	    	
	    	populateTopicArrayAdpater(null);
	    	
	    	// Populate the recipient pulldown
	    	fetchContacts(provider);
	    }
	    
	    //Set up send and cancel button for new message view
		v.findViewById(R.id.new_msg_send_cancel_container).setVisibility(View.VISIBLE);
		Button imgSend = (Button)v.findViewById(R.id.btn_right);
		imgSend.setText(R.string.composeMessage_button_send);
		imgSend.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Sending email
				String subject = txtSubject.getEditableText().toString();
				// Turned into HTML with getHtmlBody before the recipient and topic checks.
				String body = txtBody.getEditableText().toString();
				String htmlBody = getHtmlBody(body);
					
				// Each missing field shows its own dialog, and nothing is sent until both checks
				// pass.
				if (chosenContact == null) {
					CustomAlertDialogFragment.showSimpleDialog(getActivity(), "noRecipientDialog", R.string.readMessage_validationError_noRecipient);
					LogUtil.d(LOG_TAG, "Error: Email message cannot be sent until the recipient is chosen");
				} else if (chosenTopicType == null) {
					CustomAlertDialogFragment.showSimpleDialog(getActivity(), "noTypeDialog", R.string.readMessage_validationError_noType);
					LogUtil.d(LOG_TAG, "Error: Email message cannot be sent until the topic is chosen");
				} else {
					// The recipient goes to the sender by the encrypted form of the contact id.
					String to = chosenContact.getId().getEncryptedId();
					String topicKey = (chosenTopicType == null)?"":chosenTopicType.getKey();
					sendEmail(to, subject, topicKey, htmlBody, imageUri, srcMsg, actionType);
				}
			}
			
		});
		//Set up cancel button
		Button imgCancel = (Button)v.findViewById(R.id.btn_left);
		imgCancel.setText(R.string.btn_mail_cancel_display);
		imgCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Cancel and return to parent
				OnCancelNewMsgListener listener = (OnCancelNewMsgListener) getActivity();
				// The host activity must implement OnCancelNewMsgListener, or this cast throws.
				listener.onCancelNewMessage();
			}
		});

	    // Set up photo attachment section
		txtPhoto = (TextView) v.findViewById(R.id.attachment_name);
		addPhotoImage = (ImageView) v.findViewById(R.id.attach_photo_image);
		btnPhotoInfo = (ImageView) v.findViewById(R.id.btn_attachment);
		btnPhotoAttach = (LinearLayout) v.findViewById(R.id.attach_photo);
		(btnPhotoInfo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	showAddPhotoDisclaimer();
            }
        });

		btnPhotoAttach.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// One button does both jobs: it takes a photo when none is attached and edits the
				// photo when one is.
				if (imageUri == null) {
					// Handle add photo by opening the Camera UI
					addPhoto();
				} else {
					// Handle edit photo by opening the edit photo UI
					editPhoto();	
				}
			}
		});
		
	    return v;
	}

	/**
	 * Handle the responses of the take photo and edit photo activities.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Results come here because addPhoto and editPhoto call the fragment's own
		// startActivityForResult.
		super.onActivityResult(requestCode, resultCode, data);
		LogUtil.d(LOG_TAG, "onActivityResult is called, requestCode=" + requestCode + ";resultCode=" + resultCode);
		/**
		 * A taken photo is attached; a successful edit removes the attached photo.
		 */
		if (requestCode == ADD_PHOTO_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
			// A successful take-photo result carries the photo uri in the intent's data.
			photoAdded(data.getData());
		} else if (requestCode == EDIT_PHOTO_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
			photoRemoved();
		}
	}
	    
	/**
	 * Runs the same checks and send as the send button, but reports a missing field with a Toast
	 * instead of a dialog.
	 */
	public void onEmailSendClick() {
		// Sending email
		String subject = txtSubject.getEditableText().toString();
		String body = txtBody.getEditableText().toString();
		String htmlBody = getHtmlBody(body);
			
		if (chosenContact == null) {
			Toast.makeText(getActivity(), R.string.readMessage_validationError_noRecipient, Toast.LENGTH_SHORT).show();
			LogUtil.d(LOG_TAG, "Error: Email message cannot be sent until the recipient is chosen");
		} else if (chosenTopicType == null) {
			Toast.makeText(getActivity(), R.string.readMessage_validationError_noType, Toast.LENGTH_SHORT).show();
			LogUtil.d(LOG_TAG, "Error: Email message cannot be sent until the topic is chosen");
		} else {
			String to = chosenContact.getId().getEncryptedId();
			sendEmail(to, subject, (chosenTopicType == null)?"":chosenTopicType.getKey(), htmlBody, imageUri, srcMsg, actionType);
		}
	}
	
	/**
	 * For example, "Hi\nBye" becomes "Hi<br/>Bye", so line breaks survive once the body is read as
	 * HTML.
	 */
	public String getHtmlBody(String body) {
		//replace '\n' to '<br/>' to keep the body format as input
		return body.replace("\n", "<br/>");
	}
	
	/**
	 * Builds the quoted body for a reply or forward from the sender, recipients, sent time,
	 * subject and original body, using a resource pattern.
	 */
	public String getReplyOrFwdBody(SecureMessage msg) {
		String from;
		// System notifications have no sender to show, so a fixed sender name from resources is
		// used.
		if (msg.isSystemNotification()) {
			from = getString(R.string.secureMessage_systemMessageSenderName);
		} else {
			from = msg.getSender().getDisplayName();
		}
		
		String subject = msg.getSubject();
		if (subject == null) {
			subject = "";
		}
		
		// The divider marker in the stored body is replaced with the same dashed line passed to
		// the pattern as argument 0.
		String srcBody = msg.getBody().replace("#msgHorizontalDivider", "-------------------------------");
		
		StringBuilder sb = new StringBuilder();
		// Display names are joined with ";" so that A, B, C gives "A;B;C"; an empty recipient
		// array throws at index 0.
		Recipient[] recipients = msg.getRecipients();
		sb = sb.append(recipients[0].getDisplayName());
		for (int i = 1; i < recipients.length; i++) {
			sb = sb.append(";");
			sb = sb.append(recipients[i].getDisplayName());
		}
		String to = sb.toString();
		
		// The timestamp is read as milliseconds since the epoch, and MessageFormat formats the
		// Date as argument 2.
		Date sent = new Date(msg.getTimestamp());
		
		String replyBodyFormat = getString(R.string.secureMessage_bodyFormat_reply);
		String replyBody = MessageFormat.format(replyBodyFormat, "-------------------------------", from, sent, to, subject, srcBody);
		
		return replyBody;
	}
	    
	public void showAddPhotoDisclaimer() {
		CustomAlertDialogFragment.showSimpleDialog(getActivity(), "error_unpaired", R.string.add_photo_disclaimer);
	}

	/**
	 * The user has requested that a photo is added. A new intent for the camera UI is
	 * started here.
	 */
	public void addPhoto() {
		// The photo uri comes back in onActivityResult under ADD_PHOTO_REQUEST_CODE.
		Intent nextIntent = new Intent(getActivity(), TakePhotoActivity.class);
		startActivityForResult(nextIntent, ADD_PHOTO_REQUEST_CODE);
	}


	/**
	 * The user has requested that the photo is edited. A new intent for the edit photo screen
	 * is started here.
	 */
	public void editPhoto() {
		Intent nextIntent = new Intent(getActivity(), EditPhotoActivity.class);
		// The edit screen gets the current uri; a RESULT_OK under EDIT_PHOTO_REQUEST_CODE detaches
		// the photo.
		nextIntent.putExtra("imageUri", imageUri);
		startActivityForResult(nextIntent, EDIT_PHOTO_REQUEST_CODE);
	}
	    
	public void fetchContact(Provider provider) {
	    // Set provider as the chosen contact
	    chosenContact = new Contact();
	    // Copies the provider's id and names into a Contact so the send path treats it like a
	    // contact picked from the pulldown.
	    chosenContact.setId(provider.getId());
	    chosenContact.setFirstName(provider.getFirstName());
	    chosenContact.setLastName(provider.getLastName());
	    // providerInfo must be non-null here; its topic types feed the topic pulldown.
	    chosenContact.setTopicTypes(providerInfo.getTopicTypes());
	}

	public void fetchContacts(Provider provider) {
	    // Uses the FragmentManager the fragment belongs to, the same one the activity uses in
	    // onCreate.
	    FragmentManager fm = getFragmentManager();
	    FragmentTransaction ft = fm.beginTransaction();
	    
	    // Any earlier lookup responder is removed in the same transaction, so only one tagged
	    // instance exists after the commit.
	    NewMessageInfoResponderFragment responder = (NewMessageInfoResponderFragment)fm.findFragmentByTag("NewMessageInfoResponder");
	    if (responder != null) {
	        ft.remove(responder);
	    }
	    
	    // The result is handled by the activity's onContactInfoUpdated, which fills the recipient
	    // pulldown.
	    NewMessageInfoResponderFragment newResponder = new NewMessageInfoResponderFragment(); 
	    ft.add(newResponder, "NewMessageInfoResponder");
	    ft.commit();
	}

	public void sendEmail(String to, String subject, String topicKey, String body, Uri imageUri, SecureMessage srcMsg,
			SecureMessage.ActionType type) {
	    // Same pattern as fetchContacts: replace any earlier send responder and add a new one in
	    // one transaction.
	    FragmentManager fm = getFragmentManager();
	    FragmentTransaction ft = fm.beginTransaction();
	    
	    SendMessageInfoResponderFragment responder = (SendMessageInfoResponderFragment)fm.findFragmentByTag("SendMessageInfoResponder");
	    if (responder != null) {
	        ft.remove(responder);
	    }

	    // The mailbox type is taken from the fragment's field, not from a parameter.
	    responder = SendMessageInfoResponderFragment.newInstance(to, subject, topicKey, body, imageUri, srcMsg, type, mailboxType);
	    ft.add(responder, "SendMessageInfoResponder");
	    ft.commit();
	}

	/**
	 * Rebuilds the topic pulldown as a label row at position 0 followed by the contact's topics; a
	 * null contact or null topic array leaves only the label.
	 */
	public void populateTopicArrayAdpater(Contact chosenContact) {
		// Update topic pulldown; a topic of the former recipient is no longer chosen
		topicArrayAdapter.clear();
		chosenTopicType = null;
		// The label row is disabled in the adapter and ignored by the topic listener, so it can
		// never become the chosen topic.
		TopicType header = new TopicType();
		header.setTitle(getString(R.string.msg_topic_type_label));
		topicArrayAdapter.add(header);
		if (chosenContact != null) {
			TopicType[] topics = chosenContact.getTopicTypes();
			if (topics != null) {
				for (TopicType topicType : topics) {
					topicArrayAdapter.add(topicType);
				}
			}				
		}
		
    	// Makes the pulldown the visible topic control; the reply and forward path turns the text
    	// view back on after this.
    	txtTopic.setVisibility(View.GONE);
    	spinnerTopics.setVisibility(View.VISIBLE);
	}
			
	/**
	 * Stores the uri first, so the next tap on the attach button opens the edit screen.
	 */
	private void photoAdded(Uri photoUri) {
		LogUtil.i(LOG_TAG, "photo uri" + photoUri.toString());
		imageUri = photoUri;
		addPhotoImage.setImageResource(R.drawable.ic_action_android_attachments_dark);
		(btnPhotoInfo).setVisibility(View.GONE);
		// The attachment label shows the name Utils.getNameFromUri gives for the uri, through the
		// activity's ContentResolver.
		txtPhoto.setText(Utils.getNameFromUri(photoUri, getActivity().getContentResolver()));
	}

	/**
	 * Restores the camera icon, label and info button, and clears the uri so the next tap takes a
	 * new photo.
	 */
	private void photoRemoved(){
		txtPhoto.setText(R.string.composeMessage_attachPhoto);
		addPhotoImage.setImageResource(R.drawable.ic_icon_camera_dark);
		(btnPhotoInfo).setVisibility(View.VISIBLE);
		imageUri = null;
	}

	/**
	 * Fills the recipient pulldown with a label row followed by the usable contacts; the raw array
	 * is also kept for the touch listener's empty check.
	 */
	public void populateContactArrayAdpater(Contact[] contacts) {
		this.contacts = contacts;
		// A non-empty array is filtered; a null or empty one gets only the label row, without
		// clearing the adapter first.
		if (contacts != null && contacts.length > 0){
			// Update contact/recipient pulldown
			contactArrayAdapter.clear();
			
			// Null entries are skipped, and only contacts whose user type is "PROVIDER" (any case)
			// and who accept secure messages are kept.
			ArrayList<Contact> availableContacts = new ArrayList<Contact>();
			for (Contact contact : contacts) {
				if (contact != null ) {
					if (contact.getUserType().equalsIgnoreCase("PROVIDER") && contact.isAcceptsSecureMessages()) {
						availableContacts.add(contact);
					}
				}
			}
			
			// The label sits at position 0, which the adapter disables and the selection listener
			// does not take as a recipient.
			Contact label = new Contact();
			label.setDisplayName(getString(R.string.msg_recipient_label));
			contactArrayAdapter.add(label);
			
			if (!availableContacts.isEmpty()) {
				for (Contact contact : availableContacts) {
					contactArrayAdapter.add(contact);
				}
			}			
		} else {
			// Empty contact/recipient pulldown
			Contact label = new Contact();
			// Label row for the empty case.
			label.setDisplayName(getString(R.string.msg_recipient_label));
			contactArrayAdapter.add(label);	
		}
		// With no contacts, the spinner is made unclickable and a touch listener takes over, to
		// show the no-contacts dialog.
		if(contacts == null || contacts.length == 0) {
			spinnerContacts.setClickable(false);
			spinnerContacts.setOnTouchListener(new ContactOnTouchListener());
		}
	}
			
	/**
	 * Adapter for the recipient pulldown, in which position 0 is always the label row.
	 */
	public class ContactArrayAdapter extends ArrayAdapter<Contact> {
		int viewLayout;
	    public ContactArrayAdapter(Context context, int viewLayout) {
	        super(context, viewLayout);
	        this.viewLayout = viewLayout;
	    }
	    
	    /**
	     * Disables the label row so it cannot be picked from the dropdown.
	     */
	    @Override
	    public boolean isEnabled(int position) {
	        if (position == 0) {
	            return false;
	        }
	        else {
	            return true;
	        }
	    }

	    @Override
	    public boolean areAllItemsEnabled() {
	        return false;
	    }



		/**
		 * The dropdown shows a blank row for the label and the display name for each contact; rows
		 * are inflated fresh and convertView is not reused.
		 */
		@Override
		public View getDropDownView(int position, View convertView, ViewGroup parent) {
			LayoutInflater vi = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View view;
			
			if (position == 0) {
		        // Return an empty view for the hint row
				view = vi.inflate(R.layout.empty_spinner_dropdown_row, parent, false);
		    } else {
		        view = vi.inflate(R.layout.form_filter_dropdown, parent, false);
		        TextView spinnerLine = (TextView) view.findViewById(android.R.id.text1);
		        spinnerLine.setText(contactArrayAdapter.getItem(position).getDisplayName());
		    }
			return view;
		}
	    	    
        /**
         * The closed spinner shows the display name of the selected item, the label included, and
         * reuses convertView when one is passed.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            
            LayoutInflater vi = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            if (view == null) {
            	view = vi.inflate(viewLayout, null);
            }
            
            TextView lbl = (TextView) view.findViewById(android.R.id.text1);
            lbl.setText(getItem(position).getDisplayName());
            
            return view;
        }
	}
	    
	/**
	 * Adapter for the topic pulldown, shown by title; like the contact adapter, it treats position
	 * 0 as the label row.
	 */
	public class TopicArrayAdapter extends ArrayAdapter<TopicType> {
		int viewResource;
		int numSelectableContacts = 0;
	    public TopicArrayAdapter(Context context, int resource) {
	        super(context, R.layout.form_filter_spinner_padleft);
	        viewResource = resource;
	    }
	    
	    public void setNumSelectableContacts(int numSelectableContacts) {
	    	this.numSelectableContacts = numSelectableContacts;
	    }
	    
	    /**
	     * Only the label row at position 0 is disabled.
	     */
	    @Override
	    public boolean isEnabled(int position) {
            return position >= 1;
	    }

	    @Override
	    public boolean areAllItemsEnabled() {
	        return false;
	    }

		/**
		 * A blank dropdown row for the label and the topic title for every other row.
		 */
		@Override
		public View getDropDownView(int position, View convertView, ViewGroup parent) {
			LayoutInflater vi = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View view;
			
			if (position == 0) {
		        // Return an empty view for the hint row
				view = vi.inflate(R.layout.empty_spinner_dropdown_row, parent, false);
		    } else {
		        view = vi.inflate(R.layout.form_filter_dropdown, parent, false);
		        TextView spinnerLine = (TextView) view.findViewById(android.R.id.text1);
		        spinnerLine.setText(topicArrayAdapter.getItem(position).getTitle());
		    }
			return view;
		}
	    	    
        /**
         * The closed spinner inflates the layout passed to the constructor when there is no view
         * to reuse.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            
            LayoutInflater vi = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            if (view == null) {
            	view = vi.inflate(viewResource, null);
            }
            
            TextView lbl = (TextView) view.findViewById(android.R.id.text1);
            lbl.setText(getItem(position).getTitle());
            
            return view;
        }
	}
	    
	/**
	 * Turns a recipient pick into chosenContact and reloads the topics for that contact.
	 */
	public class ContactOnItemSelectedListener implements AdapterView.OnItemSelectedListener {
	
		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int pos,
				long id) {
			// With a fixed provider recipient, pulldown events are ignored so chosenContact stays
			// the provider.
			if (provider == null) {
				Contact contact = contactArrayAdapter.getItem(pos);
				// Only an entry with a non-null id is taken as the recipient.
				if (contact.getId() != null) {
					chosenContact = contact;
		    		// For a new message, picking a contact refreshes the topics and clears
		    		// chosenTopicType; a forward skips this.
		    		if (actionType == null || !actionType.equals(SecureMessage.ActionType.Forward)) { // Forward keeps the topic of the source message
		    			populateTopicArrayAdpater(chosenContact);
		    		}
				}
			}
		}
	
		@Override
		public void onNothingSelected(AdapterView<?> arg0) {
			// If you select nothing exit gracefully
		}
	
	}
	/**
	 * Installed only when no contacts were loaded, and explains why the recipient pulldown does
	 * not open.
	 */
	public class ContactOnTouchListener implements View.OnTouchListener {

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// Shows the dialog on the first touch event while the array stays null or empty.
			if (event.getAction() == MotionEvent.ACTION_DOWN && (contacts == null || contacts.length == 0)) {
				CustomAlertDialogFragment.showSimpleDialog(getActivity(), "noContactsDialog", R.string.composeMessage_no_contacts);
				return false;
			}else{
				spinnerContacts.performClick();
			}
			return true;
		}
		
	}
	/**
	 * Sets chosenTopicType from the pulldown.
	 */
	public class TopicOnItemSelectedListener implements AdapterView.OnItemSelectedListener {
	
		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int pos,
				long id) {
			// Position 0 is the label row and never replaces the current topic.
			if (pos > 0) {
	    		chosenTopicType = topicArrayAdapter.getItem(pos);
			}
		}
	
		@Override
		public void onNothingSelected(AdapterView<?> arg0) {
			// If you select nothing exit gracefully
		}
	
	}

    }
}
