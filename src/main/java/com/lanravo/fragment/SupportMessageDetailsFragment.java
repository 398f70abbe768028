/*
 * Shows one support ticket's header and its comment thread, and lets the user post a reply to it.
 * newInstance packs the ticket into the fragment arguments, and onCreateView unpacks it.
 * onCreateView then fills the header views, shows a progress dialog and requests the comments; the
 * request's callback installs the list adapter and closes the dialog. The reply button works in
 * two steps, tracked by mIsComposing: the first press reveals the input box, and later presses
 * send its text. A successful send shows a notice whose OK pops this fragment off the back stack.
 */
package com.lanravo.fragment;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.lanravo.R;
import com.lanravo.api.ApiClient;
import com.lanravo.api.LanravoCallback;
import com.lanravo.api.UserApi;
import com.lanravo.fragment.base.BaseHomeFragment;
import com.lanravo.fragment.dialog.GeneralAlertDialog;
import com.lanravo.fragment.dialog.ProgressModalDialog;
import com.lanravo.model.SupportTicket;
import com.lanravo.model.SupportTicketComment;
import com.lanravo.model.User;
import com.lanravo.support.SupportMessageAdapter;
import com.lanravo.support.SupportMessageDetailsAdapter;
import com.lanravo.util.ContraUtils;
import com.lanravo.util.LanravoUserPreferences;
import com.lanravo.util.ViewUtils;
import com.lanravo.widget.FontButton;
import com.lanravo.widget.FontTextView;

import java.util.Arrays;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.LanravoError;
import retrofit.client.Response;

/**
 * Fragment for the support message details.
 */
public class SupportMessageDetailsFragment extends BaseHomeFragment {

    /**
     * Fragment manager tag under which the loading dialog is shown.
     */
    private static final String TAG_CHECK_CODE = "CHECK_CODE";

    FontTextView mDate;
    FontTextView mSubject;
    FontTextView mFrom;
    FontTextView mTo;
    FontTextView mTicketID;

    RecyclerView mList;

    UserApi mUserApi;

    ProgressModalDialog progressModalDialog;

    /**
     * False until the first press of the reply button and never reset afterwards, so every later
     * press sends the current reply text again.
     */
    boolean mIsComposing;
    EditText mReplyContent;
    FontButton mSendButton;
    /**
     * Read by onCreateView from the arguments that newInstance sets, so a recreated fragment has
     * it too.
     */
    SupportTicket supportTicket;

    /**
     * Key of the ticket Parcelable inside the fragment arguments; newInstance and onCreateView
     * must use the same key.
     */
    private static final String ARG_SUPPORT_TICKET = "support_ticket";

    /**
     * Factory constructor for {@link SupportMessageDetailsFragment}
     *
     * @param supportTicket The support ticket to set in this fragment.
     * @return A new instance of {@link SupportMessageDetailsFragment}
     */
    public static SupportMessageDetailsFragment newInstance(SupportTicket supportTicket) {
        SupportMessageDetailsFragment result = new SupportMessageDetailsFragment();
        // The ticket travels in the arguments, which survive the fragment's recreation.
        Bundle args = new Bundle();
        args.putParcelable(ARG_SUPPORT_TICKET, supportTicket);
        result.setArguments(args);
        return result;
    }

