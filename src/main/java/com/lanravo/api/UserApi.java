package com.lanravo.api;

import com.lanravo.model.Heartbeat;
import com.lanravo.model.Leaderboard;
import com.lanravo.model.Match;
import com.lanravo.model.Shoutout;
import com.lanravo.model.SupportTicket;
import com.lanravo.model.SupportTicketComment;
import com.lanravo.model.Tournament;
import com.lanravo.model.Trophy;
import com.lanravo.model.User;
import com.lanravo.model.UserProfile;
import com.lanravo.push.PushToken;

import java.math.BigDecimal;
import java.util.HashMap;

import retrofit.Callback;
import retrofit.client.Response;
import retrofit.http.Body;
import retrofit.http.GET;
import retrofit.http.Header;
import retrofit.http.POST;
import retrofit.http.PUT;
import retrofit.http.Path;
import retrofit.http.Query;
import retrofit.mime.TypedFile;

public interface UserApi {

    /** The user the stored grant belongs to. */
    @GET("/api/me")
    void getUser(Callback<User> callback);

    @GET("/api/users/{user_id}")
    void getUser(@Path("user_id") String userId, Callback<User> callback);

    // PUT, not PATCH: HttpURLConnection, Retrofit 1's default client here, has no PATCH.
    @PUT("/api/users/{user_id}")
    void updateUser(@Path("user_id") String userId, @Body UserPatch patch, Callback<User> callback);

    @PUT("/api/users/{user_id}/avatar")
    void setAvatar(@Path("user_id") String userId, @Body TypedFile image, Callback<User> callback);

    @GET("/api/users/{user_id}/profile")
    void getUserProfile(@Path("user_id") String userId, Callback<UserProfile> callback);

    @POST("/api/users/{user_id}/checkin")
    void userCheckin(@Path("user_id") String userId, @Body DummyRequest body, Callback<Response> callback);

    @POST("/api/users/{user_id}/push_tokens")
    Response registerPushToken(@Path("user_id") String userId, @Body PushToken token);

    @GET("/api/users/{user_id}/matches/{match_id}")
    void getMatch(@Path("user_id") String userId, @Path("match_id") String matchId, Callback<Match> callback);

    /** The match with a page of its players, ordered by the given player field. */
    @GET("/api/users/{user_id}/matches/{match_id}")
    void getMatch(@Header("Accept") String accept, @Path("user_id") String userId, @Path("match_id") String matchId,
                  @Query("players_per_page") int playersPerPage, @Query("players_offset") String playersOffset,
                  @Query("players_sort") String playersSort, @Query("players_order") String playersOrder,
                  Callback<Match> callback);

    @POST("/api/users/{user_id}/matches/{match_id}/score")
    void submitScore(@Path("user_id") String userId, @Path("match_id") String matchId, @Body HeartbeatScore score,
                     Callback<HashMap> callback);

    @POST("/api/users/{user_id}/matches/{match_id}/abort")
    void abortMatch(@Path("user_id") String userId, @Path("match_id") String matchId, @Body DummyRequest body,
                    Callback<HashMap> callback);

    @POST("/api/users/{user_id}/matches/{match_id}/players/{player_id}/heartbeats")
    void createHeartbeatScore(@Path("user_id") String userId, @Path("match_id") String matchId,
                              @Path("player_id") String playerId, @Body HeartbeatScore score,
                              Callback<Heartbeat> callback);

    @GET("/api/users/{user_id}/trophies")
    void getTrophies(@Path("user_id") String userId, Callback<Trophy[]> callback);

    @GET("/api/users/{user_id}/shoutouts")
    void getShoutouts(@Path("user_id") String userId, Callback<Shoutout[]> callback);

    @PUT("/api/users/{user_id}/shoutouts/{shoutout_id}")
    void updateUserShoutout(@Path("user_id") String userId, @Path("shoutout_id") String shoutoutId,
                            @Body Shoutout shoutout, Callback<Shoutout> callback);

    @GET("/api/users/{user_id}/support_tickets")
    void getSupportTickets(@Path("user_id") String userId, Callback<SupportTicket[]> callback);

