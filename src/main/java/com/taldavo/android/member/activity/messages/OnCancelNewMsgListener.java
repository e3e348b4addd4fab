package com.taldavo.android.member.activity.messages;

/**
 * The host of the new-message form, told when the member cancels it.
 */
public interface OnCancelNewMsgListener {
    void onCancelNewMessage();
}
