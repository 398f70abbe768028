/*
 * Builds a support form with a spinner of ticket subjects fetched from the server, a message field
 * and a send button that posts a support ticket for the current user. Three factories create it:
 * plain, with a string mapping describing a reported player, or with the profile of the user to
 * report. onCreate takes the reported user from the arguments, and onCreateView either restores
 * saved subjects or fetches them. When the fetch succeeds the spinner is filled, and report cases
 * preselect the "Report Abuse" subject and prefill the message. Sending reads the reported ids
 * from the mapping or the profile, and a success dialog pops this screen off the back stack.
 */
package com.lanravo.fragment;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.lanravo.R;
import com.lanravo.api.ApiClient;
import com.lanravo.api.LanravoApi;
import com.lanravo.api.LanravoCallback;
import com.lanravo.api.UserApi;
import com.lanravo.fragment.base.BaseHomeFragment;
import com.lanravo.fragment.dialog.GeneralAlertDialog;
import com.lanravo.model.SupportInfo;
import com.lanravo.model.SupportTicket;
import com.lanravo.model.User;
import com.lanravo.model.UserProfile;
import com.lanravo.util.LanravoUserPreferences;

import java.util.HashMap;

import retrofit.Callback;
import retrofit.LanravoError;

public class ContactUsFragment extends BaseHomeFragment {
    private UserApi mUserApi;
    private LanravoApi mLanravoApi;
    private User mUser;

    /**
     * Subject text currently chosen in the spinner; sent as the ticket subject.
     */
    private String mSubject;
    private String[] mTicketSubjects;

    private EditText mMessage;
    /**
     * Non-null marks a report. From a profile it is the username; from a mapping it is the
     * REPORTED_PLAYER_ID value.
     */
    private String mUserToReport;
    private UserProfile mUserToReportProfile;
    /**
     * String map from newSupportTicketInstance, read with the OPTIONS_* and REPORTED_PLAYER_ID
     * keys below.
     */
    private HashMap<String,String> mSupportTicketMapping;
    public static final String USER_TO_REPORT_PROFILE = "USER_TO_REPORT_PROFILE";
    /**
     * Keys inside the support ticket mapping, not bundle argument keys.
     */
    public static final String OPTIONS_MATCH_ID = "matchId";
    public static final String OPTIONS_INITIAL_TEXT = "initialText";
    public static final String OPTIONS_INITIAL_FUNCTION = "initialFunction";
    public static final String OPTIONS_MESSAGE_ID = "reportedMessageId";
    public static final String REPORTED_PLAYER_ID = "reportedPlayerId";
    public static final String SUPPORT_TICKET_MAPPING = "SUPPORT_TICKET_MAPPING";

    private Spinner mSpinner;

    private static final String TICKET_SUBJECTS = "ticket_subjects";
    private static final String SUPPORT_MESSAGE = "support_message";
    /**
     * Subject text matched against the server's subjects to preselect the report subject.
     */
    private static final String REPORT_USER = "Report Abuse";

    public static ContactUsFragment newInstance() {
        return new ContactUsFragment();
    }

    /**
     * A null mapping leaves the fragment without arguments, which behaves the same as
     * newInstance().
     */
    public static ContactUsFragment newSupportTicketInstance(HashMap<String,String> mapping) {
        ContactUsFragment contactUsFragment = new ContactUsFragment();

        if (mapping != null) {
            Bundle args = new Bundle();
            args.putSerializable(SUPPORT_TICKET_MAPPING, mapping);
            contactUsFragment.setArguments(args);
        }
        return contactUsFragment;
    }

