/*
 * Calls LanravoModule's navigation methods on a started HomeActivity and checks the results in
 * three ways: events sent to JavaScript, read through TestHost.event; the fragment in
 * contents_container, read through shown(); and fragments found by tag. start must run before any
 * test step, because it sets both home and module. shown() idles the main looper before it looks,
 * so any navigation posted from the module has been committed by the time of the check.
 */
package com.lanravo.react;

import static com.lanravo.TestHost.js;
import static com.lanravo.TestHost.event;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.uimanager.PixelUtil;
import com.lanravo.R;
import com.lanravo.TestHost;
import com.lanravo.activity.HomeActivity;
import com.lanravo.fragment.ContactUsFragment;
import com.lanravo.fragment.FAQFragment;
import com.lanravo.fragment.FriendsFragment;
import com.lanravo.fragment.LeaderboardFragment;
import com.lanravo.fragment.ProfileFragment;
import com.lanravo.fragment.SignInFragment;
import com.lanravo.fragment.VerifyEmailDialog;
import com.lanravo.fragment.WatchReplayFragment;
import com.lanravo.fragment.dialog.PromoClaimedDialog;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicReference;

/** LanravoModule's navigation, called as the JavaScript side calls it. */
@RunWith(RobolectricTestRunner.class)
public class LanravoModuleNavigationTest {
    @Rule
    public TestHost host = new TestHost();

    private HomeActivity home;
    private LanravoModule module;

    private void start() {
        home = host.startHome();
        module = home.getReactInstanceManager().getCurrentReactContext().getNativeModule(LanravoModule.class);
    }

    /** The screen showing in contents_container, or null. */
    private Fragment shown() {
        // Navigation from the module is posted, so idling commits pending transactions before the
        // fragments are read.
        shadowOf(Looper.getMainLooper()).idle();
        Fragment shown = null;
        for (Fragment f : home.getSupportFragmentManager().getFragments()) {
            // Scans every fragment, and the last one in the list with this container id wins.
            shown = f.getId() == R.id.contents_container ? f : shown;
        }
        return shown;
    }

    @Test
    public void gotoDestinationOpensEachNamedScreen() {
        start();
        FragmentManager fm = home.getSupportFragmentManager();
        // "Store" opens no fragment. It emits switchToTab and a switchToStorePage event whose page
        // is STORE_HOME_PAGE.
        module.gotoDestination("Store", null, null);
        assertEquals("Store", event("switchToTab").data);
        assertEquals(HomeActivity.STORE_HOME_PAGE, ((ReadableMap) event("switchToStorePage").data).getInt("page"));

        // The frame's y of 50 dp becomes the top margin of inner_fragment_content, converted to
        // pixels with PixelUtil.
        module.gotoDestination("Leagues", js("{\"x\":0,\"y\":50,\"width\":320,\"height\":400}"), null);
        shown();
        assertTrue(event("PopMainNavigatorToRoot") != null && fm.findFragmentByTag("LEAGUES") instanceof LeaderboardFragment);
        ViewGroup.MarginLayoutParams frame = (ViewGroup.MarginLayoutParams) home.findViewById(R.id.inner_fragment_content).getLayoutParams();
        assertEquals((int) PixelUtil.toPixelFromDIP(50), frame.topMargin);
        module.gotoDestination("Stream", null, null);
        shown();
        // Navigating to Stream removes the leagues fragment.
        assertNull(fm.findFragmentByTag("LEAGUES"));

        // The props prefill the ticket, and the text arrives later, so the test polls for
        // "Cheater".
        module.gotoDestination("ContactUs", null, js("{\"initialFunction\":1,\"initialText\":\"Cheater\",\"reportedPlayerId\":\"2\",\"matchId\":\"5\"}"));
        EditText ticket = shown().getView().findViewById(R.id.ticket_text);
        assertTrue(shown() instanceof ContactUsFragment);
        TestHost.waitFor(() -> "Cheater".equals(ticket.getText().toString()));

        module.gotoDestination("EmailVerification", null, null);
        assertTrue(shown() instanceof VerifyEmailDialog);
        module.gotoDestination("Friends", null, null);
        assertTrue(shown() instanceof FriendsFragment);
        module.gotoDestination("Profile", null, js("{\"user_id\":2}"));
        TextView name = shown().getView().findViewById(R.id.skz_profile_name);
        // User id 2 loads a profile from the server whose name, "rival", fills in asynchronously.
        TestHost.waitFor(() -> "rival".equals(name.getText().toString()));
        // A fully qualified class name opens that fragment with the props as its arguments, so
        // "topic" reads back as "payments".
        module.gotoDestination("com.lanravo.fragment.FAQFragment", null, js("{\"topic\":\"payments\"}"));
        assertEquals("payments", shown().getArguments().getString("topic"));

        module.gotoDestination("SignIn", null, null);
        shown();
        assertTrue(fm.findFragmentByTag(SignInFragment.class.getSimpleName()) instanceof SignInFragment);
        module.gotoDestination("Ticketz", null, null);
        assertEquals("", event("DisplayTicketz").data);
        module.gotoDestination("SideMenu", null, null);
        DrawerLayout drawer = home.findViewById(R.id.drawer_layout);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The drawer animates open. Advancing the clock by 1 s and calling computeScroll lets it
        // settle, so isDrawerVisible is true.
        drawer.computeScroll(); // as the next frame's draw does: the drawer settles
        assertTrue(drawer.isDrawerVisible(Gravity.END));
    }

