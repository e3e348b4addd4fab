package com.taldavo.android.member.util;

import android.app.Dialog;
import android.support.v4.app.DialogFragment;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;

/**
 * Base of the app's own dialogs: puts their content view in the dialog, sized to the screen.
 */
public abstract class AbsAlertDialogFragment extends DialogFragment {

    /**
     * The share of the screen's width that a dialog takes.
     */
    private static final float WIDTH_SHARE = 0.9f;

    protected void sizeDialogView(Dialog dialog, View content, CustomAlertDialogBuilderParams params) {
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        dialog.setCancelable(params.isCancelable());
        dialog.setContentView(content, new ViewGroup.LayoutParams((int) (metrics.widthPixels * WIDTH_SHARE),
                ViewGroup.LayoutParams.WRAP_CONTENT));
    }
}
