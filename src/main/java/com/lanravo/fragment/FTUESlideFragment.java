/*
 * Runs a timed three-page image slideshow inside a parent FTUEFragment, which is set as this
 * fragment's target. startSlideShow reads the intro length in seconds from settings. A
 * CountDownTimer then ticks every 25 ms, moving the pager to the page for the elapsed time and
 * pushing percent progress to the parent's progress bar. When the timer ends, the parent launches
 * the avatar screen. onPause cancels the timer and clears the started flag, so a later call
 * restarts from page zero.
 */
package com.lanravo.fragment;

import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.lanravo.R;
import com.lanravo.tracking.CognitoTrackManager;
import com.lanravo.util.CustomDisabledViewpager;
import com.lanravo.util.LanravoPreferences;

import java.lang.ref.WeakReference;
import java.util.Timer;

public class FTUESlideFragment extends Fragment {

	private CustomDisabledViewpager mImageSlideshowViewPager;

	private Timer 		timer 			= new Timer();
	private LanravoPreferences prefGlobal;

	private PagerAdapter mPagerAdapter;

	private boolean mSlideShowStarted;
	private CountDownTimer mCountdownTimer;
	/**
	 * The target must be an FTUEFragment, or the casts below throw ClassCastException.
	 */
	private WeakReference<Fragment> parentFragment;

	private ProgressBar mProgressBar;

	private static int mCurrentPage = -1;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		prefGlobal = LanravoPreferences.instance(getActivity());
		parentFragment = new WeakReference<Fragment>(getTargetFragment());
		mProgressBar = ((FTUEFragment)parentFragment.get()).getProgressBar();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_ftueslide, container, false);
		// Again here: when the activity is recreated, onCreate runs before the parent has its view.
		mProgressBar = ((FTUEFragment)parentFragment.get()).getProgressBar();
		mImageSlideshowViewPager = view.findViewById(R.id.image_slideshow_viewpager);
		mImageSlideshowViewPager.setScrollDurationFactor(6);

		mPagerAdapter = new ImageSlidePagerAdapter(getChildFragmentManager());
		setupPager();

		return view;
	}

	private void setupPager() {
		mImageSlideshowViewPager.setAdapter(mPagerAdapter);
		mImageSlideshowViewPager.setPageTransformer(false, new DepthPageTransformer());
		mImageSlideshowViewPager.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return false;
			}
		});
	}

	/**
	 * Does nothing if already started or if intro.video.length is missing or empty. A non-numeric
	 * value makes Integer.valueOf throw NumberFormatException.
	 */
	public void startSlideShow() {
		if(!mSlideShowStarted) {

			CognitoTrackManager.instance(getContext()).trackEvent("LANRAVO_INTRO_SLIDESHOW_START");

			mSlideShowStarted = true;
			LanravoPreferences pref = LanravoPreferences.instance(getActivity());

			String videoLength = pref.getSettings().get("intro.video.length");

			if (videoLength != null && videoLength.length() > 0) {

				int totalTime = Integer.valueOf(pref.getSettings().get("intro.video.length"));
				final int LENGTH = totalTime * 1000;

				// LENGTH / 3 is integer division done before the float conversion. For a 9 s
				// intro, LENGTH is 9000 and each slide gets 3000 ms.
				final float TIME_PER_SLIDE = LENGTH / 3;

				mImageSlideshowViewPager.setCurrentItem(0, true);

				mCountdownTimer = new CountDownTimer(LENGTH, 25) {
					@Override
					public void onTick(long millisUntilFinished) {

						// With LENGTH 9000 and 4000 ms left, timePassed is 5000, the page is
						// floor(5000/3000) = 1 and progress is 55. The min cap matters because the
						// truncated slide time can push the quotient to 3: LENGTH 1000 gives 333,
						// and 999/333 = 3.
						int timePassed = LENGTH - (int) millisUntilFinished;
						int pageNo = Math.min((int) Math.floor(timePassed / TIME_PER_SLIDE), 2);
						int percentDone = (int) (timePassed * (100 / (double) LENGTH));

						mProgressBar.setProgress(percentDone);

						// Compares first, so setCurrentItem runs once per page change rather than
						// on every 25 ms tick.
						if (mImageSlideshowViewPager.getCurrentItem() != pageNo)
							mImageSlideshowViewPager.setCurrentItem(pageNo, true);

					}

					@Override
					public void onFinish() {
						CognitoTrackManager.instance(getContext()).trackEvent("LANRAVO_INTRO_SLIDESHOW_COMPLETE");
						((FTUEFragment) parentFragment.get()).launchAvatarScreen();
					}
				};

				mCountdownTimer.start();

			}

		}
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
		// Clearing the flag and cancelling the timer stops ticks while paused and lets
		// startSlideShow run again on return.
		mSlideShowStarted = false;
		if(mCountdownTimer != null) {
			mCountdownTimer.cancel();
		}
		mCountdownTimer = null;
	}

	/**
	 * Supplies exactly three ImageSlideFragment pages by position, matching the 0–2 cap in
	 * startSlideShow. It is built on the child fragment manager because the pages are nested
	 * inside this fragment.
	 */
	private class ImageSlidePagerAdapter extends FragmentStatePagerAdapter {

		ImageSlidePagerAdapter(FragmentManager fragmentManager) {
			super(fragmentManager);
		}

		@Override
		public Fragment getItem(int position) {

			return ImageSlideFragment.newInstance(position);
		}

		@Override
		public int getCount() {
			return 3;
		}

	}

	/**
	 * Position is -1 one page left, 0 centered and 1 one page right. A page at 0.5 gets alpha 0.5,
	 * is shifted back by half its width and is scaled to 0.75 + 0.25 × 0.5 = 0.875.
	 */
	public class DepthPageTransformer implements ViewPager.PageTransformer {
		private static final float MIN_SCALE = 0.75f;
		public void transformPage(View view, float position) {
			int pageWidth = view.getWidth();
			if (position < -1) { // [-Infinity,-1)
				// This page is way off-screen to the left.
				view.setAlpha(0);
			} else if (position <= 0) { // [-1,0]
				// Use the default slide transition when moving to the left page
				view.setAlpha(1);
				// Resets translation and scale because the same page view may still carry the
				// shrink applied while it sat in (0,1].
				view.setTranslationX(0);
				view.setScaleX(1);
				view.setScaleY(1);
			} else if (position <= 1) { // (0,1]
				// Fade the page out.
				view.setAlpha(1 - position);
				// Counteract the default slide transition
				view.setTranslationX(pageWidth * -position);
				// Scale the page down (between MIN_SCALE and 1)
				float scaleFactor = MIN_SCALE + (1 - MIN_SCALE) * (1 - Math.abs(position));
				view.setScaleX(scaleFactor);
				view.setScaleY(scaleFactor);
			} else { // (1,+Infinity]
				// This page is way off-screen to the right.
				view.setAlpha(0);
			}
		}
	}
}
