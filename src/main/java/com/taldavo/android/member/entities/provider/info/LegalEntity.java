package com.taldavo.android.member.entities.provider.info;

/**
 * The legal entity behind a provider's practice.
 */
public class LegalEntity {
}
