// Stand-in for React Native's ReactInstanceManager: does the host's part with no JavaScript. The
// first started root view makes it build a ReactApplicationContext (posted to the main thread, as
// React Native finishes it there), create every package's native modules and view managers, and
// tell the ReactInstanceEventListeners.
package com.facebook.react;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.common.LifecycleState;
import com.facebook.react.devsupport.interfaces.DevSupportManager;
import com.facebook.react.modules.core.DefaultHardwareBackBtnHandler;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.facebook.react.uimanager.UIManagerModule;
import com.facebook.react.uimanager.ViewManager;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ReactInstanceManager {
    public interface ReactInstanceEventListener {
        void onReactContextInitialized(ReactContext context);
    }

    private final Application mApplication;
    private final List<ReactPackage> mPackages;
    private final DevSupportManager mDevSupportManager;
    private LifecycleState mLifecycleState;
    private final List<ReactInstanceEventListener> mListeners = new ArrayList<>();
    private final List<ReactRootView> mAttachedRootViews = new ArrayList<>();
    private final List<ViewManager> mViewManagers = new ArrayList<>();
    private boolean mHasStartedCreatingInitialContext;
    private volatile ReactContext mCurrentReactContext;
    private WeakReference<Activity> mCurrentActivity;
    private DefaultHardwareBackBtnHandler mDefaultBackButtonImpl;

    public static Builder builder() {
        return new Builder();
    }

    private ReactInstanceManager(Builder builder) {
        mApplication = builder.mApplication;
        mPackages = new ArrayList<>(builder.mPackages);
        mDevSupportManager = new DevSupportManager(builder.mUseDeveloperSupport);
        mLifecycleState = builder.mInitialLifecycleState;
    }

    public void addReactInstanceEventListener(ReactInstanceEventListener listener) {
        mListeners.add(listener);
    }

    public void removeReactInstanceEventListener(ReactInstanceEventListener listener) {
        mListeners.remove(listener);
    }

    public ReactContext getCurrentReactContext() {
        return mCurrentReactContext;
    }

    public DevSupportManager getDevSupportManager() {
        return mDevSupportManager;
    }

    public List<ViewManager> getViewManagers() {
        return Collections.unmodifiableList(mViewManagers);
    }

    void attachRootView(ReactRootView rootView) {
        mAttachedRootViews.add(rootView);
        if (mCurrentReactContext != null) {
            addRootViewToUIManager(mCurrentReactContext, rootView);
        } else if (!mHasStartedCreatingInitialContext) {
            mHasStartedCreatingInitialContext = true;
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    createReactContext();
                }
            });
        }
    }

    void detachRootView(ReactRootView rootView) {
        mAttachedRootViews.remove(rootView);
        ReactContext context = mCurrentReactContext;
        UIManagerModule uiManager = context == null ? null : context.getNativeModule(UIManagerModule.class);
        if (uiManager != null) {
            uiManager.removeRootView(rootView);
        }
    }

    private void addRootViewToUIManager(ReactContext context, ReactRootView rootView) {
        UIManagerModule uiManager = context.getNativeModule(UIManagerModule.class);
        if (uiManager != null) {
            // React Native then starts the root view's JS application through AppRegistry; nothing
            // runs one here.
            uiManager.addRootView(rootView);
        }
    }

    private void createReactContext() {
        ReactApplicationContext context = new ReactApplicationContext(mApplication);
        List<NativeModule> modules = new ArrayList<>();
        mViewManagers.clear();
        for (ReactPackage reactPackage : mPackages) {
            modules.addAll(reactPackage.createNativeModules(context));
            mViewManagers.addAll(reactPackage.createViewManagers(context));
        }
        context.initializeWithModules(modules);
        Activity activity = mCurrentActivity == null ? null : mCurrentActivity.get();
        if (mLifecycleState == LifecycleState.RESUMED && activity != null) {
            context.onHostResume(activity);
        }
        mCurrentReactContext = context;
        for (ReactRootView rootView : mAttachedRootViews) {
            addRootViewToUIManager(context, rootView);
        }
        // Copied, as a listener may remove itself while it is told.
        for (ReactInstanceEventListener listener : new ArrayList<>(mListeners)) {
            listener.onReactContextInitialized(context);
        }
    }

    public void onHostResume(Activity activity, DefaultHardwareBackBtnHandler defaultBackButtonImpl) {
        mLifecycleState = LifecycleState.RESUMED;
        mCurrentActivity = new WeakReference<>(activity);
        mDefaultBackButtonImpl = defaultBackButtonImpl;
        if (mCurrentReactContext != null) {
            mCurrentReactContext.onHostResume(activity);
        }
    }

    public void onHostPause(Activity activity) {
        // The context is not told; React Native also pauses it, so its lifecycle listeners hear
        // onHostPause, which they never do in this stub.
        mLifecycleState = LifecycleState.BEFORE_RESUME;
    }

    /** JS hears "hardwareBackPress"; with no JS handler to take it, the default runs. */
    public void onBackPressed() {
        ReactContext context = mCurrentReactContext;
        if (context != null) {
            context.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                    .emit("hardwareBackPress", null);
        }
        // The default runs on every press, even when a JS handler would take it; in React Native,
        // with a context, only JS calls it back.
        if (mDefaultBackButtonImpl != null) {
            mDefaultBackButtonImpl.invokeDefaultOnBackPressed();
        }
    }

    /** With developer support on, offers "Reload": the context is destroyed and built again. */
    public void showDevOptionsDialog() {
        Activity activity = mCurrentActivity == null ? null : mCurrentActivity.get();
        if (!mDevSupportManager.getDevSupportEnabled() || activity == null) {
            return;
        }
        new AlertDialog.Builder(activity)
                .setItems(new String[] {"Reload"}, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (mCurrentReactContext != null) {
                            mCurrentReactContext.destroy();
                            mCurrentReactContext = null;
                        }
                        createReactContext();
                    }
                })
                .show();
    }

    public static class Builder {
        private Application mApplication;
        private boolean mUseDeveloperSupport;
        private final List<ReactPackage> mPackages = new ArrayList<>();
        private LifecycleState mInitialLifecycleState;
        private String mJSBundleFile;
        private String mJSBundleAssetUrl;

        public Builder setApplication(Application application) {
            mApplication = application;
            return this;
        }

        /**
         * The name is dropped, whereas React Native keeps it as the main module path used to find
         * the bundle.
         */
        public Builder setJSMainModuleName(String jsMainModuleName) {
            return this;
        }

        public Builder setUseDeveloperSupport(boolean useDeveloperSupport) {
            mUseDeveloperSupport = useDeveloperSupport;
            return this;
        }

        public Builder addPackage(ReactPackage reactPackage) {
            mPackages.add(reactPackage);
            return this;
        }

        public Builder setInitialLifecycleState(LifecycleState initialLifecycleState) {
            mInitialLifecycleState = initialLifecycleState;
            return this;
        }

        public Builder setJSBundleFile(String jsBundleFile) {
            mJSBundleFile = jsBundleFile;
            return this;
        }

        public Builder setBundleAssetName(String bundleAssetName) {
            mJSBundleAssetUrl = bundleAssetName == null ? null : "assets://" + bundleAssetName;
            return this;
        }

        /**
         * Only these two checks are made; React Native also refuses a build with no bundle file,
         * asset or main module, which this stub allows.
         */
        public ReactInstanceManager build() {
            if (mApplication == null) {
                throw new IllegalStateException("Application property has not been set with this builder");
            }
            if (mInitialLifecycleState == null) {
                throw new IllegalStateException("Initial lifecycle state was not set");
            }
            return new ReactInstanceManager(this);
        }
    }
}
