/*
 * Lists the signed-in user's support tickets and offers a link that opens a web page in the
 * browser after a yes/no confirmation. onCreateView reads the user from preferences, builds the
 * confirmation dialog, shows a progress modal and requests the tickets. The request's callback
 * fills the list adapter on success and closes the modal on both success and failure. getTitle
 * supplies the screen title.
 */
package com.lanravo.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lanravo.R;
import com.lanravo.api.ApiClient;
import com.lanravo.api.UserApi;
import com.lanravo.fragment.base.BaseHomeFragment;
import com.lanravo.fragment.dialog.ProgressModalDialog;
import com.lanravo.model.SupportTicket;
import com.lanravo.model.User;
import com.lanravo.support.SupportMessageAdapter;
import com.lanravo.util.ContraUtils;
import com.lanravo.util.LanravoUserPreferences;

import java.util.Arrays;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Fragment for the support messages.
 */
public class SupportMessagesFragment extends BaseHomeFragment {

    RecyclerView mList;

    /**
     * The signed-in user, read from preferences in onCreateView; its id selects whose tickets are
     * requested.
     */
    User mUser;
    UserApi mUserApi;

    private static final String TAG_CHECK_CODE = "CHECK_CODE";
    ProgressModalDialog progressModalDialog;

    public static SupportMessagesFragment newInstance() {
        return new SupportMessagesFragment();
    }

    @Override
    public View onCreateView(LayoutInflater aInflater, ViewGroup aContainer, Bundle aSavedInstanceState) {

        super.onCreateView(aInflater, aContainer, aSavedInstanceState);

        final View result = aInflater.inflate(R.layout.skz_fragment_support_messages, aContainer, false);

        final LanravoUserPreferences prefs = new LanravoUserPreferences(getActivity().getApplicationContext());
        mUser = prefs.getUser();

        // The dialog is built once per created view and shown on every click of the link. No
        // simply closes it, while Yes starts an ACTION_VIEW intent, which the system hands to a
        // browser or another handler of the address, and then closes it.
        final Dialog dialog = new AlertDialog.Builder(getActivity())
                .setNegativeButton("No", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        Intent viewIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.gaming-portal.example/"));
                        startActivity(viewIntent);
                        dialog.dismiss();
                    }
                })
                .setMessage("Would you like to view this page in your browser?")
                .create();
        byIdWithClick(result, R.id.skz_lanravo_link, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.show();
            }
        });

        mList = byId(result, R.id.skz_messages_holder);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        mList.setLayoutManager(layoutManager);

        mUserApi = ApiClient.getInstance(getActivity()).user();

        // The modal is shown before the request goes out, so it stays up until one of the two
        // callbacks dismisses it.
        progressModalDialog = ProgressModalDialog.newInstance();
        progressModalDialog.show(getFragmentManager(), TAG_CHECK_CODE);

        // The call is asynchronous, and the list stays empty until success installs an adapter
        // with one row per returned ticket.
        mUserApi.getSupportTickets(mUser.getId(), new Callback<SupportTicket[]>() {
            @Override
            public void success(SupportTicket[] supportTickets, Response response) {
                SupportMessageAdapter adapter = new SupportMessageAdapter(Arrays.asList(supportTickets));
                mList.setAdapter(adapter);
                progressModalDialog.dismiss();
            }

            @Override
            public void failure(RetrofitError error) {
                // On failure the error is only logged: the list stays empty and no message is
                // shown to the user.
                ContraUtils.log(getClass().getSimpleName(), "e", error, "Could not get Support Messages");
                progressModalDialog.dismiss();
            }
        });

        return result;
    }

    @Override
    public String getTitle() {
        // The title is read from a string resource, so it follows the device locale.
        return getString(R.string.skz_menu_support_messages);
    }
}
