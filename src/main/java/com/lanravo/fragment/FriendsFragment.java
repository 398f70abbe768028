/*
 * Fetches the signed-in user's friends from the server once the activity exists and lists each
 * friend's username as a plain text row. Tapping a row opens that friend's profile. The list view
 * found in onCreateView is the state the callback fills. The click listener keeps the server's
 * array, so a row's position maps back to the same friend.
 */
package com.lanravo.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.lanravo.R;
import com.lanravo.api.ApiClient;
import com.lanravo.api.LanravoCallback;
import com.lanravo.fragment.base.BaseHomeFragment;
import com.lanravo.model.UserProfile;
import com.lanravo.util.LanravoUserPreferences;

import java.util.ArrayList;
import java.util.List;

import retrofit.LanravoError;

/**
 * The user's friends from the server, by name; a friend opens their profile.
 */
public class FriendsFragment extends BaseHomeFragment {

    private ListView mList;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_friends, container, false);
        mList = byId(view, R.id.skz_friends_list);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The id comes from the stored user, so a signed-in user is a precondition: if getUser()
        // returned null, this line would throw.
        String userId = LanravoUserPreferences.instance(getActivity()).getUser().getId();
        ApiClient.getInstance(getActivity()).user().getFriends(userId,
                new LanravoCallback<UserProfile[]>(getActivity(), true, true) {
                    @Override
                    public void success(UserProfile[] friends) {
                        // The request can finish after the fragment has left its activity; the
                        // adapter needs getActivity(), so nothing is shown then.
                        if (isAdded()) {
                            showFriends(friends);
                        }
                    }

                    // A failure does nothing here, so the list keeps whatever it showed before.
                    @Override
                    public void failure(LanravoError error) {
                    }
                });
    }

    private void showFriends(final UserProfile[] friends) {
        List<String> names = new ArrayList<>();
        // Names go in the server's order, so row i is always friends[i], which the click listener
        // relies on; an empty array gives an empty list.
        for (UserProfile friend : friends) {
            names.add(friend.getUsername());
        }
        mList.setAdapter(new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, names));
        mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position indexes the captured array directly: tapping the third row opens
                // the profile for friends[2]'s id.
                navigateTo(ProfileFragment.newInstance(friends[position].getId()));
            }
        });
    }
}
