/*
 * Builds one slide page from a position argument that picks matching entries from two parallel
 * arrays, one of images and one of captions. newInstance stores the position in the arguments so
 * it survives the fragment being recreated.
 */
package com.lanravo.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanravo.R;

/**
 * One page of the first-run slideshow: the slide's image and caption.
 */
public class ImageSlideFragment extends Fragment {

    private static final String ARG_POSITION = ".position";
    /**
     * The two arrays pair by index and must stay the same length: position 1 shows the second
     * image with the second caption.
     */
    private static final int[] SLIDE_IMAGES = {
            R.drawable.skz_ftue_slide_1, R.drawable.skz_ftue_slide_2, R.drawable.skz_ftue_slide_3};
    private static final int[] SLIDE_TEXTS = {
            R.string.skz_ftue_slide_1, R.string.skz_ftue_slide_2, R.string.skz_ftue_slide_3};

    /**
     * @param aPosition the slide, from 0 to 2
     */
    public static ImageSlideFragment newInstance(int aPosition) {
        ImageSlideFragment fragment = new ImageSlideFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_POSITION, aPosition);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_image_slide, container, false);
        // A position outside 0 to 2 throws ArrayIndexOutOfBoundsException on the next line.
        int position = getArguments().getInt(ARG_POSITION);
        ((ImageView) view.findViewById(R.id.skz_slide_image)).setImageResource(SLIDE_IMAGES[position]);
        ((TextView) view.findViewById(R.id.skz_slide_text)).setText(SLIDE_TEXTS[position]);
        return view;
    }
}
