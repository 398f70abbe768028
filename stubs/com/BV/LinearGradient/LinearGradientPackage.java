// Stand-in for the React Native linear-gradient package: a "BVLinearGradient" view that fills
// itself with a top-to-bottom gradient of the colours given.
package com.BV.LinearGradient;

import android.graphics.drawable.GradientDrawable;
import android.widget.FrameLayout;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.ViewGroupManager;
import com.facebook.react.uimanager.ViewManager;
import com.facebook.react.uimanager.annotations.ReactProp;

import java.util.Collections;
import java.util.List;

public class LinearGradientPackage implements ReactPackage {
    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        return Collections.emptyList();
    }

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        return Collections.<ViewManager>singletonList(new LinearGradientManager());
    }

    static class LinearGradientManager extends ViewGroupManager<FrameLayout> {
        @Override
        public String getName() {
            return "BVLinearGradient";
        }

        @Override
        protected FrameLayout createViewInstance(ThemedReactContext reactContext) {
            return new FrameLayout(reactContext);
        }

        /**
         * Only colors is read, and the gradient always runs top to bottom; the library's
         * locations, startPoint and endPoint props have no effect in this stub.
         */
        @ReactProp(name = "colors")
        public void setColors(FrameLayout view, ReadableArray colors) {
            int[] values = new int[colors.size()];
            for (int i = 0; i < values.length; i++) {
                values[i] = colors.getInt(i);
            }
            view.setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, values));
        }
    }
}
