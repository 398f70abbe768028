/*
 * Draws a translucent black overlay over its React children and cuts a rounded hole in it around a
 * target view, animating the hole from the full view bounds down to the target's bounds. The
 * target is either a React tag resolved on the UI queue through a UIBlock, or a view set directly;
 * its screen rectangle is made relative to this view, shrunk by dp insets and stored as
 * mMaskCutoutRectF. A Handler reruns the shrink after SPOTLIGHT_ANIM_INTERVAL. A fade animator
 * lowers the overlay opacity and, unless asked to fade only, chains the next shrink. Touches
 * reported by the manager stop or continue this cycle through stopRepeatingTask.
 */
package com.lanravo.react;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;

import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.ReadableType;
import com.facebook.react.uimanager.IllegalViewOperationException;
import com.facebook.react.uimanager.NativeViewHierarchyManager;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.UIBlock;
import com.facebook.react.uimanager.UIManagerModule;
import com.lanravo.util.LanravoPreferences;

import java.util.ArrayList;
import java.util.HashMap;

public class SpotlightMaskedView extends ViewGroup implements ViewTreeObserver.OnPreDrawListener {

    public static final String   MASKED_VIEW_SPOTLIGHT       =   "MASKED_VIEW_SPOTLIGHT";
    public static final String   ANIM_FADE_DURATION_CLIENT_KEY =   "FTUE.spotlight.fadeAway";
    public static final String   ANIM_INTERVAL_CLIENT_KEY      =   "FTUE.spotlight.animationInterval";
    public static final String   ANIM_DURATION_CLIENT_KEY      =   "FTUE.spotlight.animationDuration";
    public static final String   ANIM_FREEZE_CLIENT_KEY        =   "FTUE.spotlight.animationFreeze";
    public static final String   ANIM_OPACITY_CLIENT_KEY       =   "FTUE.spotlight.animationOpacity";

    public static final int SPOTLIGHT_ANIM_FADE_DURATION;

    public static final int SPOTLIGHT_ANIM_INTERVAL;

    public static final int SPOTLIGHT_ANIM_DURATION;

    public static final int SPOTLIGHT_ANIM_FREEZE;

    public static final int SPOTLIGHT_ANIM_OPACITY;

    static {
        // Each value comes from client properties, and -1 means unset and takes the default below,
        // so a stored 0 is kept as 0.
        int fadeAnimationDuration   = LanravoPreferences.getIntClientProperty(ANIM_FADE_DURATION_CLIENT_KEY);
        int animationInterval       = LanravoPreferences.getIntClientProperty(ANIM_INTERVAL_CLIENT_KEY);
        int animationDuration       = LanravoPreferences.getIntClientProperty(ANIM_DURATION_CLIENT_KEY);
        int animationFreezeDuration = LanravoPreferences.getIntClientProperty(ANIM_FREEZE_CLIENT_KEY);
        int animationOpacity        = LanravoPreferences.getIntClientProperty(ANIM_OPACITY_CLIENT_KEY);

        // Durations and the interval are milliseconds, as passed to setDuration and postDelayed;
        // opacity is a percentage that getAlphaForInt maps to alpha, so 50 becomes 127.
        SPOTLIGHT_ANIM_FADE_DURATION        = (fadeAnimationDuration == -1)     ? 300 : fadeAnimationDuration;
        SPOTLIGHT_ANIM_INTERVAL             = (animationInterval == -1)         ? 3000 : animationInterval;
        SPOTLIGHT_ANIM_DURATION             = (animationDuration == -1)         ? 1000 : animationDuration;
        SPOTLIGHT_ANIM_FREEZE               = (animationFreezeDuration == -1)   ? 1000 : animationFreezeDuration;
        SPOTLIGHT_ANIM_OPACITY              = (animationOpacity == -1)          ? 50 : animationOpacity;
    }