    @POST("/api/users/{user_id}/support_tickets")
    void sendSupportTicket(@Path("user_id") String userId, @Body SupportTicket ticket, Callback<SupportTicket> callback);

    @GET("/api/users/{user_id}/support_tickets/{ticket_id}/comments")
    void getSupportTicketComments(@Path("user_id") String userId, @Path("ticket_id") String ticketId,
                                  Callback<SupportTicket[]> callback);

    @POST("/api/users/{user_id}/support_tickets/{ticket_id}/comments")
    void addSupportTicketComment(@Path("user_id") String userId, @Path("ticket_id") String ticketId,
                                 @Body SupportTicketComment comment, Callback<SupportTicket> callback);

    /** A new player's account (first run): the server picks the username; the password is given. */
    @POST("/api/users")
    void createUser(@Body UserPatch user, Callback<User> callback);

    /** Sends a password reset to the account with this username or email. */
    @POST("/api/password_resets")
    void resetPassword(@Body UserPatch user, Callback<Response> callback);

    /** Buys the shoutout with the user's Z and makes it the active one. */
    @POST("/api/users/{user_id}/shoutouts/{shoutout_id}/purchase")
    void purchaseShoutout(@Path("user_id") String userId, @Path("shoutout_id") String shoutoutId,
                          @Body DummyRequest body, Callback<Shoutout> callback);

    /** The matches the user has played (completed, cancelled or still in progress), newest first. */
    @GET("/api/users/{user_id}/matches")
    void getMatches(@Path("user_id") String userId, Callback<Match[]> callback);

    /** A new match against the same opponents in the same tournament, for the user to play now. */
    @POST("/api/users/{user_id}/matches/{match_id}/rematch")
    void rematch(@Path("user_id") String userId, @Path("match_id") String matchId, @Body DummyRequest body,
                 Callback<Match> callback);

    @GET("/api/users/{user_id}/friends")
    void getFriends(@Path("user_id") String userId, Callback<UserProfile[]> callback);

    /** Claims an awarded trophy; its prize goes to the user's balance. */
    @POST("/api/users/{user_id}/trophies/{trophy_id}/claim")
    void claimTrophy(@Path("user_id") String userId, @Path("trophy_id") String trophyId, @Body DummyRequest body,
                     Callback<Trophy> callback);

    @GET("/api/users/{user_id}/transactions")
    void getTransactions(@Path("user_id") String userId, Callback<Transaction[]> callback);

    /** Withdraws cash; answers the user with the lowered balance (400 + error list above the balance). */
    @POST("/api/users/{user_id}/withdrawals")
    void withdraw(@Path("user_id") String userId, @Body Withdrawal withdrawal, Callback<User> callback);

    /** Sends the link that verifies the user's email. */
    @POST("/api/users/{user_id}/email_verifications")
    void sendEmailVerification(@Path("user_id") String userId, @Body DummyRequest body, Callback<Response> callback);

    /** The user's league: the current period, or once the ended period the user has not seen yet. */
    @GET("/api/users/{user_id}/leaderboard")
    void getLeaderboard(@Path("user_id") String userId, Callback<Leaderboard> callback);

    /** Buys one of a live event's ticket offers (its entries) with the user's cash; answers the user. */
    @POST("/api/users/{user_id}/tournaments/{tournament_id}/entries")
    void purchaseEntries(@Path("user_id") String userId, @Path("tournament_id") String tournamentId,
                         @Body Tournament.LiveEvent.TicketOffer offer, Callback<User> callback);

    /** A change of one balance: currency "cash", "z" or "ticketz"; a negative amount is a debit. */
    class Transaction {
        public String description;
        public String currency;
        public BigDecimal amount;
    }

    class Withdrawal {
        public BigDecimal amount;
    }

    /** Only the fields set are sent (Gson skips nulls). */
    class UserPatch {
        public String username;
        public String email;
        public String password;
        public String old_password;
        public Boolean email_opt_in;
    }

    /** An empty JSON body for calls that carry no data. */
    class DummyRequest {
    }

    /** A score at the moment it was reported: live (heartbeat) or final (submitScore). */
    class HeartbeatScore {
        public BigDecimal score;
        public String reportedAt;
    }
}
