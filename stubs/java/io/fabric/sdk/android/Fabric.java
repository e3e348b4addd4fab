/* Stand-in for the crash-reporting framework's entry point: it only holds the kits it is given. */
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {
    private static Kit[] kits = new Kit[0];

    public static void with(Context context, Kit... givenKits) {
        kits = givenKits.clone();
    }

    public static class Kit {
    }
}
