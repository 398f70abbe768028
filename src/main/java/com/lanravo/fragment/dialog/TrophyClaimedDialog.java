/*
 * Shows a fullscreen overlay for a trophy the user has claimed. The Trophy comes from the
 * arguments written by newInstance, and the listener is taken from the target fragment when it
 * implements TrophyClaimListener. onCreateView inflates the layout and calls assignFields first,
 * because the later setup methods use the views it assigns. It then sets fonts, text, button style
 * and the prize display from style constants supplied by ReactStyleManagerModule. The OK button
 * and the back key both notify the listener with the trophy and dismiss.
 */
package com.lanravo.fragment.dialog;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanravo.R;
import com.lanravo.fragment.base.OverlayDialogFragment;
import com.lanravo.model.Trophy;
import com.lanravo.react.ReactStyleManagerModule;
import com.lanravo.trophies.TrophyClaimListener;
import com.lanravo.util.NumberUtils;
import com.lanravo.widget.FontButton;
import com.squareup.picasso.Picasso;

import java.io.IOException;
import java.text.DecimalFormat;
import java.util.Locale;

import org.json.JSONException;

/**
 * Dialog to show to the user when they claim a trophy.
 *
 */
public class TrophyClaimedDialog extends OverlayDialogFragment {

    private static final String ARG_TROPHY = ".trophy";

    private Trophy trophy;
    private TextView name;
    private TextView description;
    private TextView amount;
    private ImageView trophyImage;
    private ImageView prizeTypeImage;
    private FontButton btnOk;
    private TrophyClaimListener listener;
    private View rootView;

