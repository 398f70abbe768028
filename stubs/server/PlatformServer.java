// Stand-in for the platform's REST server: an in-memory HTTP server on 127.0.0.1 answering the paths of com.lanravo.api (OAuthApi, UserApi, LanravoApi) in snake_case JSON.
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Start it, point the host's {@code lanravo_server_url} meta-data at {@link #start()}'s URL, sign in
 * as a seeded user (lana / lana-pass, rival / rival-pass). {@link #state()} shows what tests read.
 */
public class PlatformServer {

    /** id, username, password of the seeded users. */
    private static final String[][] SEED_USERS = {{"1", "lana", "lana-pass"}, {"2", "rival", "rival-pass"}};

    private final Map<String, JsonObject> users = new LinkedHashMap<>();
    private final Map<String, String> passwords = new HashMap<>();
    private final Map<String, String> tokens = new HashMap<>();
    private final Map<String, JsonObject> tournaments = new LinkedHashMap<>();
    private final Map<String, List<String>> categories = new LinkedHashMap<>();
    private final Map<String, JsonObject> matches = new LinkedHashMap<>();
    private final Map<String, JsonArray> trophies = new HashMap<>();
    private final Map<String, Set<String>> ownedShoutouts = new HashMap<>();
    private final Map<String, JsonObject> tickets = new LinkedHashMap<>();
    private final Map<String, JsonArray> comments = new HashMap<>();
    private final Map<String, byte[]> avatars = new HashMap<>();
    private final Map<String, JsonArray> transactions = new HashMap<>();
    private final Map<String, List<String>> friends = new HashMap<>();
    /** Live-event entries bought, by user id then tournament id. */
    private final Map<String, JsonObject> entries = new HashMap<>();
    /** The league: Z won per user this period, the ended periods' boards, the period each user last saw. */
    private final Map<String, BigDecimal> periodWinnings = new HashMap<>();
    private final List<JsonObject> endedBoards = new ArrayList<>();
    private final Map<String, Integer> periodSeen = new HashMap<>();
    private final JsonArray heartbeats = new JsonArray();
    private final JsonArray pushTokens = new JsonArray();
    private final JsonArray passwordResets = new JsonArray();
    private JsonArray settings, adUnits, shoutouts, trophyCatalog, ticketSubjects, helpCategories, leaguePrizes;
    private JsonObject replaySettings, helpEntries;
    /** A 1x1 PNG at {@code <base>/images/tutorial.png} and {@code <base>/theme/assets/theme_images/*}, for image settings. */
    private final byte[] tutorialImage = Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg==");
    private int nextId = 100;

    private HttpServer http;
    private String baseUrl;
    private String method, path;
    private String failNext;

    public PlatformServer() {
        seed();
    }

    /** The seed data: users, tournaments and categories (with the live event, "30"), settings, ad units, replay settings, catalogs. */
    private void seed() {
        for (String[] u : SEED_USERS) {
            addUser(u[0], u[1], u[2], u[1] + "@example.com");
        }
        users.get("1").addProperty("cash_balance", 25.0);
        users.get("1").addProperty("z_balance", 500);
        friends.put("1", List.of("2"));
        friends.put("2", List.of("1"));
        tournament("10", "Z", "Quick Duel", false, 0, 20, 0, 36, false);
        tournament("11", "Z", "Practice", false, 0, 0, 0, 0, true);
        tournament("20", "CASH", "Cash Duel", true, 1.0, 0, 1.8, 0, false);
        // The live event: cash, with its ticket offers, the first one not valid.
        tournament("30", "LIVE", "Live Event", true, 0, 0, 10, 0, true);
        tournaments.get("30").add("live_event", object("{'ticket_offers':[{'title':'Free','amount':0,'entries':1},"
                + "{'title':'Starter','amount':1.0,'entries':3},{'title':'Pro','amount':2.5,'entries':10}]}"));
        settings = array("[{'key':'heartbeat.status','value':'ON'},{'key':'heartbeat.seconds','value':'5'},"
                + "{'key':'versus.maxPlayAgainZ','value':'3'},{'key':'versus.maxPlayAgainCash','value':'3'},"
                + "{'key':'cognito.region','value':'us-east-1'},{'key':'intro.video.length','value':'9'},{'key':'virtual_currency_only','value':'false'}]");
        leaguePrizes = array("[{'place':1,'amount':100},{'place':2,'amount':50},{'place':3,'amount':25}]");
        adUnits = array("[{'location':'match_end','keywords':'game','ad_units':[{'type':'AndroidPhone_portrait','unit':'phone-portrait-unit'},"
                + "{'type':'AndroidPhone_landscape','unit':'phone-landscape-unit'},{'type':'AndroidTablet_portrait','unit':'tablet-portrait-unit'},"
                + "{'type':'AndroidTablet_landscape','unit':'tablet-landscape-unit'}]}]");
        replaySettings = object("{'host':'127.0.0.1','port':'1935','login':'replay','password':'replay','application_name':'replays',"
                + "'network_protocol':'tcp','frame_rate':30,'bit_rate':500000,'share_base_url':'http://127.0.0.1/replays'}");
        shoutouts = array("[{'id':'1','text':'Good game!','price':0},{'id':'2','text':'Too easy.','price':50},{'id':'3','text':'Rematch?','price':100}]");
        trophyCatalog = array("[{'id':'1','name':'First Win','description':'Win a match','prize':{'type':'Z','amount':10}},"
                + "{'id':'2','name':'Welcome','description':'Sign up','prize':{'type':'ticketz','amount':5}}]");
        award("1", "2");
        ticketSubjects = array("['General question','Report Abuse','Payments']");
        helpCategories = array("[{'id':'1','title':'Getting started'},{'id':'2','title':'Payments'}]");
        helpEntries = object("{'1':[{'title':'How do I play?','body':'Pick a tournament and beat your rival.'}],"
                + "'2':[{'title':'How do I withdraw?','body':'Use the account screen.'}]}");
        JsonObject waiting = joinMatch("2", "10");
        submit("2", str(waiting, "id"), new BigDecimal(1200));
    }

    public synchronized String start() throws IOException {
        if (http == null) {
            http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            http.createContext("/", this::handle);
            http.start();
            baseUrl = "http://127.0.0.1:" + http.getAddress().getPort();
        }
        return baseUrl;
    }

    public synchronized void stop() {
        if (http != null) {
            http.stop(0);
            http = null;
        }
    }

    public synchronized String getBaseUrl() {
        return baseUrl;
    }

    /** Sets one game setting (GET /api/settings), as the platform's console would. */
    public synchronized void setSetting(String key, String value) {
        for (JsonElement cell : settings) {
            if (key.equals(str(cell.getAsJsonObject(), "key"))) {
                cell.getAsJsonObject().addProperty("value", value);
                return;
            }
        }
        JsonObject cell = new JsonObject();
        cell.addProperty("key", key);
        cell.addProperty("value", value);
        settings.add(cell);
    }

    /** The next request to that route (as "GET /api/me") fails with a server error, as an outage would. */
    public synchronized void failNext(String route) {
        failNext = route;
    }

    /** Support staff answers the user: one more unread support message. */
    public synchronized void addUnreadSupportMessage(String userId) {
        JsonObject user = users.get(userId);
        user.addProperty("unread_support_message_count", user.get("unread_support_message_count").getAsInt() + 1);
    }

    /** A copy of what tests read: users, tournaments, matches, heartbeats, support_tickets, comments (by ticket), push_tokens, password_resets, entries (by user). */
    public synchronized JsonObject state() {
        JsonObject s = new JsonObject();
        s.add("users", values(users));
        s.add("tournaments", values(tournaments));
        s.add("matches", values(matches));
        s.add("heartbeats", heartbeats);
        s.add("support_tickets", values(tickets));
        JsonObject byTicket = new JsonObject();
        comments.forEach(byTicket::add);
        s.add("comments", byTicket);
        s.add("push_tokens", pushTokens);
        s.add("password_resets", passwordResets);
        JsonObject entriesByUser = new JsonObject();
        entries.forEach(entriesByUser::add);
        s.add("entries", entriesByUser);
        return s.deepCopy();
    }

    /** The user's game in the match ends with this score (POST .../score, as that player's device sends it). */
    public synchronized JsonObject submitScore(String userId, String matchId, BigDecimal score) {
        return submit(userId, matchId, score).deepCopy();
    }

    /** Charges the entry fee and seats the user in the tournament's open match (or a new one). */
    public synchronized JsonObject joinMatch(String userId, String tournamentId) {
        JsonObject t = found(tournaments.get(tournamentId), "tournament_id");
        chargeFee(userId, t);
        for (JsonObject m : matches.values()) {
            if (tournamentId.equals(str(m, "tournament_id")) && !m.get("completed").getAsBoolean() && !m.get("cancelled").getAsBoolean() && !m.get("rematch").getAsBoolean()
                    && m.getAsJsonArray("players").size() < 2 && playerOf(m, userId) == null) {
                return seat(m, userId);
            }
        }
        return seat(newMatch(t, false), userId);
    }

    /** A finished round of the live event (tournament "30"), recorded, where rival (2) scored 1500 and lana (1) 900. */
    public synchronized JsonObject playLiveEvent() {
        return playMatch("30", 1500, 900);
    }

    /** A match of the tournament (no fee) that rival (2) and then lana (1) have played with these scores. */
    public synchronized JsonObject playMatch(String tournamentId, int rivalScore, int lanaScore) {
        JsonObject t = found(tournaments.get(tournamentId), "tournament_id");
        JsonObject m = seat(seat(newMatch(t, false), "2"), "1");
        m.addProperty("live_event", t.has("live_event"));
        submit("2", str(m, "id"), new BigDecimal(rivalScore));
        return submit("1", str(m, "id"), new BigDecimal(lanaScore));
    }

    /** A match of the tournament (no fee) that lana (1) played with this score, cancelled as no rival ever came. */
    public synchronized JsonObject cancelMatch(String tournamentId, int lanaScore) {
        JsonObject m = seat(newMatch(found(tournaments.get(tournamentId), "tournament_id"), false), "1");
        finish("1", str(m, "id")).addProperty("score", lanaScore);
        m.addProperty("cancelled", true);
        return m.deepCopy();
    }

    /**
     * Ends the league's current period: its top places get the league prizes, and each player's next
     * leaderboard read answers the ended board once.
     */
    public synchronized void endLeaguePeriod() {
        for (JsonElement e : board().getAsJsonArray("top_players")) {
            JsonObject p = e.getAsJsonObject();
            for (JsonElement prize : leaguePrizes) {
                if (prize.getAsJsonObject().get("place").getAsInt() == p.get("place").getAsInt()) {
                    pay(users.get(str(p, "user_id")), "z", num(prize.getAsJsonObject(), "amount"), "League prize");
                }
            }
        }
        endedBoards.add(board());
        periodWinnings.clear();
    }

    /** A ticket the user sent (as POST support_tickets makes it); returns its id. */
    public synchronized String openTicket(String userId, String subject, String message) {
        JsonObject ticket = new JsonObject();
        ticket.addProperty("subject", subject);
        ticket.addProperty("message", message);
        return str(newTicket(userId, ticket), "id");
    }

    /** The ticket's message is the first comment of its conversation, made at the same time. */
    private JsonObject newTicket(String userId, JsonObject ticket) {
        ticket.addProperty("user_id", userId);
        String id = str(withId(ticket), "id");
        tickets.put(id, ticket);
        comments.put(id, new JsonArray());
        ticket.add("created_at", addComment(id, str(ticket, "message")).get("created_at"));
        return ticket;
    }

    /** Support answers a ticket: the comment joins its conversation and its user has one more unread support message. */
    public synchronized void supportReply(String ticketId, String message) {
        addComment(ticketId, message);
        addUnreadSupportMessage(str(tickets.get(ticketId), "user_id"));
    }

    private JsonObject addComment(String ticketId, String message) {
        JsonObject comment = withId(new JsonObject());
        comment.addProperty("message", message);
        comment.addProperty("created_at", now());
        found(comments.get(ticketId), "ticket_id").add(comment);
        return comment;
    }

    /** The league's current period: every player by Z won, with places (equal winnings share a place). */
    private JsonObject board() {
        List<JsonObject> entries = new ArrayList<>();
        for (JsonObject u : users.values()) {
            JsonObject p = new JsonObject();
            p.add("user_id", u.get("id"));
            p.add("name", u.get("username"));
            p.add("picture_url", u.get("avatar_url"));
            p.addProperty("winnings", periodWinnings.getOrDefault(str(u, "id"), BigDecimal.ZERO));
            entries.add(p);
        }
        entries.sort((x, y) -> num(y, "winnings").compareTo(num(x, "winnings")));
        JsonArray top = new JsonArray();
        for (JsonObject p : entries) {
            int place = 1;
            for (JsonObject o : entries) {
                place += num(o, "winnings").compareTo(num(p, "winnings")) > 0 ? 1 : 0;
            }
            p.addProperty("place", place);
            top.add(p);
        }
        JsonObject b = object("{'z':true,'ended':false}");
        b.add("prizes", leaguePrizes.deepCopy());
        b.add("top_players", top);
        return b;
    }

    private static JsonObject withPlayer(JsonObject board, String userId) {
        for (JsonElement p : board.getAsJsonArray("top_players")) {
            if (userId.equals(str(p.getAsJsonObject(), "user_id"))) {
                board.add("player", p.deepCopy());
            }
        }
        return board;
    }

    private void chargeFee(String userId, JsonObject t) {
        boolean cash = t.get("cash").getAsBoolean();
        pay(found(users.get(userId), "user_id"), cash ? "cash" : "z", num(t, cash ? "cash_fee" : "z_fee").negate(),
                "Entry fee: " + str(t, "name"));
    }

    private JsonObject newMatch(JsonObject t, boolean rematch) {
        JsonObject m = object("{'players':[],'live_event':false,'completed':false,'cancelled':false,'can_challenge_rematch':false}");
        for (String key : new String[]{"name", "rules", "record_replay"}) {
            m.add(key, t.get(key));
        }
        m.add("tournament_id", t.get("id"));
        m.addProperty("rematch", rematch);
        m.addProperty("started_at", now());
        matches.put(str(withId(m), "id"), m);
        return m;
    }

    private JsonObject seat(JsonObject match, String userId) {
        JsonObject user = users.get(userId);
        JsonObject p = withId(object("{'started':true,'aborted':false,'winner':false,'tie':false,'score':0}"));
        p.addProperty("user_id", userId);
        p.add("name", user.get("username"));
        p.add("avatar_url", user.get("avatar_url"));
        p.add("thumbnail_url", user.get("avatar_url"));
        p.add("shoutout", user.get("shoutout"));
        match.getAsJsonArray("players").add(p);
        return match;
    }

    /** Adds the signed amount to the user's balance in that currency (cash, z, ticketz) and keeps the transaction. */
    private void pay(JsonObject user, String currency, BigDecimal amount, String description) {
        String balance = currency + "_balance";
        BigDecimal result = num(user, balance).add(amount);
        if (result.signum() < 0) {
            throw new Fail(400, balance, "Not enough funds");
        }
        if (amount.signum() != 0) {
            user.addProperty(balance, result);
            JsonObject t = new JsonObject();
            t.addProperty("description", description);
            t.addProperty("currency", currency);
            t.addProperty("amount", amount);
            transactions.computeIfAbsent(str(user, "id"), id -> new JsonArray()).add(t);
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        int status = 200;
        String type = "application/json";
        byte[] out;
        try {
            Object result;
            synchronized (this) {
                method = ex.getRequestMethod();
                path = ex.getRequestURI().getPath();
                result = route(ex.getRequestHeaders(), query(ex.getRequestURI().getRawQuery()),
                        ex.getRequestBody().readAllBytes());
            }
            if (result instanceof byte[]) {
                type = "image/jpeg";
                out = (byte[]) result;
            } else {
                out = String.valueOf(result == null ? "{}" : result).getBytes(StandardCharsets.UTF_8);
            }
        } catch (RuntimeException e) {
            Fail f = e instanceof Fail ? (Fail) e : new Fail(500, "server", String.valueOf(e));
            status = f.status;
            JsonObject error = new JsonObject();
            error.addProperty("param", f.param);
            error.addProperty("message", f.getMessage());
            JsonArray errors = new JsonArray();
            errors.add(error);
            out = errors.toString().getBytes(StandardCharsets.UTF_8);
        }
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, out.length);
        ex.getResponseBody().write(out);
        ex.close();
    }

    private Object route(Headers headers, Map<String, String> q, byte[] raw) {
        String text = new String(raw, StandardCharsets.UTF_8);
        String[] a;
        if (failNext != null && at(failNext) != null) {
            failNext = null;
            throw new Fail(500, "server", "Unavailable");
        }
        if (at("POST /oauth/token") != null) {
            return grant(query(text));
        }
        if (at("POST /api/users") != null) {
            return createUser(body(text));
        }
        if (at("POST /api/password_resets") != null) {
            return resetPassword(body(text));
        }
        if ((a = at("GET /avatars/*")) != null) {
            return found(avatars.get(a[0].replace(".jpg", "")), "avatar");
        }
        if (at("GET /theme/assets/theme_images/*") != null || at("GET /images/tutorial.png") != null) {
            return tutorialImage;
        }
        if (at("GET /help/categories") != null) {
            return helpCategories;
        }
        if ((a = at("GET /help/categories/*")) != null) {
            return found(helpEntries.get(a[0]), "category");
        }
        String auth = headers.getFirst("Authorization");
        String me = auth == null ? null : tokens.get(auth.replace("Bearer ", ""));
        if (me == null && (path.startsWith("/api/users/") || path.equals("/api/me"))) {
            throw new Fail(401, "authorization", "Sign in first");
        }
        if (at("GET /api/me") != null) {
            return users.get(me);
        }
        if ((a = at("GET /api/users/*")) != null) {
            return found(users.get(a[0]), "user_id");
        }
        if ((a = at("PUT /api/users/*")) != null) {
            return updateUser(found(users.get(a[0]), "user_id"), body(text));
        }
        if ((a = at("PUT /api/users/*/avatar")) != null) {
            JsonObject user = found(users.get(a[0]), "user_id");
            avatars.put(a[0], raw);
            user.addProperty("avatar_url", baseUrl + "/avatars/" + a[0] + ".jpg?v=" + nextId++);
            return user;
        }
        if ((a = at("GET /api/users/*/profile")) != null) {
            return profile(a[0]);
        }
        if ((a = at("POST /api/users/*/checkin")) != null) {
            JsonObject user = found(users.get(a[0]), "user_id");
            user.addProperty("last_checkin_at", now());
            user.addProperty("checkins", user.has("checkins") ? user.get("checkins").getAsInt() + 1 : 1);
            return null;
        }
        if ((a = at("POST /api/users/*/push_tokens")) != null) {
            JsonObject token = body(text);
            token.addProperty("user_id", a[0]);
            pushTokens.add(token);
            return null;
        }
        if ((a = at("GET /api/users/*/matches")) != null) {
            List<JsonObject> played = new ArrayList<>();
            for (JsonObject m : matches.values()) {
                JsonObject p = playerOf(m, a[0]);
                if (p != null && !p.get("started").getAsBoolean()) {
                    played.add(0, m);
                }
            }
            JsonArray list = new JsonArray();
            played.forEach(list::add);
            return list;
        }
        if ((a = at("POST /api/users/*/matches/*/rematch")) != null) {
            JsonObject old = found(matches.get(a[1]), "match_id");
            if (!old.get("completed").getAsBoolean() || playerOf(old, a[0]) == null) {
                throw new Fail(400, "match_id", "No rematch for this match");
            }
            JsonObject t = tournaments.get(str(old, "tournament_id"));
            chargeFee(a[0], t);
            JsonObject m = seat(newMatch(t, true), a[0]);
            for (JsonElement e : old.getAsJsonArray("players")) {
                if (!a[0].equals(str(e.getAsJsonObject(), "user_id"))) {
                    seat(m, str(e.getAsJsonObject(), "user_id"));
                }
            }
            return m;
        }
        if ((a = at("GET /api/users/*/matches/*")) != null) {
            return pageOfPlayers(found(matches.get(a[1]), "match_id"), q);
        }
        if ((a = at("POST /api/users/*/matches/*/score")) != null) {
            return submit(a[0], a[1], num(body(text), "score"));
        }
        if ((a = at("POST /api/users/*/matches/*/abort")) != null) {
            return abort(a[0], a[1]);
        }
        if ((a = at("POST /api/users/*/matches/*/players/*/heartbeats")) != null) {
            JsonObject player = playerOf(found(matches.get(a[1]), "match_id"), a[0]);
            if (player == null || !a[2].equals(str(player, "id"))) {
                throw new Fail(404, "player_id", "No such player in this match");
            }
            JsonObject beat = body(text);
            beat.addProperty("match_id", a[1]);
            beat.addProperty("player_id", a[2]);
            heartbeats.add(withId(beat));
            return beat;
        }
        if ((a = at("POST /api/users/*/tournaments/*/entries")) != null) {
            JsonObject user = found(users.get(a[0]), "user_id");
            JsonObject t = found(tournaments.get(a[1]), "tournament_id"), offer = body(text);
            if (!t.has("live_event") || num(offer, "amount").signum() <= 0 || num(offer, "entries").signum() <= 0
                    || !t.getAsJsonObject("live_event").getAsJsonArray("ticket_offers").contains(offer)) {
                throw new Fail(400, "offer", "No such offer in this event");
            }
            pay(user, "cash", num(offer, "amount").negate(), "Entries: " + str(t, "name"));
            JsonObject mine = entries.computeIfAbsent(a[0], id -> new JsonObject());
            mine.addProperty(a[1], num(mine, a[1]).add(num(offer, "entries")));
            return user;
        }
        if ((a = at("GET /api/users/*/trophies")) != null) {
            return userTrophies(a[0]);
        }
        if ((a = at("POST /api/users/*/trophies/*/claim")) != null) {
            return claimTrophy(a[0], a[1]);
        }
        if ((a = at("GET /api/users/*/friends")) != null) {
            JsonArray list = new JsonArray();
            found(users.get(a[0]), "user_id");
            for (String id : friends.getOrDefault(a[0], List.of())) {
                list.add(profile(id));
            }
            return list;
        }
        if ((a = at("GET /api/users/*/transactions")) != null) {
            List<JsonElement> list = new ArrayList<>(transactions.getOrDefault(a[0], new JsonArray()).asList());
            java.util.Collections.reverse(list);
            JsonArray newestFirst = new JsonArray();
            list.forEach(newestFirst::add);
            return newestFirst;
        }
        if ((a = at("POST /api/users/*/withdrawals")) != null) {
            JsonObject user = found(users.get(a[0]), "user_id");
            BigDecimal amount = num(body(text), "amount");
            if (amount.signum() <= 0 || amount.compareTo(num(user, "cash_balance")) > 0) {
                throw new Fail(400, "amount", "Enter an amount up to your cash balance");
            }
            pay(user, "cash", amount.negate(), "Withdrawal");
            return user;
        }
        if ((a = at("POST /api/users/*/email_verifications")) != null) {
            JsonObject user = found(users.get(a[0]), "user_id");
            if (str(user, "email") == null) {
                throw new Fail(400, "email", "There is no email to verify");
            }
            user.addProperty("email_verified", true);
            return null;
        }
        if ((a = at("GET /api/users/*/leaderboard")) != null) {
            found(users.get(a[0]), "user_id");
            int seen = periodSeen.getOrDefault(a[0], endedBoards.size());
            periodSeen.put(a[0], endedBoards.size());
            if (seen < endedBoards.size()) {
                JsonObject ended = endedBoards.get(seen).deepCopy();
                ended.addProperty("ended", true);
                return withPlayer(ended, a[0]);
            }
            return withPlayer(board(), a[0]);
        }
        if ((a = at("GET /api/users/*/shoutouts")) != null) {
            return shoutoutsOf(a[0]);
        }
        if ((a = at("PUT /api/users/*/shoutouts/*")) != null) {
            return activateShoutout(a[0], a[1], false);
        }
        if ((a = at("POST /api/users/*/shoutouts/*/purchase")) != null) {
            return activateShoutout(a[0], a[1], true);
        }
        if ((a = at("GET /api/users/*/support_tickets")) != null) {
            JsonArray mine = new JsonArray();
            for (JsonObject t : tickets.values()) {
                if (a[0].equals(str(t, "user_id"))) {
                    mine.add(t);
                }
            }
            return mine;
        }
        if ((a = at("POST /api/users/*/support_tickets")) != null) {
            return newTicket(a[0], body(text));
        }
        if ((a = at("GET /api/users/*/support_tickets/*/comments")) != null) {
            return found(comments.get(a[1]), "ticket_id");
        }
        if ((a = at("POST /api/users/*/support_tickets/*/comments")) != null) {
            return addComment(a[1], str(body(text), "message"));
        }
        if (at("GET /api/settings") != null) {
            return settings;
        }
        if (at("GET /api/ad_units") != null || at("GET /api/matches/*/ad_units") != null) {
            return adUnits;
        }
        if (at("GET /api/replay_settings") != null) {
            return replaySettings;
        }
        if (at("GET /api/tournament_categories") != null) {
            JsonArray result = new JsonArray();
            for (Map.Entry<String, List<String>> c : categories.entrySet()) {
                JsonObject category = new JsonObject();
                category.addProperty("type", c.getKey());
                JsonArray list = new JsonArray();
                for (String id : c.getValue()) {
                    list.add(tournaments.get(id));
                }
                category.add("tournaments", list);
                result.add(category);
            }
            return result;
        }
        if ((a = at("GET /api/tournaments/*")) != null) {
            return found(tournaments.get(a[0]), "tournament_id");
        }
        if (at("GET /api/support_info") != null) {
            JsonObject info = new JsonObject();
            info.add("ticket_subjects", ticketSubjects);
            info.addProperty("help_categories_url", baseUrl + "/help/categories");
            return info;
        }
        throw new Fail(404, "path", "No such path: " + method + " " + path);
    }

    private JsonObject grant(Map<String, String> form) {
        if (!"password".equals(form.get("grant_type"))) {
            throw new Fail(400, "grant_type", "Unsupported grant type");
        }
        JsonObject user = byName(form.get("username"));
        if (user == null || !passwords.get(str(user, "id")).equals(form.get("password"))) {
            throw new Fail(400, "password", "Incorrect username or password");
        }
        String token = UUID.randomUUID().toString();
        tokens.put(token, str(user, "id"));
        JsonObject grant = new JsonObject();
        grant.addProperty("access_token", token);
        grant.addProperty("refresh_token", UUID.randomUUID().toString());
        grant.addProperty("expires_in", 86400);
        return grant;
    }

    private JsonObject createUser(JsonObject patch) {
        String password = str(patch, "password");
        if (password == null || password.isEmpty()) {
            throw new Fail(400, "password", "A password is required");
        }
        String id = String.valueOf(nextId++);
        String name = str(patch, "username");
        if (name == null || byName(name) != null) {
            name = "Player" + id;
        }
        return addUser(id, name, password, str(patch, "email"));
    }

    private JsonObject resetPassword(JsonObject patch) {
        JsonObject user = byName(str(patch, "username") != null ? str(patch, "username") : str(patch, "email"));
        if (user == null) {
            throw new Fail(400, "username", "No account with that username or email");
        }
        JsonObject reset = new JsonObject();
        reset.add("user_id", user.get("id"));
        passwordResets.add(reset);
        return null;
    }

    private JsonObject updateUser(JsonObject user, JsonObject patch) {
        String id = str(user, "id");
        String email = str(patch, "email");
        if (email != null && (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+") || (byName(email) != null && byName(email) != user))) {
            throw new Fail(400, "email", "That email is not valid or is already used");
        }
        String name = str(patch, "username");
        if (name != null && !name.equals(str(user, "username"))) {
            if (!user.get("can_update_username").getAsBoolean()) {
                throw new Fail(400, "username", "The username can be changed only once");
            }
            if (name.trim().isEmpty() || byName(name) != null) {
                throw new Fail(400, "username", "That username is taken");
            }
            user.addProperty("username", name);
            user.addProperty("can_update_username", false);
        }
        if (str(patch, "password") != null) {
            if (!passwords.get(id).equals(str(patch, "old_password"))) {
                throw new Fail(400, "old_password", "The current password is wrong");
            }
            passwords.put(id, str(patch, "password"));
        }
        if (email != null && !email.equals(str(user, "email"))) {
            user.addProperty("email", email);
            user.addProperty("email_verified", false);
        }
        if (patch.has("email_opt_in")) {
            user.add("email_opt_in", patch.get("email_opt_in"));
        }
        return user;
    }

    private JsonObject profile(String userId) {
        JsonObject user = found(users.get(userId), "user_id");
        int earned = 0, unclaimed = 0;
        for (JsonElement e : userTrophies(userId)) {
            JsonObject t = e.getAsJsonObject();
            earned += t.get("awarded").getAsBoolean() ? 1 : 0;
            unclaimed += t.get("awarded").getAsBoolean() && !t.get("claimed").getAsBoolean() ? 1 : 0;
        }
        JsonObject p = new JsonObject();
        for (String key : new String[]{"id", "username", "avatar_url", "joined_date", "shoutout"}) {
            p.add(key, user.get(key));
        }
        p.addProperty("trophies_earned", earned);
        p.addProperty("trophies_total", trophyCatalog.size());
        p.addProperty("trophies_awarded", unclaimed);
        return p;
    }

    private JsonArray userTrophies(String userId) {
        found(users.get(userId), "user_id");
        return trophies.computeIfAbsent(userId, id -> {
            JsonArray list = trophyCatalog.deepCopy();
            for (JsonElement t : list) {
                t.getAsJsonObject().addProperty("awarded", false);
                t.getAsJsonObject().addProperty("claimed", false);
            }
            return list;
        });
    }

    private void award(String userId, String trophyId) {
        trophy(userId, trophyId).addProperty("awarded", true);
    }

    private JsonObject trophy(String userId, String trophyId) {
        for (JsonElement t : userTrophies(userId)) {
            if (trophyId.equals(str(t.getAsJsonObject(), "id"))) {
                return t.getAsJsonObject();
            }
        }
        throw new Fail(404, "trophy_id", "No such trophy");
    }

    /** Claims an awarded trophy: its prize goes to the user's balance (also a test hook). */
    public synchronized JsonObject claimTrophy(String userId, String trophyId) {
        JsonObject t = trophy(userId, trophyId);
        if (!t.get("awarded").getAsBoolean() || t.get("claimed").getAsBoolean()) {
            throw new Fail(400, "trophy_id", "Nothing to claim");
        }
        JsonObject prize = t.getAsJsonObject("prize");
        pay(users.get(userId), str(prize, "type").toLowerCase(), num(prize, "amount"), "Trophy: " + str(t, "name"));
        t.addProperty("claimed", true);
        return t;
    }

    /** Owned shoutouts first (the screen counts the leading owned ones). */
    private JsonArray shoutoutsOf(String userId) {
        found(users.get(userId), "user_id");
        JsonArray owned = new JsonArray(), others = new JsonArray();
        for (JsonElement s : shoutouts) {
            JsonObject copy = s.getAsJsonObject().deepCopy();
            boolean isOwned = owns(userId, str(copy, "id"));
            copy.addProperty("owned", isOwned);
            copy.addProperty("active", str(copy, "text").equals(str(users.get(userId), "shoutout")));
            (isOwned ? owned : others).add(copy);
        }
        owned.addAll(others);
        return owned;
    }

    private boolean owns(String userId, String shoutoutId) {
        return num(shoutout(shoutoutId), "price").signum() == 0
                || ownedShoutouts.getOrDefault(userId, new HashSet<>()).contains(shoutoutId);
    }

    private JsonObject shoutout(String id) {
        for (JsonElement s : shoutouts) {
            if (id.equals(str(s.getAsJsonObject(), "id"))) {
                return s.getAsJsonObject();
            }
        }
        throw new Fail(404, "shoutout_id", "No such shoutout");
    }

    private JsonObject activateShoutout(String userId, String shoutoutId, boolean buy) {
        JsonObject user = found(users.get(userId), "user_id");
        JsonObject s = shoutout(shoutoutId).deepCopy();
        if (buy && !owns(userId, shoutoutId)) {
            pay(user, "z", num(s, "price").negate(), "Shoutout: " + str(s, "text"));
            ownedShoutouts.computeIfAbsent(userId, id -> new HashSet<>()).add(shoutoutId);
        } else if (!owns(userId, shoutoutId)) {
            throw new Fail(400, "shoutout_id", "The shoutout is not owned");
        }
        user.add("shoutout", s.get("text"));
        s.addProperty("owned", true);
        s.addProperty("active", true);
        return s;
    }

    private JsonObject submit(String userId, String matchId, BigDecimal score) {
        JsonObject p = finish(userId, matchId);
        p.addProperty("score", score);
        return decide(matches.get(matchId));
    }

    private JsonObject abort(String userId, String matchId) {
        finish(userId, matchId).addProperty("aborted", true);
        return decide(matches.get(matchId));
    }

    private JsonObject finish(String userId, String matchId) {
        JsonObject p = playerOf(found(matches.get(matchId), "match_id"), userId);
        if (p == null || !p.get("started").getAsBoolean()) {
            throw new Fail(400, "match_id", "No game in progress in this match");
        }
        p.addProperty("started", false);
        // The last game to end in it dates the match, while others still play and once it is decided.
        matches.get(matchId).addProperty("finished_at", now());
        if (matches.get(matchId).get("record_replay").getAsBoolean()) {
            p.addProperty("replay_url", str(replaySettings, "share_base_url") + "/" + matchId + "/" + str(p, "id") + ".mp4");
        }
        return p;
    }

    /** Once both seats have finished: positions by score (aborted last), the winner and the prize. */
    private JsonObject decide(JsonObject match) {
        JsonArray players = match.getAsJsonArray("players");
        for (JsonElement e : players) {
            if (e.getAsJsonObject().get("started").getAsBoolean()) {
                return match;
            }
        }
        if (players.size() < 2) {
            return match;
        }
        JsonObject t = tournaments.get(str(match, "tournament_id"));
        boolean cash = t.get("cash").getAsBoolean();
        List<JsonObject> winners = new ArrayList<>();
        for (JsonElement e : players) {
            JsonObject p = e.getAsJsonObject();
            int position = 1;
            for (JsonElement o : players) {
                position += rank(o.getAsJsonObject()).compareTo(rank(p)) > 0 ? 1 : 0;
            }
            p.addProperty("position", position);
            if (position == 1 && !p.get("aborted").getAsBoolean()) {
                winners.add(p);
            }
        }
        for (JsonObject w : winners) {
            BigDecimal prize = num(t, cash ? "total_cash_prize" : "total_z_prize").divide(new BigDecimal(winners.size()));
            String userId = str(w, "user_id");
            w.addProperty("winner", true);
            w.addProperty("tie", winners.size() > 1);
            w.addProperty(cash ? "cash_prize" : "z_prize", prize);
            pay(users.get(userId), cash ? "cash" : "z", prize, "Prize: " + str(t, "name"));
            if (!cash) {
                periodWinnings.merge(userId, prize, BigDecimal::add);
            }
            award(userId, "1");
        }
        match.addProperty("completed", true);
        match.addProperty("can_challenge_rematch", true);
        return match;
    }

    private static BigDecimal rank(JsonObject p) {
        return p.get("aborted").getAsBoolean() ? new BigDecimal(-1) : num(p, "score");
    }

    private static JsonObject pageOfPlayers(JsonObject match, Map<String, String> q) {
        JsonObject copy = match.deepCopy();
        List<JsonElement> players = copy.getAsJsonArray("players").asList();
        String sort = q.get("players_sort");
        if (sort != null) {
            players.sort((x, y) -> num(x.getAsJsonObject(), sort).compareTo(num(y.getAsJsonObject(), sort))
                    * ("desc".equalsIgnoreCase(q.get("players_order")) ? -1 : 1));
        }
        int from = Math.min(players.size(), Integer.parseInt(q.getOrDefault("players_offset", "0")));
        int to = Math.min(players.size(), from + Integer.parseInt(q.getOrDefault("players_per_page", "" + players.size())));
        JsonArray page = new JsonArray();
        players.subList(from, to).forEach(page::add);
        copy.add("players", page);
        return copy;
    }

    private JsonObject addUser(String id, String username, String password, String email) {
        JsonObject u = object("{'email_verified':false,'can_update_username':true,'cash_balance':0,'z_balance':100,'ticketz_balance':0,"
                + "'unread_support_message_count':0,'unread_chat_message_count':0,'show_support_messages':true,'shoutout':'Good game!'}");
        u.addProperty("id", id);
        u.addProperty("username", username);
        u.addProperty("email", email);
        u.addProperty("joined_date", now());
        users.put(id, u);
        passwords.put(id, password);
        return u;
    }

    /** Also kept, beyond the Tournament model: name, rules and record_replay, which its matches take. */
    private void tournament(String id, String type, String name, boolean cash, double cashFee, int zFee, double cashPrize,
                            int zPrize, boolean recordReplay) {
        JsonObject t = object("{'custom_prize':false,'rules':[{'name':'time_limit','value':'60'}]}");
        t.addProperty("id", id);
        t.addProperty("name", name);
        t.addProperty("cash", cash);
        t.addProperty("z", !cash);
        t.addProperty("cash_fee", cashFee);
        t.addProperty("z_fee", zFee);
        t.addProperty("total_cash_prize", cashPrize);
        t.addProperty("total_z_prize", zPrize);
        t.addProperty("record_replay", recordReplay);
        tournaments.put(id, t);
        categories.computeIfAbsent(type, k -> new ArrayList<>()).add(id);
    }

    private JsonObject byName(String name) {
        for (JsonObject u : users.values()) {
            if (name != null && (name.equalsIgnoreCase(str(u, "username")) || name.equalsIgnoreCase(str(u, "email")))) {
                return u;
            }
        }
        return null;
    }

    private static JsonObject playerOf(JsonObject match, String userId) {
        for (JsonElement e : match.getAsJsonArray("players")) {
            if (userId.equals(str(e.getAsJsonObject(), "user_id"))) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    private JsonObject withId(JsonObject o) {
        o.addProperty("id", String.valueOf(nextId++));
        return o;
    }

    /** The wildcard segments when this request is {@code "METHOD /path/with/*"}, else null. */
    private String[] at(String route) {
        String[] r = route.split(" ");
        String[] want = r[1].split("/"), got = path.split("/");
        if (!r[0].equals(method) || want.length != got.length) {
            return null;
        }
        List<String> found = new ArrayList<>();
        for (int i = 0; i < want.length; i++) {
            if (want[i].equals("*")) {
                found.add(got[i]);
            } else if (!want[i].equals(got[i])) {
                return null;
            }
        }
        return found.toArray(new String[0]);
    }

    private static <T> T found(T value, String param) {
        if (value == null) {
            throw new Fail(404, param, "Not found");
        }
        return value;
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw != null && !raw.isEmpty()) {
            for (String pair : raw.split("&")) {
                String[] kv = pair.split("=", 2);
                q.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                        kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
        }
        return q;
    }

    private static JsonObject body(String text) {
        return text.isEmpty() ? new JsonObject() : JsonParser.parseString(text).getAsJsonObject();
    }

    private static JsonObject object(String singleQuoted) {
        return JsonParser.parseString(singleQuoted).getAsJsonObject();
    }

    private static JsonArray array(String singleQuoted) {
        return JsonParser.parseString(singleQuoted).getAsJsonArray();
    }

    private static JsonArray values(Map<String, JsonObject> map) {
        JsonArray a = new JsonArray();
        map.values().forEach(a::add);
        return a;
    }

    private static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    private static BigDecimal num(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? BigDecimal.ZERO : e.getAsBigDecimal();
    }

    private static String now() {
        return Instant.now().truncatedTo(ChronoUnit.SECONDS).toString();
    }

    private static class Fail extends RuntimeException {
        final int status;
        final String param;

        Fail(int status, String param, String message) {
            super(message);
            this.status = status;
            this.param = param;
        }
    }
}
