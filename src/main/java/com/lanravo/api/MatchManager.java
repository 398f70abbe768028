package com.lanravo.api;

import android.support.v4.app.FragmentActivity;

import com.lanravo.model.Match;
import com.lanravo.model.User;
import com.lanravo.util.ContraUtils;
import com.lanravo.util.DateUtils;

import java.math.BigDecimal;
import java.util.HashMap;

import retrofit.Callback;
import retrofit.LanravoError;

/**
 * Reports the end of the player's game to the server. The match the server returns is posted on
 * {@link SingletonBus} as a HashMap (the home screen hands it to React as JSON).
 */
public class MatchManager {

    private final FragmentActivity mActivity;

    public MatchManager(FragmentActivity activity) {
        mActivity = activity;
    }

    public void submit(User user, Match match, BigDecimal score) {
        UserApi.HeartbeatScore finalScore = new UserApi.HeartbeatScore();
        finalScore.score = score;
        finalScore.reportedAt = DateUtils.getPreciseUtcDatetimeAsString();
        ApiClient.getInstance(mActivity).user().submitScore(user.getId(), match.getId(), finalScore, postMatch("submit"));
    }

    public void abort(User user, Match match) {
        ApiClient.getInstance(mActivity).user().abortMatch(user.getId(), match.getId(), new UserApi.DummyRequest(), postMatch("abort"));
    }

    private Callback<HashMap> postMatch(final String action) {
        return new LanravoCallback<HashMap>(mActivity) {
            @Override
            public void success(HashMap match) {
                SingletonBus.INSTANCE.post(match);
            }

            @Override
            public void failure(LanravoError error) {
                ContraUtils.log(MatchManager.class.getSimpleName(), "e", "Could not " + action + " match");
            }
        };
    }
}