    @Override
    public View onCreateView(LayoutInflater aInflater, ViewGroup aContainer, Bundle aSavedInstanceState) {

        super.onCreateView(aInflater, aContainer, aSavedInstanceState);

        View result = aInflater.inflate(R.layout.skz_fragment_support_message_details, aContainer, false);
        // Requires the fragment to have been created through newInstance, because otherwise there
        // are no arguments to read the ticket from.
        supportTicket = getArguments().getParcelable(ARG_SUPPORT_TICKET);

        // Both the sender name shown below and the user id used for the request come from the
        // signed-in user stored in preferences.
        final LanravoUserPreferences prefs = new LanravoUserPreferences(getActivity().getApplicationContext());

        mDate = byId(result, R.id.skz_message_details_date);
        mSubject = byId(result, R.id.skz_message_details_subject);
        mFrom = byId(result, R.id.skz_message_details_from);
        mTo = byId(result, R.id.skz_message_details_to);
        mTicketID = byId(result, R.id.skz_message_details_ticket_id);
        mReplyContent = byId(result, R.id.skz_reply_content);

        mDate.setText(SupportMessageAdapter.formatDate(supportTicket.getCreatedAt()));
        mSubject.setText(supportTicket.getSubject());
        // The From line is the current user, while the To line is a fixed string resource rather
        // than a ticket field.
        mFrom.setText(prefs.getUser().getUsername());
	    mTo.setText(R.string.skz_message_details_lanravo_support);
	    // The id shown here is later read back from this view as the ticket the reply is posted
	    // to.
	    mTicketID.setText(supportTicket.getId());
        mReplyContent.setTextColor(Color.BLACK);
        mSendButton = byId(result, R.id.support_message_reply_button);

        mList = byId(result, R.id.skz_support_messages_list);
        // The thread is drawn as one vertical column, in the order in which the server's array
        // arrives.
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        mList.setLayoutManager(layoutManager);

        mUserApi = ApiClient.getInstance(getActivity()).user();

        // The callbacks below close over this local instance. It is shown before the request goes
        // out, so it covers the whole load.
        final ProgressModalDialog progressModalDialog = ProgressModalDialog.newInstance();
        progressModalDialog.show(getFragmentManager(), TAG_CHECK_CODE);

        ViewUtils.byIdWithClick(result, R.id.support_message_reply_button, mReplyEmailListener);

        // The call is asynchronous: onCreateView returns the view at once, and the list stays
        // empty until success sets an adapter with one row per returned element.
        mUserApi.getSupportTicketComments(prefs.getUser().getId(), supportTicket.getId(), new Callback<SupportTicket[]>() {
            @Override
            public void success(SupportTicket[] supportTickets, Response response) {
                SupportMessageDetailsAdapter
                        adapter = new SupportMessageDetailsAdapter(Arrays.asList(supportTickets));
                mList.setAdapter(adapter);
                // A dialog that went with its activity (the screen was left meanwhile) has no manager
                if (progressModalDialog.isAdded()) {
                    progressModalDialog.dismiss();
                }
            }

            @Override
            public void failure(RetrofitError error) {
                ContraUtils.log(getClass().getSimpleName(), "e", error, "Could not get Support Message Comments");
                // The error dialog uses the fragment manager fetched at the moment the failure
                // arrives.
                GeneralAlertDialog.newInstance(error).show(getFragmentManager());
                if (progressModalDialog.isAdded()) {
                    progressModalDialog.dismiss();
                }
            }
        });

        return result;
    }
/*
    first click opens the reply box, the next one sends the reply as a ticket comment
     */
    private View.OnClickListener mReplyEmailListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The first press only switches to compose mode, and nothing is sent.
            if(!mIsComposing) {
                mIsComposing = true;
                mReplyContent.setVisibility(View.VISIBLE);
                mSendButton.setText(getResources().getText(R.string.skz_contact_us_send));
                // Focus moves to the box before the keyboard is requested, because showSoftInput
                // targets the view that should receive input. SHOW_IMPLICIT is only a request,
                // which the system may decline.
                mReplyContent.requestFocus();
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(mReplyContent, InputMethodManager.SHOW_IMPLICIT);
            }else{
                // On the second and any later press, the reply text, possibly empty, is posted as
                // a new comment on the ticket whose id the header shows.
                final ApiClient apiClient = ApiClient.getInstance(getActivity());
                final UserApi userApi = apiClient.user();
                final User user = LanravoUserPreferences.instance(getActivity()).getUser();
                userApi.addSupportTicketComment(user.getId(), mTicketID.getText().toString(), new SupportTicketComment(mReplyContent.getText().toString()), getAddSupportTicketCommentCallback());

                // The modal is shown right after the request is queued, and each branch of the
                // callback hides it again.
                showProgressModal();
            }}
    };

    /**
     * Builds the callback for posting a reply. The fragment manager is read now, while the
     * fragment is attached, and captured so that the success dialog and the back-stack pop use it
     * when the response arrives later.
     */
    private Callback<SupportTicket> getAddSupportTicketCommentCallback(){

        final FragmentManager fragmentManager = getFragmentManager();
        return new LanravoCallback<SupportTicket>(this.getActivity(), false){
            @Override
            public void success(SupportTicket ticket) {
                hideProgressModal();
                GeneralAlertDialog.NoticeDialogListener listener = new GeneralAlertDialog.NoticeDialogListener() {
                    @Override
                    public void onDialogPositiveClick(DialogFragment dialog) {
                        //go back to support messages fragment
                        fragmentManager.popBackStack();
                    }

                    @Override
                    public void onDialogNegativeClick(DialogFragment dialog) {
                        //not reached, the dialog shows no cancel button
                    }
                };
                GeneralAlertDialog dialog = GeneralAlertDialog.newInstance(R.string.skz_contact_us_success_title, R.string.skz_contact_us_success_message, R.string.skz_sign_in_okay);
                // These two settings go through static methods of GeneralAlertDialog, not through
                // the dialog instance, and are made before show is called.
                GeneralAlertDialog.setShowCancelButton(false);
                GeneralAlertDialog.setListener(listener);
                dialog.show(fragmentManager);

            }

            @Override
            public void failure(LanravoError lanravoError) {
                // On failure only the modal is hidden. The compose box keeps its text, so the user
                // can press send again.
                hideProgressModal();
            }
        };
    }
}
