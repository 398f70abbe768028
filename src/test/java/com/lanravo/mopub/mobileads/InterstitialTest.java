/*
 * Tests LanravoModule's interstitial calls on a started HomeActivity and record the first argument
 * of each callback in answers, in the order the answers arrive. startHome has to run first,
 * because it fetches the module from the current React context and waits until the stored ad
 * keywords read "game". The ad work is posted to the main looper, so dialogs and answers change
 * only after the looper is idled.
 */
package com.lanravo.mopub.mobileads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.lanravo.TestHost;
import com.lanravo.activity.HomeActivity;
import com.lanravo.fragment.dialog.ProgressModalDialog;
import com.lanravo.react.LanravoModule;
import com.lanravo.util.LanravoPreferences;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class InterstitialTest {
    @Rule
    public TestHost host = new TestHost();

    /**
     * Shared by all steps of one test, so a second answer is appended to the list and each
     * assertion checks the whole sequence so far.
     */
    private final List<Object> answers = new ArrayList<>();
    private HomeActivity home;
    private LanravoModule module;

    private void startHome() {
        home = host.startHome();
        module = home.getReactInstanceManager().getCurrentReactContext().getNativeModule(LanravoModule.class);
        // Without this wait an ad could load before the keywords are stored, and the preload
        // test's "game" check would fail.
        TestHost.waitFor(() -> "game".equals(LanravoPreferences.instance(home).getMopubAdUnitsKeywords()));
    }

    @Test
    public void anAdShownForAUnitAnswersTrueWhenDismissedAndFalseWhenItFails() {
        startHome();
        module.showInterstitialForAdUnit("phone-portrait-unit", args -> answers.add(args[0]));
        // Commits the pending dialog transaction now, so the lookup below finds the progress
        // dialog before the looper has run.
        home.getSupportFragmentManager().executePendingTransactions();
        assertNotNull(home.getSupportFragmentManager().findFragmentByTag(ProgressModalDialog.class.getCanonicalName()));
        // Running the posted work shows and dismisses the ad, so the progress dialog is gone and
        // the callback has answered true.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(home.getSupportFragmentManager().findFragmentByTag(ProgressModalDialog.class.getCanonicalName()));
        assertEquals(Arrays.asList(true), answers);

        // An empty ad unit id fails, so after idling the list reads [true, false].
        module.showInterstitialForAdUnit("", args -> answers.add(args[0]));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList(true, false), answers);
    }

    @Test
    public void aPreloadedAdWithTheStoredKeywordsIsShownOnceThenTheAnswerIsFalse() {
        startHome();
        module.beginLoadingInterstitialForAdUnit("phone-portrait-unit");
        shadowOf(Looper.getMainLooper()).idle();
        // The static interstitial loaded for the unit carries the keywords read from preferences.
        assertEquals("game", AdProviderMoPub.mInterstitial.getKeywords());

        module.displayPreloadedInterstitialIfLoaded(args -> answers.add(args[0]));
        // The answer is posted rather than given inline, so the list stays empty until the looper
        // runs.
        assertTrue(answers.isEmpty());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList(false), answers);

        module.displayPreloadedInterstitialIfLoaded(args -> answers.add(args[0]));
        // The second call answers false with no idle before the check, so this answer comes back
        // at once.
        assertEquals(Arrays.asList(false, false), answers);
    }
}
