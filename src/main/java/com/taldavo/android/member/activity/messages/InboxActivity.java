/*
 * Shows the member's secure messages in a list, loading them through a responder fragment that is
 * added on each resume once the layout is set. The responder sends a GET with the stored account
 * key and device token, parses the JSON answer with Gson and calls back into the activity. The
 * activity lists sender and subject per row and opens a message on tap. Without a device token or
 * account key, the screen asks for login and sets no layout.
 */
package com.taldavo.android.member.activity.messages;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.taldavo.android.member.R;
import com.taldavo.android.member.activity.menudrawer.AbsMenuDrawerActivity;
import com.taldavo.android.member.entities.MemberAppData;
import com.taldavo.android.member.entities.secureMessages.SecureMessage;
import com.taldavo.android.member.fragment.RestClientResponderFragment;
import com.taldavo.android.member.restws.RestClientService;
import com.taldavo.android.member.util.Utils;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

/**
 * The member's inbox: the secure messages to the member; a tap opens one.
 */
public class InboxActivity extends AbsMenuDrawerActivity {

    private static final String INBOX_RESPONDER_TAG = "InboxResponderFragment";

    private ListView listView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MemberAppData memberAppData = MemberAppData.getInstance();
        // Both credentials are needed, because sendRequest sends them with the inbox request.
        if (memberAppData.getDeviceToken() == null || memberAppData.getAccountKey() == null) {
            requestLogin(false);
            return;
        }
        isReauthenticationRequired = true;
        setContentView(R.layout.inbox);
        setTitle(R.string.menu_messages);
        enableMenuDrawer();
        listView = (ListView) findViewById(R.id.inbox_list);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // listView stays null when onCreate returned early for login, so then no responder is
        // added.
        if (listView != null) {
            // A new responder is added under the same tag on every resume, not only the first.
            getSupportFragmentManager().beginTransaction().add(new InboxResponderFragment(), INBOX_RESPONDER_TAG).commit();
        }
    }

    void showMessages(final SecureMessage[] messages) {
        List<String> rows = new ArrayList<String>();
        // Each row is the sender's display name and the subject, on two lines, in array order.
        for (SecureMessage message : messages) {
            rows.add(message.getSender().getDisplayName() + "\n" + message.getSubject());
        }
        listView.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, rows));
        // The empty notice shows only for a zero-length array.
        findViewById(R.id.inbox_empty).setVisibility(messages.length == 0 ? View.VISIBLE : View.GONE);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Row positions equal array indexes because the rows were built in array order.
                startActivity(ReadMessageActivity.makeIntent(InboxActivity.this, messages[position].getId()));
            }
        });
    }

    /**
     * Gets the messages of the member's inbox.
     */
    public static class InboxResponderFragment extends RestClientResponderFragment {

        private static final String INBOX_PATH = "/restws/mem/entities/secureMessages/inbox";

        /** The JSON answer: the messages. */
        private static class Inbox {
            /**
             * Gson fills this field by name from the answer's "messages" key.
             */
            SecureMessage[] messages;
        }

        @Override
        public void handleRestClientResult(int httpStatus, String data) {
            // Only status 200 with a body counts as success. Anything else, such as 404 or a 200
            // with no data, goes to the shared error handling.
            if (httpStatus == 200 && data != null) {
                ((InboxActivity) getActivity()).showMessages(new Gson().fromJson(data, Inbox.class).messages);
            } else {
                handleRestClientError(httpStatus, data);
            }
        }

        @Override
        public void sendRequest() {
            MemberAppData memberAppData = MemberAppData.getInstance();
            requestData(Utils.getOnlineCareBaseUrl(getActivity()), INBOX_PATH, RestClientService.GET, memberAppData.getAccountKey(),
                    memberAppData.getDeviceToken(), null);
        }
    }
}