    /**
     * Radius in pixels, already scaled from dp by setMaskCornerRadius.
     */
    private float       mMaskCornerRadius;
    /**
     * Current overlay opacity in percent; the fade listener lowers it and dispatchDraw restores it
     * once no animation is flagged.
     */
    private float       mAnimOpacity;
    /**
     * Current cutout shape; null makes dispatchDraw rebuild it as a rounded rectangle over the
     * whole view.
     */
    private Path        mPath;
    private RectF       mMaskCutoutRectF;
    /**
     * React tag of the target; 0 means no target, which makes updateMaskLayout return at once and
     * makes the clip use the path itself instead of a difference.
     */
    private int         mMaskRef;
    private View        mMaskView;
    /**
     * Set while either the shrink or the fade runs; it blocks updateMaskLayout and, outside a
     * fade, new scheduling.
     */
    private boolean     mIsAnimating;
    private boolean     mIsFading;
    /**
     * Set by startFadeAnimation unless fadeOnly, so the fade's last frame posts the next shrink
     * with no delay.
     */
    private boolean     mStartNextAnimation;
    /**
     * Once true, startAnimationAfterInterval refuses to schedule unless a fade is running.
     */
    private boolean     mDidTouchCTA;
    private boolean     mContinueAnimating;
    /**
     * Keys top, bottom, left and right mapped to dp values; setInsetsOnRect ignores anything that
     * is not an Integer.
     */
    private HashMap     mInsets;
    private Handler     mHandler;
    private ViewTreeObserver mViewTreeObserver;


    private ValueAnimator mSpotlightAnimator;
    private ValueAnimator mFadeAnimator;

    private ThemedReactContext reactContext;

