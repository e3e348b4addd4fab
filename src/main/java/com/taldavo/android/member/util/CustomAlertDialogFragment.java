/*
 * Shows an alert dialog described by a CustomAlertDialogBuilderParams and reports button clicks,
 * tagged with a caller-chosen id, to an optional listener. Callers create it through newInstance
 * or the static show helpers, which set the params and listener as plain fields rather than as
 * arguments. onCreateDialog builds the dialog from the params, onStart then styles the shown
 * buttons, and onDestroyView keeps a retained dialog from being dismissed on re-creation.
 */
package com.taldavo.android.member.util;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;

import com.taldavo.android.member.R;

/**
 * An alert dialog built from {@link CustomAlertDialogBuilderParams}. Its buttons report to a
 * {@link CustomAlertDialogListener} with the dialog's id.
 */
public class CustomAlertDialogFragment extends DialogFragment {

    public static interface CustomAlertDialogListener {
        void onPositiveClick(int id);

        void onNegativeClick(int id);
    }

    private int dialogId;
    private CustomAlertDialogBuilderParams params;
    private CustomAlertDialogListener listener;

    public static CustomAlertDialogFragment newInstance(CustomAlertDialogBuilderParams params) {
        // Id 0 suits callers that need no id to tell dialogs apart in a shared listener.
        return newInstance(0, params);
    }

    public static CustomAlertDialogFragment newInstance(int dialogId, CustomAlertDialogBuilderParams params) {
        CustomAlertDialogFragment fragment = new CustomAlertDialogFragment();
        fragment.dialogId = dialogId;
        fragment.params = params;
        // DialogFragment passes this flag on to the dialog it creates, so the params decide
        // whether back presses and outside taps dismiss it.
        fragment.setCancelable(params.isCancelable());
        return fragment;
    }

    public void setListener(CustomAlertDialogListener listener) {
        this.listener = listener;
    }

    public static void showDialog(FragmentActivity activity, String tag, CustomAlertDialogBuilderParams params,
                                  CustomAlertDialogListener listener) {
        // Each static helper ends here with dialog id 0, so its listener always receives 0.
        CustomAlertDialogFragment fragment = newInstance(params);
        fragment.setListener(listener);
        fragment.show(activity.getSupportFragmentManager(), tag);
    }

    public static void showSimpleDialog(FragmentActivity activity, String tag, CharSequence message,
                                        CustomAlertDialogListener listener) {
        CustomAlertDialogBuilderParams params = new CustomAlertDialogBuilderParams();
        params.buildOneButtonDialog(message, R.string.misc_ok, true);
        showDialog(activity, tag, params, listener);
    }

    public static void showSimpleDialog(FragmentActivity activity, String tag, CharSequence message) {
        showSimpleDialog(activity, tag, message, null);
    }

    public static void showSimpleDialog(FragmentActivity activity, String tag, int messageResId) {
        // The resource is turned into text here, so the dialog shows it through messageText rather
        // than messageResId.
        showSimpleDialog(activity, tag, activity.getString(messageResId), null);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // keeps the params and the listener when the activity is re-created
        setRetainInstance(true);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // An empty or null titleText falls back to titleResId, which is the app name unless a
        // caller set another resource.
        builder.setTitle(TextUtils.isEmpty(params.getTitleText()) ? getString(params.getTitleResId()) : params.getTitleText());
        builder.setMessage(params.getMessageResId() != 0 ? getString(params.getMessageResId()) : params.getMessageText());
        // The positive button is always added; with a null listener a click only dismisses the
        // dialog.
        builder.setPositiveButton(params.getPositiveButtonTextResId(), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (listener != null) {
                    listener.onPositiveClick(dialogId);
                }
            }
        });
        // With a negative text id of 0 the dialog has a single button.
        if (params.getNegativeButtonTextResId() != 0) {
            builder.setNegativeButton(params.getNegativeButtonTextResId(), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (listener != null) {
                        listener.onNegativeClick(dialogId);
                    }
                }
            });
        }
        return builder.create();
    }

    /**
     * The buttons take the text styles of the params once the dialog shows them.
     */
    @Override
    public void onStart() {
        super.onStart();
        // The buttons exist only after the dialog has been shown, which super.onStart does, so the
        // styles cannot be set in onCreateDialog.
        AlertDialog dialog = (AlertDialog) getDialog();
        if (params.getPositiveButtonTextStyleId() != 0) {
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextAppearance(params.getPositiveButtonTextStyleId());
        }
        // The null check covers one-button dialogs, where getButton returns null for the negative
        // button.
        if (params.getNegativeButtonTextStyleId() != 0 && dialog.getButton(AlertDialog.BUTTON_NEGATIVE) != null) {
            dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextAppearance(params.getNegativeButtonTextStyleId());
        }
    }

    @Override
    public void onDestroyView() {
        // a retained dialog fragment would otherwise lose its dialog on re-creation
        if (getDialog() != null && getRetainInstance()) {
            getDialog().setDismissMessage(null);
        }
        super.onDestroyView();
    }
}
