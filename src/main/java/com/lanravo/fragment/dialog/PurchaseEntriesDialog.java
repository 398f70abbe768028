/*
 * Lets the user pick one ticket offer of a live event and confirm it. newInstance stores the
 * LiveEvent in the arguments, and onCreateDialog builds an AlertDialog whose list is backed by the
 * inner adapter over the event's valid offers. Tapping a row highlights it and records
 * selectedPos. Confirm hands the offer at that position to the listener set through
 * setPurchaseEntriesListener, and both buttons dismiss the dialog. The adapter is an inner class
 * that reads the dialog's inflater and mContext fields, so setContext decides which context the
 * cash span receives.
 */
package com.lanravo.fragment.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.lanravo.R;
import com.lanravo.model.Tournament;
import com.lanravo.util.ContraUtils;
import com.lanravo.util.FontManager;
import com.lanravo.util.ViewUtils;

import java.util.List;

public class PurchaseEntriesDialog extends DialogFragment {

    private static final String ARG_LIVE_EVENT = ".liveEvent";
    /**
     * Used by show to find and replace an earlier instance in the same FragmentManager.
     */
    public static final String TAG = PurchaseEntriesDialog.class.getCanonicalName();
    /**
     * Each PurchaseEntriesAdapter constructor assigns it, and getView reads it.
     */
    private LayoutInflater inflater = null;
    /**
     * An int field starts at 0, so confirming without tapping any row picks the first offer.
     */
    private int selectedPos;
    private Context mContext;

    private PurchaseEntriesListener mListener;

    public static PurchaseEntriesDialog newInstance(Tournament.LiveEvent currentEvent) {
        final PurchaseEntriesDialog dialog = new PurchaseEntriesDialog();
        dialog.setArguments(new Bundle());
        dialog.getArguments().putParcelable(ARG_LIVE_EVENT, currentEvent);
        return dialog;
    }


    /**
     * The listener is optional; when it is null, confirm only dismisses.
     */
    public void setPurchaseEntriesListener(PurchaseEntriesListener purchaseEntriesListener) {
        this.mListener = purchaseEntriesListener;
    }

    /**
     * Dismisses any dialog already shown under {@link #TAG}, then shows this one.
     *
     * @param aMgr
     */
    public void show(FragmentManager aMgr) {
        // With a null manager the dialog is not shown at all and only a warning is logged.
        if (aMgr != null) {
            final Fragment existing = aMgr.findFragmentByTag(TAG);
            if (existing != null && existing instanceof DialogFragment) {
                ((DialogFragment) existing).dismiss();
            }
            show(aMgr, TAG);
        } else {
            ContraUtils.log(getClass().getSimpleName(), "w", "FragmentManager == null, cannot show GeneralAlertDialog!");
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
        final LayoutInflater inflater = getActivity().getLayoutInflater();

        final Bundle args = getArguments();

        // The parent is null because the AlertDialog supplies its own container once setView is
        // called.
        final View dialogView = inflater.inflate(R.layout.dialog_purchase_entries,null);
        final ListView matchTiers = ViewUtils.byId(dialogView,R.id.match_tiers);
        final Button cancelButton = ViewUtils.byId(dialogView,R.id.cancel_purchase_button);
        final Button confirmButton = ViewUtils.byId(dialogView,R.id.confirm_purchase_button);

        final Tournament.LiveEvent liveEvent = args.getParcelable(ARG_LIVE_EVENT);

        // Without an event, no adapter is set and the list stays empty; the confirm handler then
        // skips the listener because it checks liveEvent too.
        if(liveEvent!=null) {
            matchTiers.setAdapter(new PurchaseEntriesAdapter(getActivity(),liveEvent.getValidOffers()));
        }

        matchTiers.setOnItemClickListener(new ListView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {

                // Resets every row currently attached to the list to the unselected border before
                // the tapped row is marked, so only one row looks selected.
                for (int i = 0; i < adapterView.getChildCount(); i++) {
                    View ticketView  = adapterView.getChildAt(i);
                    LinearLayout purchaseCell = ViewUtils.byId(ticketView,R.id.ticket_cell);
                    purchaseCell.setBackgroundResource(R.drawable.purchase_cell_border);
                }

                LinearLayout purchaseCell = ViewUtils.byId(view,R.id.ticket_cell);
                purchaseCell.setBackgroundResource(R.drawable.purchase_cell_border_selected);
                selectedPos = position;
            }
        });

        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null && liveEvent!=null) {
                    // An out-of-range position falls back to the first offer; with 3 offers,
                    // selectedPos 5 fails 5 > 2 and becomes 0.
                    if(selectedPos<0 || selectedPos>liveEvent.getValidOffers().size() - 1) {
                        selectedPos = 0;
                    }
                    mListener.confirmPurchase(liveEvent.getValidOffers().get(selectedPos));
                }
                // Dismisses whether or not the listener was called.
                getDialog().dismiss();
            }

        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getDialog().dismiss();
            }
        });


        builder.setView(dialogView);

        return builder.create();
    }

    /**
     * Non-static inner class so that getView can use the dialog's inflater, mContext and
     * getString.
     */
    class PurchaseEntriesAdapter extends BaseAdapter {
        // Declare Variables
        Context context;
        List<Tournament.LiveEvent.TicketOffer> data;

        public PurchaseEntriesAdapter(Context context, List<Tournament.LiveEvent.TicketOffer> data) {
            this.context = context;
            this.data = data;
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            return data.size();
        }

        @Override
        public Object getItem(int position) {
            return data.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The row position doubles as its id, since offers carry no id used here.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Declare Variables
            final View rowView;

            // Reuses the recycled row when the ListView supplies one and inflates a new row only
            // otherwise, so every field is rewritten below for each position.
            if(convertView == null) {
                rowView =  inflater.inflate(R.layout.dialog_cell_ticket_offer, null);
            } else {
                rowView = convertView;
            }

            TextView tierName;
            TextView amount;
            TextView entries;

            tierName = ViewUtils.byId(rowView, R.id.tier_name);
            amount = ViewUtils.byId(rowView, R.id.amount);
            entries = ViewUtils.byId(rowView,R.id.entries);


            final Tournament.LiveEvent.TicketOffer offer = data.get(position);

            tierName.setText(offer.getTitle());
            // The amount is formatted with two decimals, so 2.5 shows as "$2.50". mContext is
            // assigned only through setContext.
            amount.setText(FontManager.cashSpan(mContext, String.format("$%.2f", offer.getAmount())));
            // The entries count is inserted through a localized format string resource rather than
            // a literal.
            entries.setText(String.format(getString(R.string.skz_entry_number_format), offer.getEntries()));

            return rowView;
        }



    }

    public void setContext(Context aContext){
        mContext = aContext;
    }

    /**
     * Implemented by the caller to receive the single offer chosen on confirm.
     */
    public interface PurchaseEntriesListener {
        void confirmPurchase(Tournament.LiveEvent.TicketOffer offer);
    }
}
