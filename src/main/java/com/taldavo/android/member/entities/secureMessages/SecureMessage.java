package com.taldavo.android.member.entities.secureMessages;

/**
 * A secure message between a member and a provider.
 */
public class SecureMessage {
}
