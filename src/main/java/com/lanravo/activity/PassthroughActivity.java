package com.lanravo.activity;

import android.content.Intent;
import android.support.v4.app.Fragment;

import com.lanravo.Lanravo;
import com.lanravo.mopub.mobileads.AdProviderMoPub;
import com.lanravo.util.ContraUtils;

/**
 * Base class activities that should merely serve as a layer on top of a LanravoActivity.
 */
public abstract class PassthroughActivity extends LanravoInternalActivity {
    /**
     * Every launch from here copies this activity's extras into the intent. It uses request code
     * START_LANRAVO_CODE so the child's result reaches onActivityResult below.
     */
    @Override
    public void startActivity(Intent intent) {
        // pass all extras along to the started activity
        intent.putExtras(getIntent());
        startActivityForResult(intent, Lanravo.START_LANRAVO_CODE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The child's result becomes this activity's own result for whoever started it.
        if (requestCode == Lanravo.START_LANRAVO_CODE) {
            ContraUtils.log(getClass().getSimpleName(), "d", String.format("START_LANRAVO_CODE result: %s", resultCode));
            setResult(resultCode, data);
            if (!AdProviderMoPub.readyToDisplayAds) {
                AdProviderMoPub.readyToDisplayAds = false;
                finish();
            }
        }
    }

    @Override
    public void navigateTo(Fragment aFragment) {
        ContraUtils.log(getClass().getSimpleName(), "d", String.format("navigateTo(%s) -> NULL OP", aFragment.getClass().getSimpleName()));
    }
}
