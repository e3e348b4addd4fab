package com.taldavo.android.member.activity.setup;

import android.os.Bundle;

import com.taldavo.android.member.R;
import com.taldavo.android.member.activity.BaseApplicationFragmentActivity;

/**
 * Tells the member that this app may not be used to reach the service (a 503 with AUTH_IOS_DISABLED).
 */
public class AccessNotEnabledActivity extends BaseApplicationFragmentActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.access_not_enabled);
    }
}
