/*
 * Lets React Native hand a versus match to the native game under the module name
 * SKZReactVersusManager. A join runs in a fixed order: the tournament and match records are
 * parsed, chat is disconnected, and the pair is stored as the current match in LanravoContext.
 * After that, either a tutorial fragment is shown or the game is started on the home activity.
 * Other methods seed the random source from a match, set the screen-recording flag and start
 * location updates, answering JS through a promise or callback.
 */
package com.lanravo.react;

import android.os.Build;
import android.support.v4.app.Fragment;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.lanravo.activity.HomeActivity;
import com.lanravo.context.LanravoContext;
import com.lanravo.fragment.GameTutorialFragment;
import com.lanravo.model.Match;
import com.lanravo.model.Tournament;
import com.lanravo.util.GameUtils;
import com.lanravo.util.LocationUtils;
import com.lanravo.util.LanravoPreferences;
import com.lanravo.util.LanravoRandomUtils;

import java.util.concurrent.atomic.AtomicBoolean;

public class ReactVersusManagerModule extends ReactContextBaseJavaModule {

    private LanravoPreferences mPrefs;

    ReactVersusManagerModule(final ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        return "SKZReactVersusManager";
    }

    /**
     * Builds a Match from the JS record and passes it to LanravoRandomUtils.getInstance; the
     * returned instance is not kept here.
     */
    @ReactMethod public void seedRandomForJoin(final ReadableMap matchRecord) {
        Match match = Match.createFromReadableMap(matchRecord);
        LanravoRandomUtils.getInstance(match);
    }

    @ReactMethod
    public void passControlToPublisherForJoin(final ReadableMap tournamentRecord, final ReadableMap matchRecord) {
        final Tournament tournament = Tournament.createFromReadableMap(tournamentRecord);
        // Chat is disconnected before the match becomes current, whether or not a tutorial is
        // shown afterwards.
        LanravoModule.disconnectChat();

        Match match = Match.createFromReadableMap(matchRecord);
        LanravoContext.setCurrentMatch(tournament, match);
        displayTutorial(tournament, new Runnable() {
            @Override
            public void run() {
                GameUtils.startGame(HomeActivity.getHomeActivity());
            }
        });

    }

    public static void startGame() {
        GameUtils.startGame(HomeActivity.getHomeActivity());
    }


    @ReactMethod public void activateReplayForJoinIfNeeded(boolean activateReplay, Promise promise) {
        // Recording is required only when JS asks for it and the device runs API 21 (Lollipop) or
        // later; the promise resolves with null in every case.
        LanravoContext.setScreenRecordingRequired(activateReplay && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP);
        promise.resolve(null);
    }

    @ReactMethod public void disableBackButton(Callback callback) {

    }

    @ReactMethod public void setEnableNavBarGesture(boolean value, Callback callback) {

    }

    @ReactMethod public void startLocationManager(ReadableMap params, final Callback callback) {
        LocationUtils locationUtils = new LocationUtils(getReactApplicationContext());
        // LocationUtils runs this once, on the fix or after 1 s; a React callback may run only once.
        final AtomicBoolean answered = new AtomicBoolean();
        locationUtils.startLocationUpdates(new Runnable() {
            @Override
            public void run() {
                if (callback != null && answered.compareAndSet(false, true)) {
                    callback.invoke();

                }
            }
        });
    }

    /**
     * add(fragment, tag) attaches the fragment without a container view, and commit only schedules
     * the transaction, so it takes effect after this method returns.
     */
    private void launchTutorialFragment(Fragment tutorialFragment) {
        HomeActivity.getHomeActivity().getHomeFragmentManager().beginTransaction().add(tutorialFragment,
                "TUTORIAL_FRAGMENT").commit();
    }

    //If tutorial has been seen, execute runnable. If not, show the tutorial.
    private void displayTutorial(Tournament tournament, final Runnable onFinished) {
        mPrefs = LanravoPreferences.instance(getCurrentActivity());
        Fragment tutorialFragment;

        // The game tutorial takes precedence: if it exists and is unseen it is shown, and any
        // tournament tutorial waits for a later join. Neither tutorial branch calls onFinished, so
        // in those cases this method does not start the game.
        if (HomeActivity.getHomeActivity().isTutorialExists() && !mPrefs.isGameTutorialViewed()) {
            tutorialFragment = GameTutorialFragment.newInstance(true);
            // The flag is saved before launching here and after launching in the tournament
            // branch; either way a shown tutorial is marked as seen.
            mPrefs.setGameTutorialViewed(true);
            launchTutorialFragment(tutorialFragment);
        } else if (tournament.getTutorialImageUrl() != null && !tournament.getTutorialImageUrl().equals("") &&
                !mPrefs.isTournamentTutorialViewed(tournament.getId())) {
            // Shown once per tournament id, and only when the tournament has a non-empty tutorial
            // image URL.
            tutorialFragment = GameTutorialFragment.newInstance(true, tournament.getTutorialImageUrl());
            launchTutorialFragment(tutorialFragment);
            mPrefs.setTournamentTutorialViewed(tournament.getId(), true);
        } else {
            onFinished.run();
        }
    }
}
