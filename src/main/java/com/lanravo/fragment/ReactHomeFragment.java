package com.lanravo.fragment;

import com.facebook.react.ReactInstanceManager;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.WritableNativeMap;
import com.lanravo.activity.HomeActivity;
import com.lanravo.react.LanravoModule;
import com.lanravo.util.ContraUtils;

/**
 * The home tabs live on the React side, in the root view HomeActivity hosts. These are the native
 * calls that switch them: each one is sent to JavaScript as a device event.
 */
public final class ReactHomeFragment {

    public enum Tab {
        HOME("Home"), PLAY("Play"), LEAGUES("Leagues"), STORE("Store");

        private final String mName;

        Tab(String aName) {
            mName = aName;
        }
    }

    /** Event with the store page to show, e.g. {"page": 1} for the store's home page. */
    public static final String SWITCH_TO_STORE_PAGE = "switchToStorePage";

    private ReactHomeFragment() {
    }

    public static void gotoStore(int aStorePage) {
        switchToTab(Tab.STORE, false);
        WritableNativeMap page = new WritableNativeMap();
        page.putInt("page", aStorePage);
        HomeActivity.emitRCTDeviceEvent(SWITCH_TO_STORE_PAGE, page);
    }

    /**
     * Sends the switch at once while the React side runs. Before it runs the switch is dropped,
     * unless aWhenReady is set: then it is sent once the React context is initialized (the
     * activity asks for a tab while it is still starting).
     */
    public static void switchToTab(final Tab aTab, boolean aWhenReady) {
        LanravoModule module = LanravoModule.getInstance();
        if (module != null && module.getReactApplicationContext() != null
                && module.getReactApplicationContext().hasActiveCatalystInstance()) {
            LanravoModule.switchToTab(aTab.mName);
            return;
        }
        HomeActivity home = HomeActivity.getHomeActivity();
        if (aWhenReady && home != null) {
            final ReactInstanceManager manager = home.getReactInstanceManager();
            manager.addReactInstanceEventListener(new ReactInstanceManager.ReactInstanceEventListener() {
                @Override
                public void onReactContextInitialized(ReactContext aContext) {
                    manager.removeReactInstanceEventListener(this);
                    if (LanravoModule.getInstance() != null) {
                        LanravoModule.switchToTab(aTab.mName);
                    }
                }
            });
        } else {
            ContraUtils.log(ReactHomeFragment.class.getSimpleName(), "d", "React not running, tab switch dropped: " + aTab);
        }
    }
}
