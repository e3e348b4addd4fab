/*
 * Tells the member that the provider declined and offers a way back to the provider list. A null
 * engagement info, or one without a provider, gets a generic message instead of one naming the
 * provider.
 */
package com.taldavo.android.member.activity.engagement;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.taldavo.android.member.R;
import com.taldavo.android.member.activity.BaseApplicationFragmentActivity;
import com.taldavo.android.member.activity.providers.ShowPracticeProvidersActivity;
import com.taldavo.android.member.entities.providers.Provider;
import com.taldavo.android.member.entities.vidyoEngagement.EngagementInfo;

/**
 * Tells the member that the provider could not take the visit, and leads back to the providers to pick another.
 */
public class ProviderDeclinedActivity extends BaseApplicationFragmentActivity {

    private static final String ENGAGEMENT_INFO = "engagementInfo";

    public static Intent makeIntent(Context context, EngagementInfo engagementInfo) {
        Intent intent = new Intent(context, ProviderDeclinedActivity.class);
        intent.putExtra(ENGAGEMENT_INFO, engagementInfo);
        return intent;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.provider_declined);
        EngagementInfo engagementInfo = getIntent().getParcelableExtra(ENGAGEMENT_INFO);
        // Either a missing extra or a missing provider leads to the generic message.
        Provider provider = engagementInfo == null ? null : engagementInfo.getProvider();
        ((TextView) findViewById(R.id.provider_declined_text)).setText(provider == null
                ? getString(R.string.provider_declined_message_unknown)
                : getString(R.string.provider_declined_message, provider.fullName()));
        findViewById(R.id.provider_declined_choose_another).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ProviderDeclinedActivity.this, ShowPracticeProvidersActivity.class);
                // CLEAR_TOP removes every activity above an existing provider list, so the
                // declined flow leaves the back stack.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();
            }
        });
    }
}
