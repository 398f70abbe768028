/*
 * Shows a fullscreen overlay announcing a claimed promo code. The PromoCode travels in the
 * fragment arguments set by newInstance, is read back in onCreate, and is rendered in
 * onCreateView. A positive cash amount is styled as spanned text. Otherwise a positive Z amount
 * switches the background and text styling and is rendered as HTML. The done button emits a
 * user-summary update event to HomeActivity and then dismisses the overlay.
 */
package com.lanravo.fragment.dialog;

import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.RelativeSizeSpan;
import android.text.style.SuperscriptSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lanravo.R;
import com.lanravo.activity.HomeActivity;
import com.lanravo.fragment.base.OverlayDialogFragment;
import com.lanravo.model.PromoCode;
import com.lanravo.util.ContraUtils;
import com.lanravo.util.ViewUtils;
import com.lanravo.widget.FontTextView;

public class PromoClaimedDialog extends OverlayDialogFragment {

    private static final String ARG_PROMO_CODE = ".promoCode";
    private PromoCode mPromoCode;

    /**
     * Keeps the promo in the arguments Bundle rather than a field, because Android restores
     * fragment arguments when it recreates the fragment.
     */
    public static PromoClaimedDialog newInstance(PromoCode aPromoCode) {
        final PromoClaimedDialog dialog = new PromoClaimedDialog();
        dialog.setArguments(new Bundle());
        dialog.getArguments().putParcelable(ARG_PROMO_CODE, aPromoCode);
        return dialog;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Relies on the Bundle created in newInstance; if the fragment is built any other way,
        // getArguments() returns null.
        mPromoCode = getArguments().getParcelable(ARG_PROMO_CODE);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        setFullscreen(true);
        // Inflate the layout for this fragment
        final View view = inflater.inflate(R.layout.dialog_promo_claimed, container, false);
        final FontTextView amount = byId(view, R.id.skz_claimed_promo_amount);

        // Cash is checked first, so a code with both amounts shows only cash. When neither amount
        // is positive, the amount view keeps whatever the layout gives it.
        if (mPromoCode.getCashAmount() > 0) {
            final String text = getString(R.string.skz_claimed_promo_cash_amount_fmt, mPromoCode.getCashAmount());
            SpannableStringBuilder bldr = new SpannableStringBuilder(text);
            // Only the first character of the formatted string is superscripted, and the rest is
            // scaled by 1.47; with two characters, index 0 is raised and index 1 is enlarged.
            bldr.setSpan(new SuperscriptSpan(), 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            bldr.setSpan(new RelativeSizeSpan(1.47f), 1, text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            // The length check counts the whole formatted string, so a four-character result gets
            // size 60 while three characters or fewer get 100; the one-argument setTextSize uses
            // scaled-pixel units.
            if (text.length() > 3) {
                amount.setTextSize(60);
            } else {
                amount.setTextSize(100);
            }
            amount.setText(bldr);
        }
        else if (mPromoCode.getZAmount() > 0) {
            view.setBackgroundResource(R.drawable.bg_bluez);
            byId(view, R.id.skz_claimed_promo_cash_plus).setVisibility(View.GONE);
            amount.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 96);
            amount.setTextColor(getResources().getColor(R.color.skz_z_promo_claimed_amount));
            amount.setGradient(R.array.z_gradient_colors);
            amount.setStrokeWidth(0);

            // The drawable resource id is passed as the first format argument and the Z amount as
            // the second, so the string resource decides how the icon id appears in the HTML.
            String text = getString(R.string.skz_claimed_promo_z_amount_fmt, R.drawable.ic_z_xl, mPromoCode.getZAmount());
            ContraUtils.log(getClass().getSimpleName(), "d", String.format("Z promo amount: %s", text));
            ViewUtils.fromHtml(amount, text, Gravity.CENTER);

        }

        // Applies to both branches and also to the case where neither amount was set.
        amount.setMaxLines(1);
        byIdWithClick(view, R.id.skz_btn_claimed_promo_done, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Notifies the React side to refresh the user summary before the overlay closes,
                // so the claimed amount is reflected after dismissal.
                HomeActivity.emitRCTDeviceEvent(HomeActivity.UPDATE_USER_SUMMARY);
                dismiss();
            }
        });
        return view;
    }
}
