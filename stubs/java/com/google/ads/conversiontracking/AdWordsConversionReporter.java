/* Stand-in for the ad network's conversion reporter: it only logs the conversion it is given. */
package com.google.ads.conversiontracking;

import android.content.Context;
import android.util.Log;

public class AdWordsConversionReporter {
    public static void reportWithConversionId(Context context, String conversionId, String label, String value,
                                              boolean repeatable) {
        Log.d("AdWordsConversionReporter", "conversion " + conversionId + "/" + label + " value " + value);
    }
}
