/*
 * Shows one inbox message, loaded from the server by its encrypted id. onCreate adds a fragment
 * with no view whose GET result goes to handleRestClientResult; on success that calls showMessage,
 * which keeps the message in the message field and fills the views. The download button adds a
 * second fragment for the first attachment, whose bytes come back through
 * onAttachmentDetailUpdated as an image. Reply and forward open NewMessageActivity for a result,
 * and a MESSAGE_SENT result closes this screen.
 */
package com.taldavo.android.member.activity.messages;

import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.taldavo.android.member.R;
import com.taldavo.android.member.activity.BaseApplicationFragmentActivity;
import com.taldavo.android.member.entities.Identity;
import com.taldavo.android.member.entities.MemberAppData;
import com.taldavo.android.member.entities.secureMessages.SecureMessage;
import com.taldavo.android.member.fragment.AttachmentResponderFragment;
import com.taldavo.android.member.fragment.RestClientResponderFragment;
import com.taldavo.android.member.restws.RestClientService;
import com.taldavo.android.member.util.Utils;
import com.google.gson.Gson;

/**
 * A secure message to the member: sender, subject and body, its attachment to download, and reply and forward.
 */
public class ReadMessageActivity extends BaseApplicationFragmentActivity implements
        AttachmentResponderFragment.OnMessageAttachmentUpdatedListener {

    /**
     * The same key names two different extras: the whole Identity in the launching intent, and
     * only its encrypted id string in the fragment's arguments.
     */
    private static final String MESSAGE_ID = "messageId";
    /**
     * The fragment is added with this tag and no container, so it has no view.
     */
    private static final String MESSAGE_RESPONDER_TAG = "MessageResponderFragment";
    /**
     * Sent to NewMessageActivity as the mailbox the source message came from.
     */
    private static final String MAILBOX_TYPE = "inbox";
    /**
     * onActivityResult closes this screen only for a result that carries this request code.
     */
    private static final int ANSWER_REQUEST = 1;
    /** The result code of NewMessageActivity for a message sent. */
    static final int MESSAGE_SENT = 12;

    /**
     * Null until showMessage runs. The download, reply and forward listeners read it at click
     * time, not when they are created.
     */
    private SecureMessage message;

    /**
     * onCreate reads the Identity back with getParcelableExtra and uses only its encrypted id.
     */
    public static Intent makeIntent(Context context, Identity messageId) {
        return new Intent(context, ReadMessageActivity.class).putExtra(MESSAGE_ID, messageId);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.read_message);
        Identity messageId = getIntent().getParcelableExtra(MESSAGE_ID);
        // Nothing here fetches the message; the fragment's GET result arrives in
        // handleRestClientResult, which then calls showMessage.
        getSupportFragmentManager().beginTransaction()
                .add(MessageResponderFragment.newInstance(messageId.getEncryptedId()), MESSAGE_RESPONDER_TAG).commit();
        findViewById(R.id.read_message_download).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the attachment at index 0 is fetched, and the 0 passed with it comes back
                // as attachmentPos.
                getSupportFragmentManager().beginTransaction().add(AttachmentResponderFragment.newInstance(
                        message.getAttachments()[0], 0), AttachmentResponderFragment.ATTACHMENT_RESPONDER_TAG).commit();
            }
        });
        // Reply and forward share one listener factory and differ only in the action type they
        // pass.
        findViewById(R.id.read_message_reply).setOnClickListener(answer(SecureMessage.ActionType.Reply));
        findViewById(R.id.read_message_forward).setOnClickListener(answer(SecureMessage.ActionType.Forward));
    }

    /**
     * The cast picks the Parcelable overload of putExtra. An enum is also Serializable, so without
     * the cast the call would match two overloads and not compile.
     */
    private View.OnClickListener answer(final SecureMessage.ActionType actionType) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ReadMessageActivity.this, NewMessageActivity.class);
                intent.putExtra("srcMsg", message);
                intent.putExtra("actionType", (android.os.Parcelable) actionType);
                intent.putExtra("mailboxType", MAILBOX_TYPE);
                startActivityForResult(intent, ANSWER_REQUEST);
            }
        };
    }

    /**
     * The download button shows only for a non-empty array. A null array or one of length 0 hides
     * it, and a length of 1 or more shows it.
     */
    void showMessage(SecureMessage message) {
        this.message = message;
        ((TextView) findViewById(R.id.read_message_sender)).setText(message.getSender().getDisplayName());
        ((TextView) findViewById(R.id.read_message_subject)).setText(message.getSubject());
        ((TextView) findViewById(R.id.read_message_body)).setText(message.getBody());
        boolean attached = message.getAttachments() != null && message.getAttachments().length > 0;
        findViewById(R.id.read_message_download).setVisibility(attached ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onAttachmentDetailUpdated(byte[] data, int attachmentPos) {
        // attachmentPos is not used. The whole byte array is decoded, and the view becomes visible
        // only after the bitmap is set.
        ImageView attachment = (ImageView) findViewById(R.id.read_message_attachment);
        attachment.setImageBitmap(BitmapFactory.decodeByteArray(data, 0, data.length));
        attachment.setVisibility(View.VISIBLE);
    }

    /**
     * A sent reply or forward answers this message, which then closes.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled answer, or any result code other than MESSAGE_SENT, leaves the message open.
        if (requestCode == ANSWER_REQUEST && resultCode == MESSAGE_SENT) {
            finish();
        }
    }

    /**
     * Gets one message of the member's inbox.
     */
    public static class MessageResponderFragment extends RestClientResponderFragment {

        /**
         * sendRequest appends the encrypted id after the final slash.
         */
        private static final String MESSAGES_PATH = "/restws/mem/entities/secureMessages/";

        /**
         * The id is kept in the fragment's arguments Bundle, which the fragment manager restores
         * along with the fragment.
         */
        static MessageResponderFragment newInstance(String encryptedMessageId) {
            MessageResponderFragment fragment = new MessageResponderFragment();
            Bundle args = new Bundle();
            args.putString(MESSAGE_ID, encryptedMessageId);
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public void handleRestClientResult(int httpStatus, String data) {
            // A 200 with a null body counts as an error, like every other status. The JSON is
            // parsed into a SecureMessage only on a 200 with a body.
            if (httpStatus == 200 && data != null) {
                ((ReadMessageActivity) getActivity()).showMessage(new Gson().fromJson(data, SecureMessage.class));
            } else {
                handleRestClientError(httpStatus, data);
            }
        }

        @Override
        public void sendRequest() {
            MemberAppData memberAppData = MemberAppData.getInstance();
            // A GET with no body, sent with the stored account key and device token.
            requestData(Utils.getOnlineCareBaseUrl(getActivity()), MESSAGES_PATH + getArguments().getString(MESSAGE_ID), RestClientService.GET,
                    memberAppData.getAccountKey(), memberAppData.getDeviceToken(), null);
        }
    }
}
