// Stand-in for React Native's UIManagerModule: knows the root views and runs UI blocks on the main
// thread; an exception thrown by a block is kept for the host (getCaughtException).
package com.facebook.react.uimanager;

import android.view.View;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.UiThreadUtil;

import java.util.ArrayList;
import java.util.List;

public class UIManagerModule extends ReactContextBaseJavaModule {
    private static volatile Exception sCaughtException;

    private final List<View> mRootViews = new ArrayList<>();
    private int mNextRootTag = 1;

    public UIManagerModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        return "UIManager";
    }

    public static Exception getCaughtException() {
        return sCaughtException;
    }

    public static void setCaughtException(Exception e) {
        sCaughtException = e;
    }

    /** Gives the root view its tag (1, 11, 21...: React Native's root tags) as its id. */
    public synchronized int addRootView(View rootView) {
        int tag = mNextRootTag;
        mNextRootTag += 10;
        rootView.setId(tag);
        mRootViews.add(rootView);
        return tag;
    }

    public synchronized void removeRootView(View rootView) {
        mRootViews.remove(rootView);
    }

    public void addUIBlock(final UIBlock block) {
        UiThreadUtil.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                List<View> roots;
                synchronized (UIManagerModule.this) {
                    roots = new ArrayList<>(mRootViews);
                }
                try {
                    block.execute(new NativeViewHierarchyManager(roots));
                } catch (Exception e) {
                    setCaughtException(e);
                }
            }
        });
    }
}
