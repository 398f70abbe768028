// Stand-in for the React Native random-bytes package: a module giving JS secure random bytes
// (Base64) as its "seed" constant and through randomBytes(size, callback).
package com.bitgo.randombytes;

import android.util.Base64;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.uimanager.ViewManager;

import java.security.SecureRandom;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Registers one RNRandomBytes module; each getConstants call draws a fresh 4096-byte seed, and
 * randomBytes answers its callback with a null error first.
 */
public class RandomBytesPackage implements ReactPackage {
    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        return Collections.<NativeModule>singletonList(new RandomBytesModule(reactContext));
    }

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        return Collections.emptyList();
    }

    static class RandomBytesModule extends ReactContextBaseJavaModule {
        private final SecureRandom mRandom = new SecureRandom();

        RandomBytesModule(ReactApplicationContext reactContext) {
            super(reactContext);
        }

        @Override
        public String getName() {
            return "RNRandomBytes";
        }

        @Override
        public Map<String, Object> getConstants() {
            return Collections.<String, Object>singletonMap("seed", randomBase64(4096));
        }

        @ReactMethod
        public void randomBytes(int size, Callback success) {
            success.invoke(null, randomBase64(size));
        }

        private String randomBase64(int size) {
            byte[] bytes = new byte[size];
            mRandom.nextBytes(bytes);
            return Base64.encodeToString(bytes, Base64.NO_WRAP);
        }
    }
}
