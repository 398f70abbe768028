// Stand-in for the React Native PayPal package: registers the PayPal module, which answers unpaid.
package br.com.vizir.rn.paypal;

import android.app.Activity;
import android.content.Intent;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.Collections;
import java.util.List;

/**
 * Keeps the PayPal module from the latest createNativeModules call, so activity updates and
 * results reach it; before that call, results answer false.
 */
public class PayPalPackage implements ReactPackage {
    private final int mRequestCode;
    private Activity mActivity;
    private PayPal mModule;

    public PayPalPackage(Activity activity, int requestCode) {
        mActivity = activity;
        mRequestCode = requestCode;
    }

    public void updateContext(Activity activity) {
        mActivity = activity;
        if (mModule != null) {
            mModule.setActivity(activity);
        }
    }

    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return mModule != null && mModule.handleActivityResult(requestCode, resultCode, data);
    }

    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        mModule = new PayPal(reactContext, mActivity, mRequestCode);
        return Collections.<NativeModule>singletonList(mModule);
    }

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        return Collections.emptyList();
    }
}
