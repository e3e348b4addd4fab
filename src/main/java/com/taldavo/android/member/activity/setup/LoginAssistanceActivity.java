/*
 * Shows the login help layout, whose forgot-password button opens ForgotPasswordActivity.
 */
package com.taldavo.android.member.activity.setup;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.taldavo.android.member.R;
import com.taldavo.android.member.activity.BaseApplicationFragmentActivity;

/**
 * Help for a member who cannot log in: the way to reset the password.
 */
public class LoginAssistanceActivity extends BaseApplicationFragmentActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login_assistance);
        findViewById(R.id.login_assistance_forgot_password).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Started without finishing this screen, so Back from the reset screen returns
                // here.
                startActivity(new Intent(LoginAssistanceActivity.this, ForgotPasswordActivity.class));
            }
        });
    }
}
