package com.lanravo.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.DialogFragment;
import android.view.ViewGroup;
import android.widget.TextView;

import com.facebook.react.ReactRootView;
import com.lanravo.R;
import com.lanravo.TestHost;
import com.lanravo.fragment.dialog.GeneralAlertDialog;
import com.lanravo.react.LanravoModule;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {
    @Rule
    public TestHost host = new TestHost();

    @Test
    public void homeStartsTheReactViewBehindTheBundleCheck() {
        HomeActivity home = host.startHome();
        ReactRootView root = (ReactRootView) ((ViewGroup) home.findViewById(R.id.react_container)).getChildAt(0);
        assertEquals("LanravoSDK", root.getJSModuleName());
        assertNotNull(home.getReactInstanceManager().getCurrentReactContext().getNativeModule(LanravoModule.class));
        DialogFragment block = (DialogFragment) home.getSupportFragmentManager().findFragmentByTag(GeneralAlertDialog.TAG);
        assertTrue(block.getDialog().isShowing());
        assertEquals(home.getString(R.string.skz_block_unverified_code_title),
                ((TextView) block.getDialog().findViewById(R.id.skz_error_title)).getText().toString());
    }
}
