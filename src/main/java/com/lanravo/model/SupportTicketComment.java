package com.lanravo.model;

/**
 * The body of a reply to a support ticket.
 */
public class SupportTicketComment {
    private final String message;

    public SupportTicketComment(String message) {
        this.message = message;
    }
}
