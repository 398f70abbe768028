/*
 * Exposes one constant to React under the module name ExtraDimensions, read when React calls
 * getConstants. The activity from ExtraDimensionsPackage supplies the resources until destroy
 * clears it.
 */
package com.lanravo.util;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;

import java.util.HashMap;
import java.util.Map;

/**
 * React module whose constants hold STATUS_BAR_HEIGHT: the status bar's height in pixels, a Float.
 * destroy() drops the activity; the application's resources answer after that.
 */
public class ExtraDimensionsModule extends ReactContextBaseJavaModule {
    private Activity mActivity;

    public ExtraDimensionsModule(ReactApplicationContext reactContext, Activity activity) {
        super(reactContext);
        mActivity = activity;
    }

    @Override
    public String getName() {
        return "ExtraDimensions";
    }

    @Override
    public Map<String, Object> getConstants() {
        Context context = mActivity != null ? mActivity : getReactApplicationContext();
        Resources resources = context.getResources();
        // getIdentifier returns 0 when the platform has no status_bar_height dimen, and the
        // constant is then 0.
        int id = resources.getIdentifier("status_bar_height", "dimen", "android");
        Map<String, Object> constants = new HashMap<>();
        // getDimensionPixelSize rounds to whole pixels, so the Float never has a fraction.
        constants.put("STATUS_BAR_HEIGHT", id > 0 ? (float) resources.getDimensionPixelSize(id) : 0f);
        return constants;
    }

    public void destroy() {
        mActivity = null;
    }
}
