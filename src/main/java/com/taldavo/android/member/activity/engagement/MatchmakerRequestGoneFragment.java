/*
 * Screen shown when the Matchmaker ticket no longer exists. Search again asks the host to restart
 * the search through the listener. Cancel finishes the host activity directly, and a footer shows
 * the customer-service phone number.
 */
package com.taldavo.android.member.activity.engagement;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.taldavo.android.member.R;
import com.taldavo.android.member.entities.MemberAppData;

public class MatchmakerRequestGoneFragment extends Fragment {

    public interface OnMatchmakerRequestRestartListener {
        void onMatchmakerRequestRestart();
    }

    public static MatchmakerRequestGoneFragment newInstance() {
        return new MatchmakerRequestGoneFragment();
    }

    private OnMatchmakerRequestRestartListener getListener() {
        // The cast fails with ClassCastException if the host does not implement the listener.
        return (OnMatchmakerRequestRestartListener) getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.matchmaker_request_gone_fragment, container, false);

        Button searchAgainButton = (Button) view.findViewById(R.id.matchmaker_request_gone_search_again_btn);
        View cancel = view.findViewById(R.id.matchmaker_request_gone_cancel_link);
        searchAgainButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // In MatchmakerActivity this restarts the search with the previous contact policy.
                getListener().onMatchmakerRequestRestart();
            }
        });
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel ends the host activity directly instead of going through the listener.
                getActivity().finish();
            }
        });

        TextView csrFooter = (TextView) view.findViewById(R.id.matchmaker_csr_footer);
        // The footer is filled in the same way as on the providers-exhausted screen, from the
        // installation configuration's phone number.
        String csrText = getString(R.string.matchmaker_csr_footer, MemberAppData.getInstance().getInstallationConfiguration().getCsrPhoneNumber());
        csrFooter.setText(csrText);

        getActivity().setTitle(R.string.matchmaker_request_gone_title);
        return view;
    }
}
