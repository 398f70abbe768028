/*
 * Shows the account menu as a list of rows, each built from a pair of a string resource id (also
 * used as the item's key) and an image resource id. The constructor and swapMenuItems set the item
 * list and a badge count for each string id, starting every count at 0. onBindViewHolder records
 * each bound holder by position so getHolderForItem can return a row's views. It also reads the
 * row's badge count on every bind, so a count stored with updateBadgeCount only appears once that
 * row is bound again.
 */
package com.lanravo.fragment.MyAccountFragment;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.support.v4.util.Pair;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.lanravo.R;
import com.lanravo.util.AutoResizeTextView;
import com.lanravo.util.LanravoStyleManager;
import com.lanravo.util.themeStyleManager.ThemeStyleManager;
import com.lanravo.widget.FontTextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Adapter class for RecyclerView.
 */
public class AccountMenuRecyclerAdapter extends RecyclerView.Adapter<AccountMenuRecyclerAdapter.ViewHolder> {
    /**
     * Holders indexed by adapter position, padded with nulls up to the highest bound position;
     * cleared when the items are swapped.
     */
    private final ArrayList<ViewHolder> itemViewHolders;
    private List<Pair<Integer, Integer>> itemList;
    private Context context;
    /**
     * Badge count per string resource id; the constructor and swapMenuItems seed an entry of 0 for
     * each listed id so the lookup in onBindViewHolder finds a value.
     */
    private Map<Integer, Integer> badgeCounts;

