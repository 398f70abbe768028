package com.lanravo;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.lanravo.activity.LanravoInternalActivity;

/**
 * Stub for the live build: every entry point throws, so opening a fragment through this activity
 * always fails at once.
 */
public class FragmentTestActivity extends LanravoInternalActivity {
    public static Intent getFragmentIntent(Context context, Class<? extends Fragment> fragmentClass, Bundle bundle) {
        throw notImplemented();
    }

    @Override
    public void onCreate(Bundle bundle) {
        // super.onCreate runs before the throw, so the base activity is set up first.
        super.onCreate(bundle);
        throw notImplemented();
    }

    @Override
    public void navigateTo(Fragment fragment) {
        throw notImplemented();
    }

    private static RuntimeException notImplemented() {
        return new RuntimeException("FragmentTestActivity should not be used in a live environment");
    }
}
