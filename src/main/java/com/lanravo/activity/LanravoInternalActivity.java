package com.lanravo.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.View;

import com.lanravo.R;
import com.lanravo.fragment.DebugMenuFragment;
import com.lanravo.fragment.dialog.ProgressModalDialog;
import com.lanravo.util.ApplicationBackgroundMonitor;
import com.lanravo.util.KeySequence;
import com.lanravo.util.LanravoPreferences;
import com.lanravo.util.LanravoUserPreferences;
import com.lanravo.util.ViewUtils;

/**
 * Base for the Lanravo screens. It loads user preferences, applies the stored orientation and
 * tracks whether the app returned to the foreground.
 */
public abstract class LanravoInternalActivity extends AppCompatActivity {

    /**
     * Hold the preferences for this user
     */
    public LanravoUserPreferences mPrefs;

    private ApplicationBackgroundMonitor backgroundMonitor;

    /**
     * Keeps the last 8 key-ups. The size must equal the length of the pattern checked in onKeyUp,
     * or the pattern can never match.
     */
    private KeySequence lastKeySequence = new KeySequence(8); // Sequence is volume up, up, down, down, up, down, up,
                                                              // down

    @Override
    public void onCreate(Bundle aState) {
        super.onCreate(aState);

        // This layout must provide contents_container, which is the target of fragment
        // transactions here and in subclasses.
        setContentView(R.layout.lanravo_activity);

        // Preferences should be retrieved within the Lanravo activities.
        mPrefs = LanravoUserPreferences.instance(this);
        LanravoPreferences.instance(this).applyOrientation(this);

        backgroundMonitor = new ApplicationBackgroundMonitor();
        // Registered on the Application, which outlives this activity. onDestroy removes it, so
        // each instance's monitor does not linger.
        getApplication().registerActivityLifecycleCallbacks(backgroundMonitor);
    }



    @Override
    protected void onDestroy() {
        super.onDestroy();
        getApplication().unregisterActivityLifecycleCallbacks(backgroundMonitor);
    }

    /**
     * Include convenience shortcuts to some of the more commonly used data fields in the LanravoActivity classes. Don't
     * want to have to continually have <code>getActivity()</code> scattered throughout the code...
     */
    public LanravoUserPreferences prefs() {
        return mPrefs;
    }

    /**
     * Wrap view lookups in this class as to not have to have <code>getActivity()</code> or <code>getView()</code>
     * scattered across our codebase.
     */
    public <T extends View> T byId(int res) {
        return ViewUtils.byId(this, res);
    }

    public <T extends View> T byId(View view, int res) {
        return ViewUtils.byId(view, res);
    }

    /**
     * Display a toast specifically when a placeholder view is involved, ie a TextView where we need to inform the user
     * a view is not yet implemented.
     */
    public void placeholderToast(String aToast) {
        ViewUtils.placeholderToast(this, aToast);
    }

    /**
     * Display a spinning progress modal over the screen. This may be used across various fragments.
     */
    public void showProgressModal() {
        ProgressModalDialog.show(getSupportFragmentManager());
    }

    /**
     * Close the spinning progress modal used in the above.
     */
    public void hideProgressModal() {
        ProgressModalDialog.dismiss(getSupportFragmentManager());
    }

    /**
     * Requires that this is called via super (ala subclasses must implement onKeyUp and then call <code>super</code>
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Every key-up is recorded, not just the volume keys, so any other key pressed in between
        // breaks the pattern.
        lastKeySequence.addKeyPress(keyCode);

        // Eight volume key-ups in this exact order open the debug menu. It goes on the back stack
        // so Back returns to the previous screen.
        if (lastKeySequence.equals(new Integer[]{KeyEvent.KEYCODE_VOLUME_UP, KeyEvent.KEYCODE_VOLUME_UP, KeyEvent.KEYCODE_VOLUME_DOWN,
                KeyEvent.KEYCODE_VOLUME_DOWN, KeyEvent.KEYCODE_VOLUME_UP, KeyEvent.KEYCODE_VOLUME_DOWN,
                KeyEvent.KEYCODE_VOLUME_UP, KeyEvent.KEYCODE_VOLUME_DOWN})) {

            Fragment fragment = new DebugMenuFragment();
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.replace(R.id.contents_container, fragment, "item").addToBackStack("item").commit();
        }

        return super.onKeyUp(keyCode, event);
    }

    /**
     * Valid only after onCreate; before that backgroundMonitor is null.
     */
    protected boolean didApplicationComeToForeground() {
        return backgroundMonitor.didApplicationReturnToForeground();
    }


    /**
     * Any LanravoActivity should implement this
     */
    public abstract void navigateTo(Fragment aFragment);
}
