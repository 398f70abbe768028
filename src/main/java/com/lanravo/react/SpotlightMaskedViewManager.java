/*
 * Exposes SpotlightMaskedView to React as RNSpotlightMaskedView and passes its maskRef,
 * cornerRadius, insets and continueAnimating props straight to the view. A static touch entry
 * point resolves the view by tag on the UI queue and converts the touch from dp to pixels. It then
 * checks whether the touch lies in the cutout. A hit fades the overlay and invokes the callback; a
 * miss fades it and chains the next shrink. The context of the most recently created view is kept
 * statically for these lookups.
 */
package com.lanravo.react;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.uimanager.IllegalViewOperationException;
import com.facebook.react.uimanager.NativeViewHierarchyManager;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.UIBlock;
import com.facebook.react.uimanager.UIManagerModule;
import com.facebook.react.uimanager.ViewGroupManager;
import com.facebook.react.uimanager.annotations.ReactProp;

class SpotlightMaskedViewManager extends ViewGroupManager<SpotlightMaskedView> {

  public static final String X_COORDINATE = "x";
  public static final String Y_COORDINATE = "y";
  /**
   * Overwritten by each createViewInstance; the static touch path reads it, so a view must have
   * been created first.
   */
  private static ThemedReactContext mReactContext;

  @Override
  public String getName() {
    return "RNSpotlightMaskedView";
  }

  @Override
  protected SpotlightMaskedView createViewInstance(ThemedReactContext reactContext) {
    mReactContext = reactContext;
    return new SpotlightMaskedView(reactContext);
  }

  @ReactProp(name = "maskRef", customType = "viewArray")
  public void setMaskRef(SpotlightMaskedView view, @Nullable int maskRef) {
    view.setMaskRef(maskRef);
  }

  @ReactProp(defaultFloat = 0.0f, name = "cornerRadius")
  public void setMaskCornerRadius(SpotlightMaskedView view, float cornerRadius) {
    view.setMaskCornerRadius(cornerRadius);
  }

  @ReactProp(name = "insets", customType = "insets")
  public void setInsets(SpotlightMaskedView view, @Nullable ReadableMap insets) {
    view.setInsets(insets);
  }

  @ReactProp(name = "continueAnimating")
  public void setContinueAnimating(SpotlightMaskedView view, @Nullable boolean continueAnim) {
    view.setContinueAnimating(continueAnim);
  }

  /**
   * Does nothing unless the tag, both coordinates and the callback are present; the check itself
   * runs later inside a UIBlock.
   */
  static void onSpotlightMaskTouch(final int spotlightRef, final ReadableMap touchCoordinates, final boolean continueAnim, final Callback callback) {

    if (spotlightRef != 0 && touchCoordinates != null && touchCoordinates.hasKey(X_COORDINATE) && touchCoordinates.hasKey(Y_COORDINATE) && callback != null) {

      UIManagerModule uiManager = mReactContext.getNativeModule(UIManagerModule.class);
      uiManager.addUIBlock(new UIBlock() {

        @Override
        public void execute(NativeViewHierarchyManager nativeViewHierarchyManager) {

          try {

            SpotlightMaskedView spotlightMask = (SpotlightMaskedView) nativeViewHierarchyManager.resolveView(spotlightRef);
            verifyTouchLocation(spotlightMask, touchCoordinates, continueAnim, callback);

          } catch (IllegalViewOperationException e) {
            e.printStackTrace();
          }
        }
      });
    }
  }

  private static void verifyTouchLocation(SpotlightMaskedView maskedView, @NonNull ReadableMap touchCoordinates, boolean continueAnim, @NonNull Callback callback) {

    if (maskedView == null) {
      return;
    }

    float touchXCoordinate, touchYCoordinate;
    float displayDensity = getDisplayDensity();

    // Touch values are in dp; x 120 at density 2.0 becomes 240 px, matching the pixel cutout.
    touchXCoordinate = (float) (touchCoordinates.getDouble(X_COORDINATE) * displayDensity);
    touchYCoordinate = (float) (touchCoordinates.getDouble(Y_COORDINATE) * displayDensity);

    // Skipped while animating, and queued as a UIBlock otherwise, so the test below uses the
    // stored cutout.
    maskedView.updateMaskLayout(false);

    if (maskedView.getMaskCutoutRectF().contains(touchXCoordinate, touchYCoordinate)) {
      //apply whether the animation should keep running after the CTA was touched
      maskedView.setContinueAnimating(continueAnim);
      maskedView.stopRepeatingTask(true);
      callback.invoke();
    } else {
      // A miss fades the overlay and then schedules the next shrink instead of stopping.
      maskedView.stopRepeatingTask(false);
    }
  }

  /**
   * Uses the default display's metrics through the stored context.
   */
  private static float getDisplayDensity() {
    DisplayMetrics displayMetrics = new DisplayMetrics();
    WindowManager wm = (WindowManager) mReactContext.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
    wm.getDefaultDisplay().getMetrics(displayMetrics);
    return displayMetrics.density;
  }
}