    public AccountMenuRecyclerAdapter(Context context, List<Pair<Integer, Integer>> itemsList) {
        this.context = context;
        itemList = itemsList;
        badgeCounts = new HashMap<>();
        for (Pair<Integer, Integer> pair : itemsList) {
            badgeCounts.put(pair.first, 0);
        }
        itemViewHolders = new ArrayList<>();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.account_menu_listitem, viewGroup, false);
        return new ViewHolder(view);
    }

    /**
     * Holders are recorded by adapter position so getHolderForItem can find a row's views by item
     * id. Rows may bind in any order; positions not bound yet hold null.
     */
    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        // collection view bindings
        while (position >= itemViewHolders.size()) {
            // Pads with nulls so set(position) below stays in range; for example, binding position
            // 3 into an empty list adds four nulls first.
            itemViewHolders.add(null);
        }
        itemViewHolders.set(position, holder);

        // model binding
        final Pair<Integer, Integer> menuItem = itemList.get(position);
        final LinearLayout itemView = holder.itemViewBackground;
        final LinearLayout btnBackground = holder.btnBackground;
        final ImageView itemImage = holder.itemImage;
        final FontTextView itemText = holder.itemText;
        final FrameLayout itemBadge = holder.itemBadge;
        final AutoResizeTextView itemBadgeText = holder.itemBadgeText;

        // Read on every bind, so a value stored with updateBadgeCount is shown the next time this
        // row is bound.
        int badgeCount = badgeCounts.get(menuItem.first);
        setItemViewTheme(itemView, btnBackground, itemImage, itemText, itemBadge, itemBadgeText, badgeCount);

        // first is a string resource id and second a drawable resource id; both are passed as
        // resource ids.
        itemImage.setImageResource(menuItem.second);
        itemText.setText(menuItem.first);
    }

    /**
     * set view theme
     * @param itemView
     * @param itemImage
     * @param itemText
     */
    private void setItemViewTheme(LinearLayout itemView,
                                         LinearLayout btnBackground,
                                         ImageView itemImage,
                                         FontTextView itemText,
                                         FrameLayout itemBadge,
                                         AutoResizeTextView itemBadgeText,
                                         int badgeCount) {
        int viewPrimaryColorWithOpacity = LanravoStyleManager.applyOpacityToHexColor(
                ThemeStyleManager.getViewPrimaryColor(context),
                ThemeStyleManager.getOpacityTertiary(context));
        // Both gradient stops are the same color, so the drawable is a flat fill of the primary
        // color at the tertiary opacity, with corners rounded by 10 pixels.
        int colors[] = new int[] {viewPrimaryColorWithOpacity,viewPrimaryColorWithOpacity};
        GradientDrawable gradientDrawable = new GradientDrawable(
                GradientDrawable.Orientation.TOP_BOTTOM, colors);
        gradientDrawable.setCornerRadius(10f);
        itemView.setBackground(gradientDrawable);
        btnBackground.setBackground(ThemeStyleManager.getBtnGradientTwo(context));

        Typeface textTypeface = ThemeStyleManager.getFontSecondary(context);
        itemText.setTypeface(textTypeface);
        itemBadgeText.setTypeface(textTypeface);
        int btnTextColorTwo = ThemeStyleManager.getBtnTextColorTwo(context);
        itemText.setTextColor(btnTextColorTwo);
        itemBadgeText.setTextColor(btnTextColorTwo);
        itemImage.setColorFilter(btnTextColorTwo);

        String messageBadgeCount = String.valueOf(badgeCount);
        if(messageBadgeCount.equals("null")) messageBadgeCount = "0"; //handle null case
        Integer countInt = Integer.parseInt(messageBadgeCount);
        // Counts above 9 are capped for display: 12 shows "9+", while 9 shows "9".
        if(countInt > 9) {
            messageBadgeCount = "9+";
        }
        itemBadgeText.setText(messageBadgeCount);
        // Hidden first because holders are recycled: a reused row that showed a badge must lose it
        // when its new count is 0 or less.
        itemBadge.setVisibility(View.GONE);
        if(badgeCount > 0) {
            itemBadge.setVisibility(View.VISIBLE);

            //This is necessary to keep text centered on screen (if this isn't set, it will move when badge shows up)
            ViewGroup.LayoutParams itemTextLayoutParams = itemText.getLayoutParams();
            itemTextLayoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
            itemText.setLayoutParams(itemTextLayoutParams);
        }
    }

    @Override
    public int getItemCount() {
        return itemList.size();
    }

    /**
     * Refill the adapter with data.
     */
    void swapMenuItems(List<Pair<Integer, Integer>> itemsList) {
        // Replaces the list and resets every badge count to 0, so counts set before the swap are
        // dropped; recorded holders are cleared because their positions no longer match the new
        // items.
        itemList = itemsList;
        badgeCounts = new HashMap<>();
        for (Pair<Integer, Integer> pair : itemsList) {
            badgeCounts.put(pair.first, 0);
        }
        itemViewHolders.clear();
        notifyDataSetChanged();
    }

    /**
     * Returns the holder recorded for the first item whose string id equals id, or null when no
     * item matches or its row is not bound yet.
     */
    public ViewHolder getHolderForItem(int id) {
        ViewHolder target = null;
        for(int i = 0; i < itemList.size(); i++) {
            // Compares unboxed int values; with duplicate ids the first matching position wins.
            if(itemList.get(i).first == id) {
                target = i < itemViewHolders.size() ? itemViewHolders.get(i) : null;
                break;
            }
        }
        return target;
    }

    public void updateBadgeCount(int id, int amount) {
        // Only stores the count, even for ids not in the list; nothing is redrawn until the row is
        // bound again.
        badgeCounts.put(id, amount);
    }

    /**
     * Subclass of RecyclerView.ViewHolder that is mete to represent the
     * collection row item views.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        final LinearLayout itemViewBackground;
        final LinearLayout btnBackground;
        final ImageView itemImage;
        final FontTextView itemText;
        final FrameLayout itemBadge;
        final AutoResizeTextView itemBadgeText;

        ViewHolder(View itemView) {
            super(itemView);
            // The layout's root view must be a LinearLayout, since it is cast to one to serve as
            // the item background; the other views are looked up by id inside it.
            this.itemViewBackground = (LinearLayout) itemView;
            this.btnBackground = itemView.findViewById(R.id.account_item_background_container);
            this.itemImage = itemView.findViewById(R.id.account_menu_button_image);
            this.itemText = itemView.findViewById(R.id.account_menu_button_text);
            this.itemBadge = itemView.findViewById(R.id.account_menu_badge);
            this.itemBadgeText = itemView.findViewById(R.id.account_menu_badge_text);
        }
    }
}
