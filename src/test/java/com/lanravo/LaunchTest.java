/*
 * Robolectric tests of the screen that Lanravo.launch picks. Each case calls launch from the host
 * game's activity, drains the main looper and reads the next activity the game started. The
 * TestHost rule gives every test a new PlatformServer and the host's meta-data. The first test
 * moves one game activity through four states: offline, back online, signed in, and a build tagged
 * test-keys. The second removes the game id, so the error reaches the Welcome screen as a startup
 * error that the player can only dismiss.
 */
package com.lanravo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Looper;

import com.lanravo.activity.HomeActivity;
import com.lanravo.activity.NoNetworkActivity;
import com.lanravo.activity.RootedDeviceDetected;
import com.lanravo.activity.WelcomeActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    @Rule
    public TestHost host = new TestHost();

    @Test
    public void launchPicksItsScreen() {
        // This activity is where every launch below starts from, and its shadow records the
        // activities it started.
        Activity game = Robolectric.buildActivity(TestHost.TestGameActivity.class).setup().get();
        // Offline in a new process (TestHost): the no-network screen, whose retry launches again once online.
        ConnectivityManager cm = (ConnectivityManager) game.getSystemService(Context.CONNECTIVITY_SERVICE);
        TestHost.setConnected(cm, false);
        Intent noNetwork = launch(game);
        assertEquals(NoNetworkActivity.class.getName(), noNetwork.getComponent().getClassName());
        // Setting up the no-network screen from the intent that launch returned lets that screen
        // react to the connectivity broadcast below.
        Robolectric.buildActivity(NoNetworkActivity.class, noNetwork).setup();
        TestHost.setConnected(cm, true);
        game.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // The broadcast is delivered through the main looper, so the looper is idled before the
        // next started activity is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(WelcomeActivity.class.getName(), shadowOf(game).getNextStartedActivity().getComponent().getClassName());

        // signIn builds a separate game activity, but the launch below still goes from the first
        // one, so the signed-in state is not tied to an activity.
        host.signIn();
        assertEquals(HomeActivity.class.getName(), launch(game).getComponent().getClassName());

        // Build.TAGS is a static field, so the real value is kept here and written back once the
        // rooted case has been checked.
        String buildTags = Build.TAGS;
        // Tags containing test-keys are what this case uses to get the rooted-device screen in
        // place of Home.
        ReflectionHelpers.setStaticField(Build.class, "TAGS", "release-keys,test-keys");
        assertEquals(RootedDeviceDetected.class.getName(), launch(game).getComponent().getClassName());
        ReflectionHelpers.setStaticField(Build.class, "TAGS", buildTags);
    }

    @Test
    public void aHostIntegrationErrorOnlyLetsThePlayerExit() {
        // Passing null removes the key from the meta-data before the game activity exists, so
        // launch finds no game id.
        host.setMetaData("lanravo_game_id", null);
        Activity game = Robolectric.buildActivity(TestHost.TestGameActivity.class).setup().get();
        Intent intent = launch(game);
        // Launch still goes to Welcome, and the problem travels as a string list extra whose first
        // entry names the missing key.
        assertEquals(WelcomeActivity.class.getName(), intent.getComponent().getClassName());
        assertTrue(intent.getStringArrayListExtra(WelcomeActivity.STARTUP_ERRORS).get(0).contains("lanravo_game_id"));

        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class, intent).setup().get();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(dialog).getMessage().toString().contains("lanravo_game_id"));
        // The dialog's positive button is its way out, and clicking it ends with the Welcome
        // screen finishing after the looper runs.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(welcome.isFinishing());
    }

    /**
     * Each call takes one entry from the game's queue of started activities, so calls made in turn
     * see one launch each; the result is null when nothing was started.
     */
    private static Intent launch(Activity game) {
        Lanravo.launch(game);
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(game).getNextStartedActivity();
    }
}
