/*
 * Shows a message naming the provider of the ended visit. Continue starts WrapUpActivity with the
 * same engagement info and wrap-up, then finishes this screen, so going back does not return here.
 * Both values travel as parcelable extras under the two keys that makeIntent writes and onCreate
 * reads.
 */
package com.taldavo.android.member.activity.engagement;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.taldavo.android.member.R;
import com.taldavo.android.member.activity.BaseApplicationFragmentActivity;
import com.taldavo.android.member.entities.engagement.WrapUp;
import com.taldavo.android.member.entities.vidyoEngagement.EngagementInfo;

/**
 * Tells the member that the provider ended the visit, then goes on to its wrap-up.
 */
public class EndConversationActivity extends BaseApplicationFragmentActivity {

    private static final String ENGAGEMENT_INFO = "engagementInfo";
    private static final String WRAP_UP = "wrapUp";

    /**
     * These keys must match the reads in onCreate; a wrap-up passed as null simply arrives as
     * null.
     */
    public static Intent makeIntent(Context context, EngagementInfo engagementInfo, WrapUp wrapUp) {
        Intent intent = new Intent(context, EndConversationActivity.class);
        intent.putExtra(ENGAGEMENT_INFO, engagementInfo);
        intent.putExtra(WRAP_UP, wrapUp);
        return intent;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.end_conversation);
        // The engagement info must carry a provider, because that provider's full name fills the
        // message.
        final EngagementInfo engagementInfo = getIntent().getParcelableExtra(ENGAGEMENT_INFO);
        final WrapUp wrapUp = getIntent().getParcelableExtra(WRAP_UP);
        ((TextView) findViewById(R.id.end_conversation_text)).setText(
                getString(R.string.end_conversation_message, engagementInfo.getProvider().fullName()));
        findViewById(R.id.end_conversation_continue).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(WrapUpActivity.makeIntent(EndConversationActivity.this, engagementInfo, wrapUp));
                // Finishing removes this screen from the back stack once the wrap-up has started.
                finish();
            }
        });
    }
}
