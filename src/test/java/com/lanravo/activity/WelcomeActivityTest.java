/*
 * Robolectric tests that drive WelcomeActivity down each of its entry paths: first-run account
 * creation with an avatar, silent and picker sign-in from saved accounts, manual sign-in and its
 * errors, password reset, welcome-back, and recreation. Each test checks the outcome through the
 * HomeActivity intent that was started, the grant and user stored in preferences, the credentials
 * saved by AccountAuthController, and the JSON state kept by host.server. Activities are built and
 * the main looper idled so that posted work runs before any view is queried. Asynchronous replies
 * are awaited by polling conditions with TestHost.waitFor. A request can be made to fail once with
 * host.server.failOnce, armed before the action that sends it.
 */
package com.lanravo.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.chauthai.swipereveallayout.SwipeRevealLayout;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.lanravo.Lanravo;
import com.lanravo.R;
import com.lanravo.TestHost;
import com.lanravo.api.ApiClient;
import com.lanravo.api.LanravoCallback;
import com.lanravo.api.OAuthApi;
import com.lanravo.api.SingletonBus;
import com.lanravo.fragment.dialog.ProgressModalDialog;
import com.lanravo.model.Tournament;
import com.lanravo.model.User;
import com.lanravo.sso.AccountAuthController;
import com.lanravo.util.LanravoPreferences;
import com.lanravo.util.LanravoUserPreferences;
import com.squareup.otto.Subscribe;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import retrofit.LanravoError;

@RunWith(RobolectricTestRunner.class)
public class WelcomeActivityTest {
    /**
     * Supplies host.app and host.server. Several tests assume that server knows user "1", named
     * lana, with password lana-pass.
     */
    @Rule
    public TestHost host = new TestHost();

    @Test
    public void firstRunMakesTheAccountAndOpensHomeWithTheFirstMatch() {
        WelcomeActivity welcome = welcome();
        welcome.findViewById(R.id.skz_welcome_get_started).performClick();
        // The back button becoming visible marks that the intro slides have started after Get
        // Started was tapped.
        TestHost.waitFor(() -> welcome.findViewById(R.id.skz_ftue_back_btn) != null && welcome.findViewById(R.id.skz_ftue_back_btn).isShown());
        // The slides last intro.video.length (9) seconds, then the avatar screen shows.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        // The avatar screen pre-fills a generated name. It must match the stored user, and the
        // generated password kept in the settings file must be the credential saved under that
        // name.
        TextView username = welcome.findViewById(R.id.skz_username);
        String generated = username.getText().toString();
        assertEquals(generated, LanravoUserPreferences.instance(welcome).getUser().getUsername());
        String password = welcome.getSharedPreferences(LanravoPreferences.SETTINGS_FILE_NAME, Context.MODE_PRIVATE)
                .getString("generated_password", null);
        assertEquals(password, AccountAuthController.getInstance(welcome).getUserCredential(generated));
        // Back on the avatar screen must not finish the activity; the welcome-back test expects
        // the opposite from the sign-in screen.
        welcome.onBackPressed();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(welcome.isFinishing());

        // Renaming before Next must rename the user on the server and re-key the saved credential
        // from the generated name to "Ace" with the same password.
        username.setText("Ace");
        welcome.findViewById(R.id.skz_btn_next).performClick();
        Intent home = started(welcome);
        assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
        assertTrue(home.getBooleanExtra(HomeActivity.BEGIN_FTUE_MATCH, false));
        // FTUE_TOURNAMENT carries a Tournament as JSON, so it is parsed back with the same Gson to
        // read its id.
        assertEquals("11", Lanravo.GSON.fromJson(home.getStringExtra(HomeActivity.FTUE_TOURNAMENT), Tournament.class).getId());
        assertEquals("Ace", serverUser(LanravoUserPreferences.instance(welcome).getUser().getId()).get("username").getAsString());
        assertEquals(password, AccountAuthController.getInstance(welcome).getUserCredential("Ace"));
    }

