package com.taldavo.android.member.util;

import android.app.AlertDialog;
import android.content.Context;

/**
 * An alert dialog builder with the app's dialog theme.
 */
public class CustomAlertDialogBuilder extends AlertDialog.Builder {

    private CustomAlertDialogBuilder(Context context) {
        super(context);
    }

    public static CustomAlertDialogBuilder createBuilder(Context context) {
        return new CustomAlertDialogBuilder(context);
    }
}
