/*
 * Holds the settings of one alert dialog, which CustomAlertDialogFragment reads through the
 * package-private getters in onCreateDialog and onStart. Callers fill it through the build methods
 * and setters before handing it to the fragment, and later calls overwrite earlier ones field by
 * field. An id of 0 means unset: for the message it means use messageText, for the negative button
 * it means no such button, and for the style ids it means the default look.
 */
package com.taldavo.android.member.util;

import com.taldavo.android.member.R;

/**
 * What a {@link CustomAlertDialogFragment} shows: title, message, button texts and whether it can be cancelled.
 */
public class CustomAlertDialogBuilderParams {

    private String titleText;
    /**
     * The title falls back to this resource whenever titleText is null or empty.
     */
    private int titleResId = R.string.app_name;
    private CharSequence messageText;
    private int messageResId;
    private int positiveButtonTextResId = R.string.misc_ok;
    private int negativeButtonTextResId;
    private boolean cancelable = true;
    /**
     * 0 keeps the button's default text appearance; the fragment applies a style only when it is
     * non-zero.
     */
    private int positiveButtonTextStyleId;
    private int negativeButtonTextStyleId;

    /**
     * A message with one button, titled with the app's name until a title is set.
     */
    public void buildOneButtonDialog(CharSequence message, int buttonTextResId, boolean cancelable) {
        this.messageText = message;
        this.positiveButtonTextResId = buttonTextResId;
        // A params object that is used again loses a negative button set earlier;
        // buildTwoButtonDialog sets it again after this call.
        this.negativeButtonTextResId = 0;
        this.cancelable = cancelable;
    }

    public void buildOneButtonDialog(int messageResId, int buttonTextResId, boolean cancelable) {
        this.messageResId = messageResId;
        // The text is left null here, and the fragment shows the resource instead because a
        // non-zero messageResId wins over messageText.
        buildOneButtonDialog((CharSequence) null, buttonTextResId, cancelable);
    }

    public void buildTwoButtonDialog(CharSequence message, int positiveTextResId, int negativeTextResId, boolean cancelable) {
        buildOneButtonDialog(message, positiveTextResId, cancelable);
        // Set after the one-button call, which would otherwise reset it to 0.
        this.negativeButtonTextResId = negativeTextResId;
    }

    public void setTitleText(String titleText) {
        this.titleText = titleText;
    }

    public void setTitleResId(int titleResId) {
        this.titleResId = titleResId;
    }

    public void setPositiveButtonTextStyleId(int styleId) {
        this.positiveButtonTextStyleId = styleId;
    }

    public void setNegativeButtonTextStyleId(int styleId) {
        this.negativeButtonTextStyleId = styleId;
    }

    int getPositiveButtonTextStyleId() {
        return positiveButtonTextStyleId;
    }

    int getNegativeButtonTextStyleId() {
        return negativeButtonTextStyleId;
    }

    String getTitleText() {
        return titleText;
    }

    int getTitleResId() {
        return titleResId;
    }

    CharSequence getMessageText() {
        return messageText;
    }

    int getMessageResId() {
        return messageResId;
    }

    int getPositiveButtonTextResId() {
        return positiveButtonTextResId;
    }

    int getNegativeButtonTextResId() {
        return negativeButtonTextResId;
    }

    boolean isCancelable() {
        return cancelable;
    }
}
