package com.lanravo.model;

/**
 * What the help screens need from the server: the contact-us subjects and the FAQ location.
 */
public class SupportInfo {
    private String[] ticketSubjects;
    private String helpCategoriesUrl;

    public String[] getTicketSubjects() {
        return ticketSubjects;
    }

    public String getHelpCategoriesUrl() {
        return helpCategoriesUrl;
    }
}
