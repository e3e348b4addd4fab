package com.taldavo.android.member.activity.setup;

import com.taldavo.android.member.activity.BaseApplicationFragmentActivity;

/**
 * The help screen for a member who forgot the e-mail address of the account; the analytics name it.
 */
public class ForgotEmailActivity extends BaseApplicationFragmentActivity {
}
