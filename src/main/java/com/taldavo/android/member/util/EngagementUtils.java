package com.taldavo.android.member.util;

import com.taldavo.android.member.entities.Branding;
import com.taldavo.android.member.entities.MemberAppData;

/**
 * Rules about visits that come from the installation's branding.
 */
public class EngagementUtils {

    private EngagementUtils() {
    }

    /**
     * Whether a video visit needs Wi-Fi; the default branding when none was loaded.
     */
    public static boolean isForceWifiVidyoConnectivity() {
        Branding branding = MemberAppData.getInstance().getBranding();
        return (branding == null ? new Branding() : branding).isForceWifiVidyoConnectivity();
    }
}
