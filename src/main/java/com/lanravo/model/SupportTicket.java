package com.lanravo.model;

/**
 * A contact-us ticket, or one message (comment) of a ticket's conversation.
 */
public class SupportTicket extends JsonParcelable {
    public static final Creator<SupportTicket> CREATOR = creator(SupportTicket.class);

    private String id;
    private String subject;
    private String message;
    private String createdAt;
    private String matchId;
    private Integer reportedUserId;
    private String reportedChatMessageId;

    /**
     * A new ticket. A negative reportedUserId means no user is reported and is not sent; a null
     * match or chat message id is not sent either.
     */
    public static SupportTicket createContactUsSupportTicket(String subject, String message, String matchId,
                                                             int reportedUserId, String reportedChatMessageId) {
        SupportTicket ticket = new SupportTicket();
        ticket.subject = subject;
        ticket.message = message;
        ticket.matchId = matchId;
        ticket.reportedUserId = reportedUserId < 0 ? null : reportedUserId;
        ticket.reportedChatMessageId = reportedChatMessageId;
        return ticket;
    }

    public String getId() {
        return id;
    }

    public String getSubject() {
        return subject;
    }

    public String getMessage() {
        return message;
    }

    /**
     * The server's UTC timestamp text, e.g. "2017-03-01T12:30:00Z".
     */
    public String getCreatedAt() {
        return createdAt;
    }
}