    public static ContactUsFragment newInstance(UserProfile userToReport) {
        ContactUsFragment contactUsFragment = new ContactUsFragment();
        if(userToReport != null) {
            Bundle args = new Bundle();
            args.putParcelable(USER_TO_REPORT_PROFILE, userToReport);
            contactUsFragment.setArguments(args);
        }
        return contactUsFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A profile takes precedence over a mapping; no arguments, or neither entry, means no
        // report.
        if(getArguments() == null) {
            mUserToReport = null;
        } else {
            if(getArguments().getParcelable(USER_TO_REPORT_PROFILE) != null) {
                mUserToReportProfile = getArguments().getParcelable(USER_TO_REPORT_PROFILE);
                mUserToReport = mUserToReportProfile.getUsername();
            } else if (getArguments().getSerializable(SUPPORT_TICKET_MAPPING) != null) {
                // newSupportTicketInstance stores a HashMap under this key, so the cast from
                // Serializable matches what was put in.
                mSupportTicketMapping = (HashMap<String, String>) getArguments().getSerializable(SUPPORT_TICKET_MAPPING);
                mUserToReport = mSupportTicketMapping.get(REPORTED_PLAYER_ID);
            } else {
                mUserToReport = null;
            }
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        ApiClient apiClient = ApiClient.getInstance(context);
        mUserApi = apiClient.user();
        mLanravoApi = apiClient.api();
        mUser = LanravoUserPreferences.instance(context).getUser();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View result = inflater.inflate(R.layout.fragment_contact_us, container, false);
        byIdWithClick(result, R.id.skz_contact_us_send_button, mSendListener);

        mSpinner = byId(result, R.id.skz_contact_us_spinner);
        mSpinner.setOnItemSelectedListener(mTicketSubjectSelectedListener);
        mMessage = byId(result, R.id.ticket_text);

        // On recreation the saved subjects are reused instead of fetching them again. A message
        // that was never saved restores as an empty field. Subjects that had not come (a fetch that
        // failed or was still on its way) are fetched.
        if(savedInstanceState != null) {
            mMessage.setText(savedInstanceState.getString(SUPPORT_MESSAGE));
            mTicketSubjects = savedInstanceState.getStringArray(TICKET_SUBJECTS);
        }
        if(savedInstanceState != null && mTicketSubjects != null) {
            setSpinnerAdapter();
        } else {
            // Progress is hidden by both callback branches; on failure the spinner stays without
            // an adapter.
            showProgressModal();
            mLanravoApi.getSupportTicketSubjects(getSupportTicketSubjectsCallback());
        }
        return result;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saved even when null, such as when a fetch was still pending; a null array on restore
        // sends onCreateView back to fetching.
        outState.putStringArray(TICKET_SUBJECTS, mTicketSubjects);

        String message = mMessage.getText().toString();
        if(!TextUtils.isEmpty(message)) {
            outState.putString(SUPPORT_MESSAGE, message);
        }

        super.onSaveInstanceState(outState);
    }

    private void setSpinnerAdapter() {
        // The closed spinner uses the app's row layout and the open list uses the platform
        // dropdown item.
        ArrayAdapter<String> subjects = new ArrayAdapter<>(getActivity(), R.layout.ticket_subject_spinner_item, mTicketSubjects);
        subjects.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mSpinner.setAdapter(subjects);
    }

    private Callback<SupportInfo> getSupportTicketSubjectsCallback() {
        return new LanravoCallback<SupportInfo>(getActivity(), false) {

            @Override
            public void success(SupportInfo supportInfo) {
                // The adapter and the report text need the activity, so the fragment must still be
                // attached
                if (!isAdded()) {
                    return;
                }
                mTicketSubjects = supportInfo.getTicketSubjects();
                setSpinnerAdapter();
                hideProgressModal();
                // Runs after the adapter is set because getIndex and setSelection need the fetched
                // subjects.
                setViewsForPassedReport();
            }

            @Override
            public void failure(LanravoError error) {
                hideProgressModal();
            }
        };
    }


    private AdapterView.OnItemSelectedListener mTicketSubjectSelectedListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            // Position indexes mTicketSubjects directly because the adapter was built from that
            // same array.
            mSubject = mTicketSubjects[position];
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
            mSubject = mTicketSubjects[0];
        }
    };

    private void setViewsForPassedReport() {
        // Profile case: the message is a formatted report text naming the user. Mapping case: the
        // message is the mapping's initial text. Both cases select the report subject.
        if(mUserToReport != null && mSupportTicketMapping == null) {
            mSpinner.setSelection(getIndex(REPORT_USER));
            mMessage.setText(getString(R.string.skz_report_player_message_format, mUserToReport));
        } else if (mUserToReport != null) {
            mSpinner.setSelection(getIndex(REPORT_USER));
            mMessage.setText(mSupportTicketMapping.get(OPTIONS_INITIAL_TEXT));
        }
    }

    private View.OnClickListener mSendListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            String message = mMessage.getText().toString();

            // -1 means no reported user; the match and chat message ids stay null unless a mapping
            // supplied them.
            int reportedUserId = -1;
            String matchId = null;
            String reportedChatMessageId = null;

            if(mSupportTicketMapping != null) {
                // The mapping's reported player id must be a decimal integer string; parseInt
                // throws otherwise, before anything is sent.
                reportedUserId = Integer.parseInt(mSupportTicketMapping.get(REPORTED_PLAYER_ID));
                matchId = mSupportTicketMapping.get(OPTIONS_MATCH_ID);
                reportedChatMessageId = mSupportTicketMapping.get(OPTIONS_MESSAGE_ID);
            } else if (mUserToReportProfile != null) {
                reportedUserId = Integer.parseInt(mUserToReportProfile.getId());
            }

            // An empty message shows an alert instead of sending; the subject is not checked.
            if (!TextUtils.isEmpty(message)) {
                showProgressModal();
                SupportTicket ticket = SupportTicket.createContactUsSupportTicket(mSubject, message, matchId, reportedUserId, reportedChatMessageId);
                mUserApi.sendSupportTicket(mUser.getId(), ticket, getSendSupportTicketCallback());
            } else {
                GeneralAlertDialog dialog = GeneralAlertDialog.newInstance(R.string.skz_contact_us_empty_message_error, false, true);
                dialog.show(getFragmentManager());
            }
        }
    };

    private Callback<SupportTicket> getSendSupportTicketCallback() {
        // Captured at request time so the dialog's Ok button can pop the back stack through it.
        final FragmentManager fragmentManager = ContactUsFragment.this.getFragmentManager();
        return new LanravoCallback<SupportTicket>(getActivity(), false) {
            @Override
            public void success(SupportTicket supportTicket) {
                hideProgressModal();
                // Not cancelable, so the screen is left only through Ok, which pops this fragment
                // off the back stack.
                new AlertDialog.Builder(getContext())
                        .setTitle(R.string.skz_contact_us_success_title)
                        .setMessage(R.string.skz_contact_us_success_message)
                        .setCancelable(false)
                        .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                fragmentManager.popBackStack();
                            }
                        })
                        .show();
            }

            @Override
            public void failure(LanravoError error) {
                Toast.makeText(getContext(),"Failed to submit request", Toast.LENGTH_LONG).show();
                hideProgressModal();
            }
        };
    }

    @Override
    public String getTitle() {
        return getString(R.string.skz_menu_help);
    }

    /**
     * The last matching index wins, and no match gives 0. For example, ["Billing","Report Abuse"]
     * gives 1 for "Report Abuse", and a list without it gives 0.
     */
    private int getIndex(String subject) {
        int index = 0;

        for (int i = 0; i < mTicketSubjects.length; i++) {
            if (mTicketSubjects[i].equals(subject)) {
                index = i;
            }
        }
        return index;
    }
}
