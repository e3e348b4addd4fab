/*
 * Carries a language's key and its display name, filled from JSON, with no logic of its own.
 */
package com.taldavo.android.member.entities.provider.info;

/**
 * A spoken language, keyed as "enum.lang.&lt;code&gt;".
 */
public class Language {
    private String key;
    private String displayName;

    public String getKey() {
        return key;
    }

    public String getDisplayName() {
        return displayName;
    }
}
