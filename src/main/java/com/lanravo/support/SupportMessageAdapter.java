/*
 * Binds SupportTicket entries to rows with their subject and formatted date. A tap opens
 * SupportMessageDetailsFragment for that ticket only when the row's context is a HomeActivity; in
 * any other context the tap does nothing. formatDate is public and static, so
 * SupportMessageDetailsAdapter formats its dates the same way.
 */
package com.lanravo.support;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lanravo.R;
import com.lanravo.activity.HomeActivity;
import com.lanravo.fragment.SupportMessageDetailsFragment;
import com.lanravo.model.SupportTicket;
import com.lanravo.util.ContraUtils;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * The user's support tickets, each with its subject and date; tapping one opens its messages.
 */
public class SupportMessageAdapter extends RecyclerView.Adapter<SupportMessageAdapter.ViewHolder> {
    private final List<SupportTicket> mTickets;

    public SupportMessageAdapter(List<SupportTicket> tickets) {
        mTickets = tickets;
    }

    /**
     * A server timestamp (UTC, "yyyy-MM-dd'T'HH:mm:ss", anything after the seconds ignored) as a
     * medium date and short time in the device's locale and zone. Text that does not parse comes
     * back as it is; null gives "".
     */
    public static String formatDate(String createdAt) {
        if (createdAt == null) {
            return "";
        }
        // A new parser is made on each call; SimpleDateFormat is not thread-safe, so a shared
        // instance would need locking.
        SimpleDateFormat parser = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
        parser.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            // parse(String) stops once the pattern is matched, so fractional seconds or a trailing
            // zone letter are ignored. The time read as UTC is then formatted in the device's
            // default zone and locale.
            return DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(parser.parse(createdAt));
        } catch (ParseException e) {
            ContraUtils.log(SupportMessageAdapter.class.getSimpleName(), "w", "Unparsed date " + createdAt);
            // The raw text still fills the date field when it cannot be parsed.
            return createdAt;
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.support_message_item, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // The final local lets the click listener capture it; it is taken at bind time, so a
        // recycled row opens the ticket it shows now.
        final SupportTicket ticket = mTickets.get(position);
        holder.subject.setText(ticket.getSubject());
        holder.date.setText(formatDate(ticket.getCreatedAt()));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (v.getContext() instanceof HomeActivity) {
                    ((HomeActivity) v.getContext()).navigateTo(SupportMessageDetailsFragment.newInstance(ticket));
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return mTickets.size();
    }

    /**
     * Both text views are looked up once when the holder is created, so binding does not search
     * the view tree again.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView subject;
        final TextView date;

        ViewHolder(View view) {
            super(view);
            subject = view.findViewById(R.id.support_message_subject);
            date = view.findViewById(R.id.support_message_date);
        }
    }
}
