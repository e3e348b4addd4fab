package com.taldavo.android.member.activity.setup;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.taldavo.android.member.R;
import com.taldavo.android.member.activity.BaseApplicationFragmentActivity;
import com.taldavo.android.member.activity.LoginActivity;

/**
 * The first screen of a member who has never logged in on this device: what the app does, and the way to the login.
 */
public class TutorialActivity extends BaseApplicationFragmentActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tutorial);
        findViewById(R.id.tutorial_login).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(TutorialActivity.this, LoginActivity.class));
            }
        });
    }
}