    @Test
    public void theAvatarScreenChecksTheNameBeforeAnUploadAndRecoversFromAFailedOne() throws Exception {
        WelcomeActivity welcome = welcome();
        welcome.findViewById(R.id.skz_welcome_get_started).performClick();
        TestHost.waitFor(() -> welcome.findViewById(R.id.skz_ftue_back_btn) != null && welcome.findViewById(R.id.skz_ftue_back_btn).isShown());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        // Writes a real 8x8 PNG so the picker result below points at a file that can be decoded.
        File picture = new File(welcome.getCacheDir(), "picture.png");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        welcome.findViewById(R.id.skz_avatar_choose).performClick();
        // Answers the chooser intent started by the click with RESULT_OK and the file's URI, as a
        // picker app would.
        shadowOf(welcome).receiveResult(shadowOf(welcome).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(picture)));
        // Each poll advances the looper clock by 200 ms so queued image work can deliver the
        // drawable.
        TestHost.waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            return ((ImageView) welcome.findViewById(R.id.skz_avatar)).getDrawable() != null;
        });
        TextView username = welcome.findViewById(R.id.skz_username);
        String generated = username.getText().toString();
        // A one-letter name must be refused with the too-short message before any upload is tried.
        username.setText("A");
        welcome.findViewById(R.id.skz_btn_next).performClick();
        TestHost.waitFor(() -> dialogText().contains(welcome.getString(R.string.skz_username_length_too_short)));
        ShadowDialog.getLatestDialog().dismiss();

        username.setText(generated);
        // Only the next avatar PUT fails, so the error dialog must appear with the progress dialog
        // gone, and the second Next below must succeed.
        host.server.failOnce("PUT /api/users/*/avatar");
        welcome.findViewById(R.id.skz_btn_next).performClick();
        TestHost.waitFor(() -> dialogText().contains(welcome.getString(R.string.skz_update_avatar_error)));
        assertNull(welcome.getSupportFragmentManager().findFragmentByTag(ProgressModalDialog.class.getCanonicalName()));
        welcome.findViewById(R.id.skz_btn_next).performClick();
        assertEquals(HomeActivity.class.getName(), started(welcome).getComponent().getClassName());
        assertEquals(generated, serverUser(LanravoUserPreferences.instance(welcome).getUser().getId()).get("username").getAsString());
    }

    @Test
    public void oneSavedAccountSignsInSilently() {
        AccountAuthController.getInstance(host.app).addAccount(user("1", "lana"), "lana-pass");
        WelcomeActivity welcome = welcome();
        Intent home = started(welcome);
        assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
        assertTrue(home.getBooleanExtra(HomeActivity.USER_DID_LOGIN, false));
        assertNotNull(LanravoPreferences.instance(welcome).getGrant());
        assertEquals("lana", LanravoUserPreferences.instance(welcome).getUser().getUsername());
    }

    @Test
    public void aSavedAccountWhosePasswordChangedGetsTheWelcome() {
        AccountAuthController.getInstance(host.app).addAccount(user("1", "lana"), "old-pass");
        WelcomeActivity welcome = welcome();
        TestHost.waitFor(() -> welcome.findViewById(R.id.skz_welcome_get_started) != null);
        assertTrue(welcome.findViewById(R.id.skz_welcome_get_started).isShown());
        assertNull(LanravoPreferences.instance(welcome).getGrant());
    }

    @Test
    public void severalSavedAccountsShowThePickerWhereARowIsDeletedAndTheChosenSignsIn() {
        AccountAuthController accounts = AccountAuthController.getInstance(host.app);
        accounts.addAccount(user("1", "lana"), "lana-pass");
        accounts.addAccount(user("2", "rival"), "rival-pass");
        accounts.addAccount(user("3", "gone"), "gone-pass");
        WelcomeActivity welcome = welcome();
        // Three accounts open a picker dialog. The test expects the rows in the order the accounts
        // were added, so index 2 is "gone".
        SwipeRevealLayout gone = (SwipeRevealLayout) pickerRows().getChildAt(2);
        // open() swipes the row to reveal child 0, the delete control; its confirmation dialog's
        // positive button removes the account.
        gone.open();
        gone.getChildAt(0).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, accounts.getAccountCount());
        // The list is fetched again and idled so that its children reflect the two remaining
        // accounts.
        ListView rows = pickerRows();
        assertEquals(2, rows.getChildCount());
        // Row 1 is now "rival". Tapping it raises a confirmation dialog whose positive button
        // signs in.
        rows.getChildAt(1).findViewById(R.id.account_picker_cell_layout).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(HomeActivity.class.getName(), started(welcome).getComponent().getClassName());
        assertNotNull(LanravoPreferences.instance(welcome).getGrant());
        assertEquals("rival", LanravoUserPreferences.instance(welcome).getUser().getUsername());
    }

    @Test
    public void signInWithTheRightPasswordOpensHome() {
        WelcomeActivity welcome = welcome();
        View signIn = signIn(welcome, "lana", "lana-pass");
        signIn.findViewById(R.id.sign_in).performClick();
        Intent home = started(welcome);
        assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
        assertTrue(home.getBooleanExtra(HomeActivity.USER_DID_LOGIN, false));
        assertEquals("lana", LanravoUserPreferences.instance(welcome).getUser().getUsername());
        assertEquals("lana-pass", AccountAuthController.getInstance(welcome).getUserCredential("lana"));
        // The check-in reaches the server after HomeActivity is launched, so it is polled for
        // rather than asserted at once.
        TestHost.waitFor(() -> serverUser("1").has("last_checkin_at"));
    }

    @Test
    public void aWrongOrMissingPasswordShowsTheSignInError() {
        WelcomeActivity welcome = welcome();
        // A wrong password and an empty one must each show the sign-in error and re-enable the
        // button. Dismissing and idling lets the next round start clean.
        for (String password : new String[]{"wrong", ""}) {
            View signIn = signIn(welcome, "lana", password);
            signIn.findViewById(R.id.sign_in).performClick();
            TestHost.waitFor(() -> welcome.getSupportFragmentManager().findFragmentByTag("sign_in_error_dialog") != null);
            assertTrue(dialogText().contains(welcome.getString(R.string.skz_sign_in_error_prompt)));
            assertTrue(signIn.findViewById(R.id.sign_in).isEnabled());
            ShadowDialog.getLatestDialog().dismiss();
            shadowOf(Looper.getMainLooper()).idle();
        }
        // After both failures there is no grant and no started activity.
        assertNull(LanravoPreferences.instance(welcome).getGrant());
        assertNull(shadowOf(welcome).getNextStartedActivity());
    }

    @Test
    public void aFailedUserFetchAfterSignInLetsTheUserTryAgain() {
        WelcomeActivity welcome = welcome();
        // The login itself succeeds but the following user fetch fails once. The friendly error
        // must leave the button enabled, and a second tap then reaches home.
        host.server.failOnce("GET /api/me");
        View signIn = signIn(welcome, "lana", "lana-pass");
        signIn.findViewById(R.id.sign_in).performClick();
        TestHost.waitFor(() -> dialogText().contains(welcome.getString(R.string.skz_friendly_error_msg)));
        assertTrue(signIn.findViewById(R.id.sign_in).isEnabled());
        ShadowDialog.getLatestDialog().dismiss();
        signIn.findViewById(R.id.sign_in).performClick();
        assertEquals(HomeActivity.class.getName(), started(welcome).getComponent().getClassName());
    }

    @Test
    public void signInStillOpensHomeWhenTheScreenRotatesDuringTheRequest() {
        ActivityController<WelcomeActivity> controller = Robolectric.buildActivity(WelcomeActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        WelcomeActivity welcome = controller.get();
        signIn(welcome, "lana", "lana-pass").findViewById(R.id.sign_in).performClick();
        // The activity is rebuilt while the login request is still open. The reply must still
        // launch HomeActivity and store lana.
        controller.recreate();
        assertEquals(HomeActivity.class.getName(), started(welcome).getComponent().getClassName());
        assertEquals("lana", LanravoUserPreferences.instance(welcome).getUser().getUsername());
    }

    @Test
    public void forgotPasswordAsksTheServerForAReset() {
        WelcomeActivity welcome = welcome();
        // The sign-in form is left empty; Forgot Password opens the dialog tagged
        // forgot_login_dialog.
        signIn(welcome, "", "").findViewById(R.id.sign_in_forgot_password).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        View forgot = welcome.getSupportFragmentManager().findFragmentByTag("forgot_login_dialog").getView();
        ((TextView) forgot.findViewById(R.id.skz_forgot_login_name)).setText("lana");
        forgot.findViewById(R.id.skz_forgot_login_send).performClick();
        TestHost.waitFor(() -> dialogText().contains(welcome.getString(R.string.skz_password_reset_sent)));
        // The reset is recorded on the server against lana's id "1".
        assertEquals("1", host.server.state().getAsJsonArray("password_resets").get(0).getAsJsonObject().get("user_id").getAsString());
    }

    @Test
    public void welcomeBackChecksInAndOpensHome() {
        // A first run left off before its end: the account, its grant and the user are stored.
        AtomicBoolean granted = new AtomicBoolean();
        // The login answers asynchronously, so success only sets a flag that is then polled.
        // Failure is ignored, so a failed login leaves the wait unsatisfied.
        ApiClient.getInstance(host.app).login("lana", "lana-pass", new LanravoCallback<OAuthApi.Grant>(null, false) {
            @Override
            public void success(OAuthApi.Grant grant) {
                granted.set(true);
            }

            @Override
            public void failure(LanravoError error) {
            }
        });
        TestHost.waitFor(granted::get);
        User lana = user("1", "lana");
        LanravoUserPreferences.instance(host.app).updateUser(lana);
        AccountAuthController.getInstance(host.app).addAccount(lana, "lana-pass");

        WelcomeActivity welcome = welcome();
        // The welcome-back view shows the stored username, and its button goes straight to
        // HomeActivity and checks in.
        assertEquals("lana", ((TextView) welcome.findViewById(R.id.username)).getText().toString());
        welcome.findViewById(R.id.button).performClick();
        assertEquals(HomeActivity.class.getName(), started(welcome).getComponent().getClassName());
        TestHost.waitFor(() -> serverUser("1").has("last_checkin_at"));

        // Switching user opens SignInFragment as a child of the fragment tagged
        // SKZ_WELCOME_FRAGMENT. Back from there finishes the activity.
        welcome.findViewById(R.id.different_user_sign_in).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(welcome.getSupportFragmentManager().findFragmentByTag("SKZ_WELCOME_FRAGMENT")
                .getChildFragmentManager().findFragmentByTag("SignInFragment"));
        welcome.onBackPressed();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(welcome.isFinishing());
    }

    @Test
    public void backOnTheWelcomeScreenFromAnotherScreenTheBusDeliversAgain() {
        ActivityController<WelcomeActivity> controller = Robolectric.buildActivity(WelcomeActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        // Another screen in front (stop), then back (restart).
        controller.pause().stop().restart().start().resume();
        AtomicReference<String> got = new AtomicReference<>();
        // An anonymous subscriber whose String handler records the event. Reading it right after
        // post relies on Otto delivering during post on the posting thread.
        Object listener = new Object() {
            @Subscribe
            public void on(String event) {
                got.set(event);
            }
        };
        SingletonBus.INSTANCE.register(listener);
        SingletonBus.INSTANCE.post("match");
        // Unregistered before the assertion so the listener does not stay on the shared bus for
        // other tests.
        SingletonBus.INSTANCE.unregister(listener);
        assertEquals("match", got.get());
    }

    @Test
    public void turnedWhileTheIntroSlidesRunTheScreenComesBackWithoutACrash() {
        ActivityController<WelcomeActivity> controller = Robolectric.buildActivity(WelcomeActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        WelcomeActivity welcome = controller.get();
        welcome.findViewById(R.id.skz_welcome_get_started).performClick();
        TestHost.waitFor(() -> welcome.findViewById(R.id.skz_ftue_back_btn) != null && welcome.findViewById(R.id.skz_ftue_back_btn).isShown());
        // Recreates mid-slides, then idles past the slides' length. The new instance from
        // controller.get() must still hold the welcome fragment.
        controller.recreate();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertNotNull(controller.get().getSupportFragmentManager().findFragmentByTag("SKZ_WELCOME_FRAGMENT"));
    }

    /**
     * setup() takes the activity through create, start and resume. Idling then runs whatever the
     * activity posted, such as a silent sign-in, before the test looks at it.
     */
    private static WelcomeActivity welcome() {
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return welcome;
    }

    /** Opens the sign-in screen from the welcome screen and fills it in; returns its view. */
    private static View signIn(WelcomeActivity welcome, String username, String password) {
        // Reuses an open SignInFragment so that repeated calls, as in the wrong-password loop,
        // only refill the fields.
        if (welcome.getSupportFragmentManager().findFragmentByTag("SignInFragment") == null) {
            welcome.findViewById(R.id.skz_welcome_sign_in).performClick();
            shadowOf(Looper.getMainLooper()).idle();
        }
        View view = welcome.getSupportFragmentManager().findFragmentByTag("SignInFragment").getView();
        ((TextView) view.findViewById(R.id.sign_in_username)).setText(username);
        ((TextView) view.findViewById(R.id.sign_in_password)).setText(password);
        return view;
    }

    /**
     * Idles after fetching so the ListView lays out its adapter rows before the caller counts or
     * clicks them.
     */
    private static ListView pickerRows() {
        ListView rows = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        shadowOf(Looper.getMainLooper()).idle();
        return rows;
    }

    /**
     * A one-element array lets the lambda store its result. getNextStartedActivity consumes the
     * recorded intent, so the first non-null one is kept and returned.
     */
    private static Intent started(Activity activity) {
        Intent[] intent = new Intent[1];
        TestHost.waitFor(() -> (intent[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return intent[0];
    }

    /** The texts of the dialog on top. */
    private static String dialogText() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Returns an empty string when no dialog is showing, so contains() checks simply keep
        // polling.
        return dialog == null || !dialog.isShowing() ? "" : texts(dialog.getWindow().getDecorView());
    }

    /**
     * Concatenates, depth first, the text of every TextView (buttons included), each followed by a
     * newline. For example, a group holding "Error" and an "OK" button gives "Error\nOK\n". The
     * loop condition also rules out non-groups.
     */
    private static String texts(View view) {
        StringBuilder text = new StringBuilder(view instanceof TextView ? ((TextView) view).getText() + "\n" : "");
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            text.append(texts(((ViewGroup) view).getChildAt(i)));
        }
        return text.toString();
    }

    /**
     * Searches the server's "users" array by id string. It returns null when the id is absent, and
     * every caller dereferences the result directly.
     */
    private JsonObject serverUser(String id) {
        for (JsonElement user : host.server.state().getAsJsonArray("users")) {
            if (id.equals(user.getAsJsonObject().get("id").getAsString())) {
                return user.getAsJsonObject();
            }
        }
        return null;
    }

    /**
     * Builds a User from minimal JSON through the app's Gson. The id and username are inserted
     * unescaped, so they must not contain quotes.
     */
    private static User user(String id, String username) {
        return Lanravo.GSON.fromJson("{\"id\":\"" + id + "\",\"username\":\"" + username + "\"}", User.class);
    }
}