    @Test
    public void theOtherNavigationMethodsOpenTheirScreens() {
        start();
        module.showFAQWithPageTitle("Payments");
        assertTrue(shown() instanceof FAQFragment);
        // The FAQ spinner's adapter is set asynchronously, so the test waits for it.
        TestHost.waitFor(() -> home.<Spinner>findViewById(R.id.skz_faq_spinner).getAdapter() != null);
        // The native screen above home goes, then the tab switches.
        module.gotoLeague();
        assertEquals("Leagues", event("switchToTab").data);
        assertNull(shown());
        module.launchSignIn();
        assertTrue(shown() instanceof SignInFragment);
        module.gotoHome();
        assertNull(shown());

        // joinMatch returns the match JSON, and its first two players are passed as the two sides
        // of the replay.
        ReadableMap match = js(host.server.joinMatch("1", "10").toString());
        module.gotoReplay(match, match.getArray("players").getMap(0), match.getArray("players").getMap(1));
        // The replay screen is checked only after the clock has moved on 300 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertEquals(2, shown().getArguments().getParcelableArrayList("players").size());
        assertTrue(shown() instanceof WatchReplayFragment);

        module.presentShareView("My replay", "Watch this", "link", true);
        Intent chooser = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Watch this", share.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("com.lanravo.com.lanravo.fileprovider", ((Uri) share.getParcelableExtra(Intent.EXTRA_STREAM)).getAuthority());

        module.showPromoCodeGrantedCongrats(js("{\"cash_amount\":5}"));
        shown();
        PromoClaimedDialog promo = (PromoClaimedDialog) home.getSupportFragmentManager().findFragmentByTag("claimed");
        // A cash_amount of 5 is shown formatted as "$5.00".
        assertEquals("$5.00", ((TextView) promo.getView().findViewById(R.id.skz_claimed_promo_amount)).getText().toString());

        home.getIntent().putExtra(HomeActivity.EXTRA_DEEP_LINK, "lanravo://showStore");
        // This local host hides the rule field of the same name for the rest of the method.
        AtomicReference<Object> host = new AtomicReference<>();
        module.handleStoredDeepLink(args -> host.set(args[0]));
        assertEquals("showStore", host.get());
        assertEquals("Store", event("switchToTab").data);
    }

    @Test
    public void anUnknownDestinationIsIgnored() {
        start();
        // An unknown short name and an unknown class name both do nothing: no screen opens, the
        // activity keeps running, and later navigation still works.
        module.gotoDestination("Nowhere", null, null);
        module.gotoDestination("com.lanravo.fragment.NoSuchFragment", null, js("{}"));
        assertNull(shown());
        assertFalse(home.isFinishing());
        module.gotoDestination("Friends", null, null);
        assertTrue(shown() instanceof FriendsFragment);
    }
}
