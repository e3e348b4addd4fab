package com.taldavo.android.member.activity.setup;

import android.os.Bundle;

import com.taldavo.android.member.R;
import com.taldavo.android.member.activity.BaseApplicationFragmentActivity;

/**
 * Tells the member that the service is down for scheduled maintenance (a 503).
 */
public class ScheduledMaintenanceActivity extends BaseApplicationFragmentActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.scheduled_maintenance);
    }
}
