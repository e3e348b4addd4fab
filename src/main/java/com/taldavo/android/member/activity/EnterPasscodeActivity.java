package com.taldavo.android.member.activity;

import android.os.Bundle;

import com.taldavo.android.member.R;

/**
 * Where a paired device (one with a stored device id) re-authenticates its member with a passcode.
 */
public class EnterPasscodeActivity extends BaseApplicationFragmentActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.enter_passcode);
    }
}
