/*
 * List adapter that shows stored accounts as swipeable rows, each with a radio button, a name and
 * a delete action revealed by swiping. A single selection is kept in lastSelectedAccount, and each
 * change of selection is reported to the handler with the newly and previously selected buttons.
 * The first row is selected automatically once, the first time it is drawn. A short swipe that
 * springs back counts as a tap, and delete asks for confirmation before removing the account
 * through AccountAuthController and calling onDeleted.
 */
package com.lanravo.sso.LanravoAccount;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.RadioButton;
import android.widget.TextView;

import com.chauthai.swipereveallayout.SwipeRevealLayout;
import com.chauthai.swipereveallayout.ViewBinderHelper;
import com.lanravo.R;
import com.lanravo.sso.AccountAuthController;
import com.lanravo.util.ContraUtils;

import java.util.ArrayList;

public class AccountPickerAdapter extends ArrayAdapter<LanravoAccount> {

    private final AccountPickerAdapterHandler mActionListener;
    private final LayoutInflater mInflater;
    /**
     * Set once row 0 has been auto-selected, so later redraws of that row don't take the selection
     * back after the user picks another account.
     */
    private boolean hasSelectedDefault = false;
    /**
     * Compared by reference, so each bind checks a row's button only when the row holds this exact
     * account object, even when views are recycled.
     */
    private LanravoAccount lastSelectedAccount = null;
    //Last selected button, passed to the handler as the previous one on the next selection
    private RadioButton prevButton = null;
    private final ViewBinderHelper binderHelper;
    /**
     * Largest slide offset seen in the current swipe. It is a single field shared by all rows,
     * starts at 0 and is reset by registerSlideToClick when the row closes.
     */
    private float maxSlide;
    /**
     * Offsets reported by onSlide below this value count as a closed row.
     */
    public static final float LAYOUT_CLOSED_THRESHOLD = 0.01f;
    public static final float LAYOUT_OPEN_THRESHOLD = 0.99f;
    public static final float SLIDE_TO_CLICK_THRESHOLD = 0.3f;
    public static final float SLIDE_THRESHOLD = 0.5f;

    public AccountPickerAdapter(Context context, ArrayList<LanravoAccount> objects, AccountPickerAdapterHandler actionListener) {
        super(context, R.layout.account_picker_cell, objects);
        this.mActionListener = actionListener;
        this.mInflater = LayoutInflater.from(context);
        this.binderHelper = new ViewBinderHelper();
        // Only one row's delete action can be revealed at a time; opening another row closes the
        // one that was open.
        this.binderHelper.setOpenOnlyOne(true);
    }