    /**
     * Static method used for the creation of a TrophyClaimedDialog
     *
     * @return TrophyClaimedDialog
     */
    public static TrophyClaimedDialog newInstance(Trophy aTrophy) {
        final TrophyClaimedDialog dialog = new TrophyClaimedDialog();
        dialog.setArguments(new Bundle());
        dialog.getArguments().putParcelable(ARG_TROPHY, aTrophy);
        return dialog;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // A missing target fragment fails the instanceof check, so the listener stays null and the
        // clicks only dismiss.
        if (getTargetFragment() instanceof TrophyClaimListener) {
            listener = (TrophyClaimListener) getTargetFragment();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        trophy = getArguments().getParcelable(ARG_TROPHY);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        setFullscreen(true);
        rootView = inflater.inflate(R.layout.fragment_claim_trophy, container, false);
        // Must run before the three setup calls, which read the fields it fills.
        assignFields();
        setupViewText();
        setBtnOkStyle();
        setupTrophyPrizeView();
        byIdWithClick(rootView, R.id.skz_trophy_ok, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null)
                    listener.onTrophyClaimClicked(trophy);
                dismiss();
            }
        });

        // The key listener returns true for every key, so all key events are consumed; only back
        // notifies and dismisses.
        getDialog().setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if(keyCode == KeyEvent.KEYCODE_BACK){
                    if (listener != null)
                        listener.onTrophyClaimClicked(trophy);
                    dismiss();
                }
                return true;
            }
        });
        return rootView;
    }

    /**
     * Assigns the UI elements
     */
    private void assignFields() {
        name = byId(rootView, R.id.skz_trophy_name);
        description = byId(rootView, R.id.skz_trophy_description);
        amount = byId(rootView, R.id.skz_trophy_claimed_cash);
        trophyImage = byId(rootView, R.id.skz_trophy_image);
        prizeTypeImage = byId(rootView, R.id.skz_trophy_claimed_image_z);
        btnOk = byId(rootView, R.id.skz_trophy_ok);
    }

    /**
     * Sets the UI elements values
     */
    private void setupViewText() {
        //Sets the name text view
        final String fontBold =
                ReactStyleManagerModule.getFontForConstant("fontBold", getContext().getApplicationContext());
        // Font names from the style constants map to asset files as "fonts/<name>.otf".
        Typeface typefaceFontBold = Typeface.createFromAsset(getContext().getApplicationContext().getAssets(), "fonts/" + fontBold + ".otf");

        name.setTypeface(typefaceFontBold);

        final String fontPrimaryItalic =
                ReactStyleManagerModule.getFontForConstant("fontPrimaryItalic", getContext().getApplicationContext());
        Typeface typefaceFontPrimaryItalic = Typeface.createFromAsset(getContext().getApplicationContext().getAssets(), "fonts/" + fontPrimaryItalic + ".otf");

        description.setTypeface(typefaceFontPrimaryItalic);

        final String fontSecondary =
                ReactStyleManagerModule.getFontForConstant("fontSecondary", getContext().getApplicationContext());
        Typeface typefaceFontSecondary = Typeface.createFromAsset(getContext().getApplicationContext().getAssets(), "fonts/" + fontSecondary + ".otf");

        amount.setTypeface(typefaceFontSecondary);

        name.setText(trophy.getName());

        description.setText(trophy.getDescription());


        //Set trophy image
        Picasso.with(getContext()).load(trophy.getPictureUrl())
                .into(trophyImage);
    }


    /**
     * Sets the 'ok' button style
     */
    private void setBtnOkStyle() {
        //Sets the btnOk Style
        final int btnTextColorOne = ReactStyleManagerModule.getColorForConstant("btnTextColorOne", getContext().getApplicationContext());
        btnOk.setTextColor(btnTextColorOne);

        DisplayMetrics displayMetrics = new DisplayMetrics();
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        display.getMetrics(displayMetrics);
        // The screen height in pixels sets the button's corner radius at 1 percent, so a
        // 1920-pixel-tall screen gives a radius of 19.2 pixels.
        int height = displayMetrics.heightPixels;

        // If the gradient lookup throws, the stack trace is printed and the button keeps the
        // background from its layout.
        try {
            int[] btnGradientOne = ReactStyleManagerModule.getGradientsByKey("btnGradientOne", getContext().getApplicationContext());

            GradientDrawable gradientDrawable=
                    new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, btnGradientOne);
            gradientDrawable.setCornerRadius(0.01f * height);

            btnOk.setBackgroundDrawable(gradientDrawable);

        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    /**
     * Sets the Trophy prize style
     */
    private void setupTrophyPrizeView() {

        //Sets the trophy prize text
        String prizeAmount;

        final String trophyPrizeType = trophy.getPrize().getType();


        // Only "ticketz" uses the ticketz number format; "Z", "cash" and any other type go through
        // getFinalCashPrize.
        if (trophyPrizeType.equalsIgnoreCase("ticketz")) {
            prizeAmount =
                    NumberUtils.formatTicketz(trophy.getPrize().getAmount());
        } else {
            prizeAmount = getFinalCashPrize(trophy.getPrize().getAmount());
        }

        // There are three display cases. "Z" keeps the layout's prize image and uses the Z color.
        // "cash" hides the image and prefixes "$". Any other type is shown with the ticketz icon
        // and color.
        if (trophyPrizeType.equalsIgnoreCase("Z")) {
            final int textColorZ =
                    ReactStyleManagerModule.getColorForConstant("textColorZ", getContext().getApplicationContext());
            amount.setTextColor(textColorZ);
             amount.setText(prizeAmount);
        }
        else {
             if (trophyPrizeType.equalsIgnoreCase("cash")) {
                prizeTypeImage.setVisibility(View.GONE);
                amount.setText(
                        String.format(
                                Locale.getDefault(),
                                "$%s", prizeAmount));
                final int textColorCash =
                        ReactStyleManagerModule.getColorForConstant("textColorCash",
                                getContext().getApplicationContext());
                amount.setTextColor(textColorCash);
            }
            else {
                 prizeTypeImage.setImageDrawable(
                         getResources().getDrawable(R.drawable.ic_ticketz_plow_large_icon_skz));
                 amount.setText(prizeAmount);
                 final int textColorTicketz =
                         ReactStyleManagerModule.getColorForConstant("textColorTicketz", getContext().getApplicationContext());
                 amount.setTextColor(textColorTicketz);
             }
        }

    }

    private String getFinalCashPrize(float prize) {


        String finalPrize;
        // A whole value drops its decimals, so 5.0 becomes "5". Otherwise "#.00" forces two
        // decimals in the default locale, so 5.5 becomes "5.50" and 0.5 becomes ".50", because the
        // pattern requires no integer digit.
        if (prize == Math.ceil(prize)) {
            // The float is widened to a Double and intValue truncates it; the check above ensures
            // there is no fraction to lose.
            finalPrize = String.valueOf(Double.valueOf(prize).intValue());
        } else {

            DecimalFormat df = new DecimalFormat("#.00");
            finalPrize = String.valueOf(df.format(prize));
        }

        return finalPrize;
    }


}
