/*
 * Builds a one-button alert dialog from two parcelled arguments. When a legal entity is given, its
 * name and notice are shown; otherwise the disclaimer's title and text are shown, with the text
 * rendered as HTML.
 */
package com.taldavo.android.member.activity.engagement;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.Html;

import com.taldavo.android.member.R;
import com.taldavo.android.member.entities.engagement.Disclaimer;
import com.taldavo.android.member.entities.provider.info.LegalEntity;

/**
 * Shows the privacy disclaimer of a visit, or the notice of the practice's legal entity when there is one.
 */
public class ShowDisclaimerDialogFragment extends DialogFragment {

    private static final String DISCLAIMER = "disclaimer";
    private static final String LEGAL_ENTITY = "legalEntity";

    public static ShowDisclaimerDialogFragment newInstance(Disclaimer disclaimer, LegalEntity legalEntity) {
        ShowDisclaimerDialogFragment fragment = new ShowDisclaimerDialogFragment();
        Bundle args = new Bundle();
        args.putParcelable(DISCLAIMER, disclaimer);
        args.putParcelable(LEGAL_ENTITY, legalEntity);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LegalEntity legalEntity = getArguments().getParcelable(LEGAL_ENTITY);
        Disclaimer disclaimer = getArguments().getParcelable(DISCLAIMER);
        // The legal entity decides title and text together, so the dialog never mixes a legal name
        // with disclaimer text. Without a legal entity, a disclaimer argument is required.
        String title = legalEntity != null ? legalEntity.getName() : disclaimer.getTitle();
        String text = legalEntity != null ? legalEntity.getNotice() : disclaimer.getText();
        // A null text becomes an empty string before HTML parsing. The null listener on OK just
        // dismisses the dialog.
        return new AlertDialog.Builder(getActivity()).setTitle(title).setMessage(Html.fromHtml(text == null ? "" : text))
                .setPositiveButton(R.string.misc_ok, null).create();
    }
}
