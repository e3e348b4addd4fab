package com.taldavo.android.member.activity.providers;

import com.taldavo.android.member.entities.provider.info.ProviderInfo;
import com.taldavo.android.member.entities.providers.Provider;

/**
 * The host of a provider's details, told when the member wants to talk to the provider now or write to them.
 */
public interface OnProviderInfoButtonClickedListener {
    void onTalkNowClicked();

    void onMessageClicked(Provider provider, ProviderInfo providerInfo);
}