    public View getView(int position, View convertView, ViewGroup parent) {

        final LanravoAccount account = this.getItem(position);
        ViewHolder viewHolder;
        if (convertView == null) {
            convertView = this.mInflater.inflate(R.layout.account_picker_cell, parent, false);
            viewHolder = new ViewHolder();
            viewHolder.radioButton = convertView.findViewById(R.id.account_picker_radio_button);
            viewHolder.textView = convertView.findViewById(R.id.account_picker_name);
            viewHolder.deleteView = convertView.findViewById(R.id.account_picker_delete_layout);
            viewHolder.swipeLayout = convertView.findViewById(R.id.account_picker_swipe_layout);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        // Runs only for position 0 whose button isn't checked yet. It selects that row and
        // notifies the handler, passing whatever prevButton holds, which is null unless a row was
        // clicked earlier.
        if (position==0 && viewHolder.radioButton.isChecked()==false && !this.hasSelectedDefault) {
            this.hasSelectedDefault = true;
            this.lastSelectedAccount = account;
            viewHolder.radioButton.setChecked(true);
            this.mActionListener.onSelected(account, viewHolder.radioButton, this.prevButton);
            this.prevButton = viewHolder.radioButton;
        }

        // A recycled view may carry a checked button from another account, so every bind resets
        // the check state to match lastSelectedAccount.
        viewHolder.radioButton.setChecked(account!=null && account == this.lastSelectedAccount);
        if (account == null) return convertView;

        // Keying by user id lets the helper restore each row's open or closed state after
        // recycling.
        this.binderHelper.bind(viewHolder.swipeLayout, account.getUserId());
        viewHolder.swipeLayout.setSwipeListener(new SwipeRevealLayout.SimpleSwipeListener() {

            @Override
            public void onSlide(SwipeRevealLayout view, float slideOffset) {
                super.onSlide(view, slideOffset);
                registerSlideToClick(view, slideOffset, account);
            }
        });
        viewHolder.radioButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onAccountClick(v, account);
            }
        });
        viewHolder.swipeLayout.findViewById(R.id.account_picker_cell_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onAccountClick(v, account);
            }
        });
        viewHolder.textView.setText(account.getName());
        viewHolder.deleteView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmAccountDelete(getContext(), account, viewHolder);
            }
        });

        return convertView;
    }

    /**
     * Records the peak offset while the row opens, and when the offset falls back below the closed
     * threshold, decides whether the gesture was a tap. For example, a drag to 0.2 that springs
     * back leaves maxSlide at 0.2, which is below 0.3, so the account is selected and maxSlide
     * resets to 0. A drag to 0.8 instead resets maxSlide to 0.01, and the != check stops later
     * closed offsets from counting as a tap.
     */
    private void registerSlideToClick(SwipeRevealLayout swipeLayout, float slideOffset, LanravoAccount account) {
        if ((slideOffset > LAYOUT_CLOSED_THRESHOLD) && (slideOffset >= this.maxSlide))
            this.maxSlide = slideOffset;
        else if (slideOffset < LAYOUT_CLOSED_THRESHOLD) {
            ContraUtils.log("MAX_SLIDE", "i", "" + this.maxSlide);
            //Allow for a 30% threshold to be a click rather than a slide
            if (this.maxSlide < SLIDE_TO_CLICK_THRESHOLD && this.maxSlide != LAYOUT_CLOSED_THRESHOLD) {
                this.onAccountClick(swipeLayout.findViewById(R.id.account_picker_radio_button), account);
                this.maxSlide = 0;
            } else {
                this.maxSlide = LAYOUT_CLOSED_THRESHOLD;
            }
        }

    }

    /**
     * Finds the row's radio button whether v is the button itself or the row layout. Picking the
     * current account again only rechecks its button. Picking another account updates
     * lastSelectedAccount, calls onSelected with the old button and then remembers the new one.
     */
    private void onAccountClick(View v, LanravoAccount account) {
        RadioButton radioButton = v.findViewById(R.id.account_picker_radio_button);
        if (v instanceof RadioButton) {
            radioButton = (RadioButton) v;
        }
        if (this.lastSelectedAccount == account) {
            radioButton.setChecked(true);
            this.prevButton = radioButton;
        } else {
            this.lastSelectedAccount = account;
            this.mActionListener.onSelected(account, radioButton, this.prevButton);
            this.prevButton = radioButton;
        }
    }

    /**
     * Deletes by account name only after the user confirms; the negative button just closes the
     * dialog. This method does not change the adapter's own list; onDeleted is called after the
     * removal.
     */
    private void confirmAccountDelete(final Context context, final LanravoAccount account, final ViewHolder holder) {
        new AlertDialog.Builder(context, android.R.style.Theme_Material_Dialog_Alert)
                .setTitle("Delete Account")
                .setMessage("Are you sure you want to delete this account?")
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {
                        AccountAuthController.getInstance(context).deleteAccount(account.getName());
                        AccountPickerAdapter.this.mActionListener.onDeleted();
                    }

                })
                .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .setIcon(android.R.drawable.ic_dialog_info)
                .show();
    }

    /**
     * Holds the row's child views, found once per inflated row and stored in the row's tag for
     * reuse.
     */
    private class ViewHolder {
        RadioButton radioButton;
        TextView textView;
        View deleteView;
        SwipeRevealLayout swipeLayout;
    }

    /**
     * onSelected receives the newly checked button and the previously checked one, which can be
     * null on the first selection.
     */
    public interface AccountPickerAdapterHandler {
        void onSelected(LanravoAccount account, RadioButton selectedButton, RadioButton previousButton);
        void onDeleted();
    }

}
