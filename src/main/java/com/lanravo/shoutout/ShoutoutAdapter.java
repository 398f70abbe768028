/*
 * Drives a RecyclerView of AdapterItem entries. ShoutoutItem and ShoutoutDividerItem choose their
 * view type through getViewType. On a state save only the shoutouts are written, as a JSON array.
 * The Bundle constructor parses that array and puts a divider back between each pair of
 * neighbours.
 */
package com.lanravo.shoutout;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lanravo.Lanravo;
import com.lanravo.R;
import com.lanravo.model.Shoutout;
import com.lanravo.widget.AdapterItem;

import java.util.ArrayList;
import java.util.List;

/**
 * The shoutout list: each shoutout shows its text and its price in Z, or that it is owned; a tap
 * goes to the listener. Divider items draw a line.
 */
public class ShoutoutAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * The item classes return these values; onCreateViewHolder inflates the divider layout for
     * TYPE_DIVIDER and the shoutout row for any other type.
     */
    static final int TYPE_SHOUTOUT = 0;
    static final int TYPE_DIVIDER = 1;
    /**
     * Bundle key under which onSaveInstanceState stores the shoutouts as JSON and the restoring
     * constructor reads them.
     */
    private static final String STATE_SHOUTOUTS = "shoutout_adapter.shoutouts";

    private final Context mContext;
    private final List<AdapterItem> mItems;
    private final ShoutoutListener mListener;

    public ShoutoutAdapter(Context context, List<AdapterItem> items, ShoutoutListener listener) {
        mContext = context;
        // The caller's list is kept, not copied, so changes to it show once the adapter is
        // notified.
        mItems = items;
        mListener = listener;
    }

    /**
     * Rebuilds the list that onSaveInstanceState wrote, dividers included; empty if nothing was
     * saved.
     */
    public ShoutoutAdapter(Context context, Bundle savedInstanceState, ShoutoutListener listener) {
        this(context, new ArrayList<AdapterItem>(), listener);
        String json = savedInstanceState.getString(STATE_SHOUTOUTS);
        Shoutout[] shoutouts = json == null ? new Shoutout[0] : Lanravo.GSON.fromJson(json, Shoutout[].class);
        for (int i = 0; i < shoutouts.length; i++) {
            // A divider goes before every shoutout but the first, so three saved shoutouts give
            // five items: S, D, S, D, S.
            if (i > 0) {
                mItems.add(new ShoutoutDividerItem());
            }
            mItems.add(new ShoutoutItem(shoutouts[i]));
        }
    }

    public void onSaveInstanceState(Bundle outState) {
        List<Shoutout> shoutouts = new ArrayList<>();
        for (AdapterItem item : mItems) {
            if (item instanceof ShoutoutItem) {
                // Dividers are not saved, because the restoring constructor rebuilds them from the
                // shoutout order.
                shoutouts.add(((ShoutoutItem) item).shoutout);
            }
        }
        // Written as a Shoutout[] so the constructor can read it back with Gson as that same array
        // type.
        outState.putString(STATE_SHOUTOUTS, Lanravo.GSON.toJson(shoutouts.toArray(new Shoutout[0])));
    }

    @Override
    public int getItemViewType(int position) {
        return mItems.get(position).getViewType();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(mContext);
        if (viewType == TYPE_DIVIDER) {
            // A divider has nothing to bind, so a bare anonymous ViewHolder wraps the inflated
            // line.
            return new RecyclerView.ViewHolder(inflater.inflate(R.layout.shoutout_divider, parent, false)) { };
        }
        return new ShoutoutViewHolder(inflater.inflate(R.layout.shoutout_item, parent, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Divider holders get nothing bound. For a shoutout holder, the item is cast to
        // ShoutoutItem, which holds as long as each item's view type matches its class.
        if (holder instanceof ShoutoutViewHolder) {
            ((ShoutoutViewHolder) holder).bind(((ShoutoutItem) mItems.get(position)).shoutout);
        }
    }

    @Override
    public int getItemCount() {
        return mItems.size();
    }

    private class ShoutoutViewHolder extends RecyclerView.ViewHolder {
        final TextView text;
        final TextView price;

        ShoutoutViewHolder(View view) {
            super(view);
            text = view.findViewById(R.id.shoutout_text);
            price = view.findViewById(R.id.shoutout_price);
        }

        void bind(final Shoutout shoutout) {
            text.setText(shoutout.getText());
            if (shoutout.isOwned()) {
                price.setText(R.string.skz_shoutout_owned);
            } else {
                // intValue drops any fraction, so a price of 150.9 is shown as 150 Z.
                price.setText(mContext.getString(R.string.skz_shoutout_price_fmt, shoutout.getPrice().intValue()));
            }
            // A new listener is set on every bind, so a recycled row reports the shoutout it shows
            // now.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mListener.onShoutoutClicked(shoutout);
                }
            });
        }
    }
}