    /**
     * Posted by startAnimationAfterInterval; exceptions from startAnimating are printed rather
     * than thrown out of the Handler callback.
     */
    private Runnable mAnimationRunnable = new Runnable() {
        public void run() {
            try {
                startAnimating();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Each frame rebuilds the cutout as an even-odd rounded rect interpolated between the full
     * bounds and mMaskCutoutRectF, then redraws; the frame at fraction 1.0 clears mIsAnimating so
     * layouts can remeasure again.
     */
    ValueAnimator.AnimatorUpdateListener mSpotlightAnimListener = new ValueAnimator.AnimatorUpdateListener() {
        @Override
        public void onAnimationUpdate(ValueAnimator animation) {
            if (mIsAnimating) {
                if (mPath != null) {
                    mPath.reset();
                }
                RectF rectFToRender = getEvaluatedRectangle(animation.getAnimatedFraction());
                Path path = new Path();
                path.setFillType(Path.FillType.EVEN_ODD);
                path.addRoundRect(rectFToRender, mMaskCornerRadius, mMaskCornerRadius, Path.Direction.CW);
                mPath = path;
                invalidate();
                if (animation.getAnimatedFraction() == 1.0f) {
                    mIsAnimating = false;
                }
            }
        }
    };


    /**
     * Lowers opacity linearly to 0; with opacity 50 and fraction 0.4 it is 50 * 0.6 = 30. The last
     * frame clears both flags before any chained schedule, so that schedule is not refused for an
     * animation.
     */
    ValueAnimator.AnimatorUpdateListener mSpotlightFadeListener = new ValueAnimator.AnimatorUpdateListener() {
        @Override
        public void onAnimationUpdate(ValueAnimator animation) {
            mAnimOpacity = SPOTLIGHT_ANIM_OPACITY * (1 - animation.getAnimatedFraction());
            invalidate();

            if (animation.getAnimatedFraction() == 1.0f) {
                mIsAnimating = false;
                mIsFading = false;

                if (mStartNextAnimation) {
                    mStartNextAnimation = false;
                    startAnimationAfterInterval(0);
                }
            }
        }
    };




    /**
     * Only a ThemedReactContext enables tag resolution through the UIManager; any other context
     * falls back to mMaskView.
     */
    public SpotlightMaskedView(Context context) {
        super(context);
        if (context instanceof ThemedReactContext) {
            reactContext = (ThemedReactContext) context;
        }

        // Bound to the Looper of the constructing thread, which runs the scheduled shrinks.
        mHandler            = new Handler();
        mAnimOpacity        = SPOTLIGHT_ANIM_OPACITY;
    }



    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {

        // Every layout pass remeasures the target and, when a tag exists and nothing is animating,
        // schedules a shrink after the interval.
        updateMaskLayout(true);
    }

    /**
     * Returns early with no tag or while animating, so the cutout stays fixed during a shrink or
     * fade. With a React context the work is queued as a UIBlock to run later with the native
     * hierarchy; otherwise mMaskView is measured at once.
     */
    void updateMaskLayout(final boolean shouldStartAnim) {

        if (mMaskRef == 0 || mIsAnimating) {
            return;
        }

        if (reactContext != null) {
            UIManagerModule uiManager = reactContext.getNativeModule(UIManagerModule.class);
            uiManager.addUIBlock(new UIBlock() {
                @Override
                public void execute(NativeViewHierarchyManager nativeViewHierarchyManager) {
                    resolveRectAndStartAnim(nativeViewHierarchyManager, shouldStartAnim);
                }
            });

        }else{
            resolveRectAndStartAnim(null,shouldStartAnim);
        }
    }

    /**
     * With no rectangle the previous cutout stays as it was and nothing is scheduled.
     */
    private void resolveRectAndStartAnim(NativeViewHierarchyManager nativeViewHierarchyManager,boolean shouldStartAnim){
        ArrayList<Rect> rects = new ArrayList<>();
        DisplayMetrics displayMetrics = new DisplayMetrics();

        // Density for inset scaling comes from the default display.
        WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(displayMetrics);

        addRectForView(nativeViewHierarchyManager, rects);

        if (rects.size() > 0) {
            // The first rect is grown in place to the union of all collected rects.
            Rect assembledRect = rects.get(0);
            for (Rect rect : rects) {
                assembledRect.union(rect);
            }
            setInsetsOnRect(assembledRect, displayMetrics);
            mMaskCutoutRectF = new RectF(assembledRect);
            if(shouldStartAnim) {
                startAnimationAfterInterval(SPOTLIGHT_ANIM_INTERVAL);
            }
        }
    }

    /**
     * Without a hierarchy manager the directly set mMaskView is used; otherwise mMaskRef is
     * resolved, and a tag that does not resolve is printed and adds no rect.
     */
    private void addRectForView(NativeViewHierarchyManager nativeViewHierarchyManager, ArrayList<Rect> rects) {
        if (nativeViewHierarchyManager == null) {
            if (mMaskView != null) {
                rects.add(getChildViewRect(mMaskView));
            }
        } else {
            try {
                View view = nativeViewHierarchyManager.resolveView(mMaskRef);
                rects.add(getChildViewRect(view));
            } catch (IllegalViewOperationException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns null for a null view. If this view sits at screen (0,100) and the target at (40,300)
     * with size 200x80, the result is (40,200,240,280).
     */
    private Rect getChildViewRect(View view) {
        if (view == null) {
            return null;
        }

        // Now, we want to convert absolute locations of Child and Parent into relative ones.
        // we will get that by referencing the OnScreen location of the Parent and deduct it from Child's.
        int[] parentViewLocation = new int[2];
        getLocationOnScreen(parentViewLocation);

        int parentXPos = parentViewLocation[0];
        int parentYPos = parentViewLocation[1];

        int[] childViewLocation = new int[2];
        view.getLocationOnScreen(childViewLocation);

        int relativeXPos = childViewLocation[0] - parentXPos;
        int relativeYPos = childViewLocation[1] - parentYPos;

        return new Rect(relativeXPos, relativeYPos, relativeXPos + view.getWidth(), relativeYPos + view.getHeight());
    }

    /**
     * Moves each present edge inward by dp times density; top 10 at density 3.0 adds 30 px to
     * rect.top. Missing keys leave that edge unchanged.
     */
    private void setInsetsOnRect(Rect rect, DisplayMetrics dm) {
        if (mInsets != null) {
            if (mInsets.get("top") instanceof Integer) {
                rect.top += ((int) mInsets.get("top") * dm.density);
            }
            if (mInsets.get("bottom") instanceof Integer) {
                rect.bottom -= ((int) mInsets.get("bottom") * dm.density);
            }
            if (mInsets.get("left") instanceof Integer) {
                rect.left += ((int) mInsets.get("left") * dm.density);
            }
            if (mInsets.get("right") instanceof Integer) {
                rect.right -= ((int) mInsets.get("right") * dm.density);
            }
        }
    }




    /**
     * Refused while animating or after a recorded CTA touch, unless a fade is running, which lets
     * fade paths schedule the next shrink.
     */
    public void startAnimationAfterInterval(int delayInterval) {

        if ((mIsAnimating || mDidTouchCTA) && !mIsFading) {
            return;
        }

        // Removing first keeps at most one pending run, so repeated layouts do not stack shrinks.
        mHandler.removeCallbacks(mAnimationRunnable);
        mHandler.postDelayed(mAnimationRunnable, delayInterval);
    }



    /**
     * Remeasures without scheduling, then starts a shrink; with a React context the remeasure is
     * only queued, so this shrink uses the cutout measured earlier.
     */
    private void startAnimating() {

        updateMaskLayout(false);

        // don't start another animation while the previous one is still running, nor one without a cutout.
        if (mMaskCutoutRectF == null || mSpotlightAnimator != null && mSpotlightAnimator.getAnimatedFraction() != 1.0f) {
            return;
        }

        mSpotlightAnimator = ValueAnimator.ofFloat(0.0F, 1.0F);
        mSpotlightAnimator.setDuration(SPOTLIGHT_ANIM_DURATION);
        mSpotlightAnimator.addUpdateListener(mSpotlightAnimListener);
        mSpotlightAnimator.start();
        // Blocks remeasuring and new scheduling until the final frame clears it.
        mIsAnimating        = true;
    }




    /**
     * Linear interpolation from the view bounds at 0 to the cutout at 1; for a 1000x2000 view and
     * cutout (100,200,300,400), fraction 0.5 gives (50,100,650,1200).
     */
    private RectF getEvaluatedRectangle(float animatedFraction) {

        Rect  windowRect = new Rect(0, 0, getMeasuredWidth(), getMeasuredHeight());

        float rightDifference =  windowRect.right - mMaskCutoutRectF.right;
        float bottomDifference =  windowRect.bottom - mMaskCutoutRectF.bottom;

        RectF rectFToReturn = new RectF();
        rectFToReturn.left          =   windowRect.left     + mMaskCutoutRectF.left     * animatedFraction;
        rectFToReturn.top           =   windowRect.top      + mMaskCutoutRectF.top      * animatedFraction;
        rectFToReturn.right         =   windowRect.right    - rightDifference           * animatedFraction;
        rectFToReturn.bottom        =   windowRect.bottom   - bottomDifference          * animatedFraction;

        return rectFToReturn;
    }


    /**
     * Ignored while a shrink or fade runs. Both flags are set so layouts and scheduling wait for
     * the fade; fadeOnly false leaves the chaining to the fade listener.
     */
    public void startFadeAnimation(boolean fadeOnly) {

        if (mIsAnimating || (mFadeAnimator != null && mIsFading)) {
            return;
        }

        mStartNextAnimation = !fadeOnly;
        mFadeAnimator = ValueAnimator.ofFloat(0.0F, 1.0F);
        mFadeAnimator.setDuration(SPOTLIGHT_ANIM_FADE_DURATION);
        mFadeAnimator.addUpdateListener(mSpotlightFadeListener);
        mFadeAnimator.setStartDelay(0);
        mFadeAnimator.start();

        mIsFading   = true;
        mIsAnimating      = true;
    }



    /**
     * Children draw first, then the overlay colour fills the clipped region, around the hole with
     * a tag, or inside mPath without one.
     */
    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);

        if (mPath == null) {
            setPathAsWindow();
        }

        clipCanvasToPathDifference(canvas);

        canvas.drawColor(Color.argb(getAlphaForInt(mAnimOpacity), 0, 0, 0));

        // After this frame, full opacity is restored once no animation is flagged, so the next
        // redraw shows the overlay again.
        if(!mIsAnimating) {
            mAnimOpacity = SPOTLIGHT_ANIM_OPACITY;
        }
    }

    /**
     * Maps 0 to 100 percent onto 0 to 255 alpha, truncating; 50 gives 127.
     */
    private int getAlphaForInt(float animOpacity) {
        return (int) (((animOpacity * 255) / 100));
    }

    /**
     * Before any shrink the cutout equals the whole view, using the current radius.
     */
    private void setPathAsWindow() {
        RectF rectFToRender = new RectF(0.0F, 0.0F, getMeasuredWidth(), getMeasuredHeight());
        Path path = new Path();
        path.setFillType(Path.FillType.EVEN_ODD);
        path.addRoundRect(rectFToRender, mMaskCornerRadius, mMaskCornerRadius, Path.Direction.CW);
        mPath = path;
    }

    /**
     * With a tag the clip is an outer rectangle minus mPath, so the overlay surrounds the hole;
     * the rectangle is extended at the bottom by this view's global top offset. Without a tag the
     * clip is mPath itself.
     */
    private void clipCanvasToPathDifference(Canvas canvas) {
        if (mMaskRef != 0) {
            Rect rect = new Rect();
            getGlobalVisibleRect(rect);

            //We clip using a difference of our bounds and our target.
            RectF pathBounds = new RectF(getLeft(), getTop(), getRight(), getBottom() + rect.top);
            Path outerPath = new Path();
            outerPath.addRect(pathBounds, Path.Direction.CW);

            Path newPath = new Path();

            newPath.op(outerPath, mPath, Path.Op.DIFFERENCE);
            canvas.clipPath(newPath);
        } else {
            canvas.clipPath(mPath);
        }
    }

    /**
     * Seeds a plain rounded path only when a radius is set and neither a path nor a tag exists;
     * returning true lets the draw proceed.
     */
    @Override
    public boolean onPreDraw() {

        if((mMaskCornerRadius > 0) && (mPath == null) && (mMaskRef == 0)) {
            RectF rectF = new RectF(0.0F, 0.0F, getMeasuredWidth(), getMeasuredHeight());
            mPath = new Path();
            mPath.addRoundRect(rectF, mMaskCornerRadius, mMaskCornerRadius, Path.Direction.CW);
        }
        return true;
    }


    /********************SETTERS******************/

    /**
     *  sets a ref on the mask object. Like a {@code View}.
     *  @param maskRef the View whose ref we want.
     */
    public void setMaskRef(int maskRef) {

        // The tag must be stored first, as updateMaskLayout returns at once for tag 0.
        mMaskRef = maskRef;
        updateMaskLayout(true);
        this.invalidate();
    }

    /**
     *
     * @param radius the desired radius value.
     */
    public void setMaskCornerRadius(float radius) {
        // Clearing the path makes the next draw rebuild it with the new radius.
        mPath = null;
        DisplayMetrics displayMetrics = getContext().getResources().getDisplayMetrics();
        // Scales dp by the logical density. Example: density 2.0 turns radius 8 into 16px.
        float dpToPxScale = displayMetrics.density;
        mMaskCornerRadius = radius * dpToPxScale;

        // The pre-draw listener is registered only once, and again after a detach removed it.
        if(mViewTreeObserver == null){
            mViewTreeObserver   = getViewTreeObserver();
            mViewTreeObserver.addOnPreDrawListener(this);
        }
        invalidate();
    }

    /**
     * sets a map with the desired insets.
     *  supported keys: top,left,bottom,right
     *  @param insets the ReadableMap with the relevant keys and values
     */
    public void setInsets(ReadableMap insets) {
        // A fresh map replaces earlier insets, so null clears them all; only Number values are
        // kept, read as int.
        mInsets = new HashMap();
        if(insets != null){
            if(insets.hasKey("top") && insets.getType("top") == ReadableType.Number){
                mInsets.put("top",insets.getInt("top"));
            }

            if(insets.hasKey("bottom") && insets.getType("bottom") == ReadableType.Number){
                mInsets.put("bottom",insets.getInt("bottom"));
            }

            if(insets.hasKey("left") && insets.getType("left") == ReadableType.Number){
                mInsets.put("left",insets.getInt("left"));
            }

            if(insets.hasKey("right") && insets.getType("right") == ReadableType.Number){
                mInsets.put("right",insets.getInt("right"));
            }
        }
    }

    /**
     * Stored as given; only Integer values under the four keys take effect.
     */
    public void setInsets(HashMap insets) {
      mInsets = insets;
    }


    /**
     * sets the mask view, the view which defines the shape / area we want to highlight.
     * @param maskView the view to be used as the mask.
     */
    public void setMaskView(View maskView) {
        // Measuring mMaskView needs no React context; the immediate schedule that follows replaces
        // any run the measurement posted.
        mMaskView   = maskView;
        updateMaskLayout(true);
        startAnimationAfterInterval(0);
    }


    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Detaching acts like a CTA touch with fade, which without continueAnimating blocks
        // further scheduling.
        stopRepeatingTask(true);
        // The window's observer would keep this view; a later corner radius registers it again.
        if (mViewTreeObserver != null) {
            getViewTreeObserver().removeOnPreDrawListener(this);
            mViewTreeObserver = null;
        }
    }

    //cancels the pending spotlight animation and fades the overlay out.
    public void stopRepeatingTask(boolean fadeAnimation) {

        // Runs only with no recorded touch, and either a fade request or nothing animating.
        // fadeAnimation true records the touch unless continueAnimating is on and fades without
        // chaining; false fades and then chains the next shrink.
        if (!mDidTouchCTA && (fadeAnimation || mHandler != null && mAnimationRunnable != null && !mIsAnimating)) {

            if (fadeAnimation) {
                mDidTouchCTA = !mContinueAnimating;
            }

            mHandler.removeCallbacks(mAnimationRunnable);
            mIsAnimating        = false;
            // A running spotlight ends here, so its last frame cannot clear mIsAnimating mid-fade.
            if (mSpotlightAnimator != null && mSpotlightAnimator.isRunning()) {
                mSpotlightAnimator.end();
            }
            startFadeAnimation(fadeAnimation);
        }

        // With continueAnimating the touch flag is cleared and a shrink is requested after the
        // interval, whichever path ran above.
        if (mContinueAnimating) {
            mDidTouchCTA  = false;
            startAnimationAfterInterval(SPOTLIGHT_ANIM_INTERVAL);
        }
    }

    public RectF getMaskCutoutRectF() {
        return mMaskCutoutRectF;
    }

    public boolean didTouchCTA() {
        return mDidTouchCTA;
    }

  /**
   * A touch is recorded only while continueAnimating is off.
   */
  public void setDidTouchCTA(boolean didTouchCTA) {
    mDidTouchCTA = didTouchCTA && !mContinueAnimating;
  }

  public void setContinueAnimating(boolean continueAnimating) {
    mContinueAnimating = continueAnimating;
  }

}
