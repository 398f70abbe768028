// Stand-in for React Native's NativeViewHierarchyManager: finds native views by React tag (a
// view's tag is its id) under the root views the UIManagerModule knows.
package com.facebook.react.uimanager;

import android.view.View;

import java.util.List;

public class NativeViewHierarchyManager {
    private final List<View> mRootViews;

    NativeViewHierarchyManager(List<View> rootViews) {
        mRootViews = rootViews;
    }

    public View resolveView(int tag) {
        for (View root : mRootViews) {
            View view = root.findViewById(tag);
            if (view != null) {
                return view;
            }
        }
        throw new IllegalViewOperationException("Trying to resolve view with tag " + tag + " which doesn't exist");
    }
}
