package com.taldavo.android.member.activity.setup;

import com.taldavo.android.member.activity.BaseApplicationFragmentActivity;

/**
 * The first sign-up screen; the analytics name it.
 */
public class TellUsAboutYourselfActivity extends BaseApplicationFragmentActivity {
}
