/*
 * Shows each SupportTicket of one conversation as a row with its message text and date. Dates go
 * through SupportMessageAdapter.formatDate, so a timestamp that does not parse appears as sent and
 * a null one appears blank. The list is held as passed, so the caller must notify the adapter
 * after changing it.
 */
package com.lanravo.support;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lanravo.R;
import com.lanravo.model.SupportTicket;

import java.util.List;

/**
 * The messages of one support ticket, each with its text and date.
 */
public class SupportMessageDetailsAdapter extends RecyclerView.Adapter<SupportMessageDetailsAdapter.ViewHolder> {
    private final List<SupportTicket> mMessages;

    public SupportMessageDetailsAdapter(List<SupportTicket> messages) {
        mMessages = messages;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.support_message_details_item, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        SupportTicket message = mMessages.get(position);
        holder.message.setText(message.getMessage());
        // Using the ticket list's formatter gives both screens the same date style.
        holder.date.setText(SupportMessageAdapter.formatDate(message.getCreatedAt()));
    }

    @Override
    public int getItemCount() {
        return mMessages.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView message;
        final TextView date;

        ViewHolder(View view) {
            super(view);
            // The date view uses the same id as the ticket list's row layout.
            message = view.findViewById(R.id.support_message_text);
            date = view.findViewById(R.id.support_message_date);
        }
    }
}
