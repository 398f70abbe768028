package com.lanravo.model.events;

/**
 * Posted on the bus when the user's data changed on the server and screens should reload it.
 */
public class UserUpdateEvent {
}
