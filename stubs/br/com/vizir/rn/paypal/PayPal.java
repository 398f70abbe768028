// Stand-in for the React Native PayPal package's native module: there is no PayPal SDK here, so a
// payment result always answers unpaid.
package br.com.vizir.rn.paypal;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;

public class PayPal extends ReactContextBaseJavaModule {
    private final int mRequestCode;
    private Activity mActivity;

    public PayPal(ReactApplicationContext reactContext, Activity activity, int requestCode) {
        super(reactContext);
        mActivity = activity;
        mRequestCode = requestCode;
    }

    @Override
    public String getName() {
        return "PayPal";
    }

    void setActivity(Activity activity) {
        mActivity = activity;
    }

    /** Returns whether the result was for PayPal; it never carries a payment here. */
    boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != mRequestCode) {
            return false;
        }
        Log.w(getName(), "No payment made (result " + resultCode + ", activity " + mActivity + ")");
        return true;
    }

    public void destroy() {
        mActivity = null;
    }
}
