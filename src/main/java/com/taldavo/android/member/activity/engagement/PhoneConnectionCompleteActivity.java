/*
 * Reads an IVREngagementInfo from the "ivrEngagementInfo" extra and formats its phone digits for
 * the default locale. The message shows the provider's name with that number. Done goes to
 * ShowPracticeProvidersActivity and finishes this screen.
 */
package com.taldavo.android.member.activity.engagement;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.taldavo.android.member.R;
import com.taldavo.android.member.activity.BaseApplicationFragmentActivity;
import com.taldavo.android.member.activity.providers.ShowPracticeProvidersActivity;
import com.taldavo.android.member.entities.IVREngagement.IVREngagementInfo;
import com.taldavo.android.member.util.PhoneNumberFormatter;

import java.util.Locale;

/**
 * Tells the member that the provider will call them back at the number they gave.
 */
public class PhoneConnectionCompleteActivity extends BaseApplicationFragmentActivity {

    private static final String IVR_ENGAGEMENT_INFO = "ivrEngagementInfo";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.phone_connection_complete);
        IVREngagementInfo info = getIntent().getParcelableExtra(IVR_ENGAGEMENT_INFO);
        // The formatter is picked by the device's default locale, so the same digits may display
        // differently across locales.
        String phone = PhoneNumberFormatter.getInstanceForLocale(Locale.getDefault()).displayStringForDigits(info.getPhoneNumber());
        ((TextView) findViewById(R.id.phone_connection_complete_text)).setText(
                getString(R.string.phone_connection_complete_message, info.getProvider().fullName(), phone));
        findViewById(R.id.phone_connection_complete_done).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(PhoneConnectionCompleteActivity.this, ShowPracticeProvidersActivity.class);
                // CLEAR_TOP finishes every activity above an existing
                // ShowPracticeProvidersActivity instead of stacking a new one over them.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();
            }
        });
    }
}
