package com.taldavo.android.member.activity;

import android.os.Bundle;

import com.taldavo.android.member.R;

/**
 * The member's login.
 */
public class LoginActivity extends BaseApplicationFragmentActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login);
    }
}
