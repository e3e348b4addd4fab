package com.taldavo.android.member.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.taldavo.android.member.R;
import com.taldavo.android.member.util.LogUtil;

/**
 * The start point for the app.  This is required when the CareTalks URL feature is used and we want to record the new URL.
 */
public class StartActivity extends Activity {

    /**
     * The Constant LOG_TAG for the StartActivity class.
     */
    private static final String LOG_TAG = StartActivity.class.getName();


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        LogUtil.d(LOG_TAG, "onCreate called");

        Intent intent = getIntent();
        Intent newIntent = new Intent(this, SplashActivity.class);

        newIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

        // check for a referrer attribute specifying the base url for the corporate care talks web services
        if (intent.getData() != null) {

            if (this.getResources().getBoolean(R.bool.internal_build)) {

                String referrer = intent.getData().getQueryParameter("referrer");

                if (referrer != null) {
                    // trim a trailing slash if present
                    if (referrer.endsWith("/")) {
                        referrer = referrer.substring(0, referrer.length() - 1);
                    }
                    LogUtil.d(LOG_TAG, "SETTING CARETALKS URL TO " + referrer);

                    // set the shared preferences
                    SharedPreferences preferences = getSharedPreferences("MyPrefsFile", MODE_PRIVATE);
                    preferences.edit().putString("online_care_base_url", referrer).commit();
                }
            }

            // saving data for Splash Activity
            newIntent.setData(intent.getData());
        }

        // saving extras for Splash Activity
        if (intent.getExtras() != null) {
            newIntent.putExtras(intent.getExtras());
        }

        startActivity(newIntent);
        finish();
    }
}
