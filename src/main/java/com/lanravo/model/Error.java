package com.lanravo.model;

/**
 * One entry of a server error list: the request parameter at fault (may be null) and the message.
 */
public class Error {
    public String param;
    public String message;
}
