/*
 * These are the platform-wide read calls: settings, ad units, replay settings, tournament
 * categories, a single tournament and support info, each an asynchronous GET. ApiClient.api()
 * supplies the proxy, whose requests carry the bearer header, and each result arrives in the given
 * callback.
 */
package com.lanravo.api;

import com.lanravo.model.MoPubAdUnits;
import com.lanravo.model.ReplaySettings;
import com.lanravo.model.SettingCell;
import com.lanravo.model.SupportInfo;
import com.lanravo.model.Tournament;
import com.lanravo.model.TournamentCategory;

import retrofit.Callback;
import retrofit.http.GET;
import retrofit.http.Path;

public interface LanravoApi {

    @GET("/api/settings")
    void getSettings(Callback<SettingCell[]> callback);

    @GET("/api/ad_units")
    void getMoPubUnits(Callback<MoPubAdUnits[]> callback);

    /**
     * These are the ad units for one match, whose id is placed into the path.
     */
    @GET("/api/matches/{match_id}/ad_units")
    void getMoPubUnitsMatch(@Path("match_id") String matchId, Callback<MoPubAdUnits[]> callback);

    @GET("/api/replay_settings")
    void getReplaySettings(Callback<ReplaySettings> callback);

    @GET("/api/tournament_categories")
    void getTournamentCategories(Callback<TournamentCategory[]> callback);

    @GET("/api/tournaments/{tournament_id}")
    void getTournament(@Path("tournament_id") String tournamentId, Callback<Tournament> callback);

    @GET("/api/support_info")
    void getSupportTicketSubjects(Callback<SupportInfo> callback);
}
