/*
 * Holds one address-book entry and turns a list of them into a React Native array of maps for the
 * JS side. The object is filled only by the static factory, and serialisation reads the fields
 * directly into bridge types.
 */
package com.lanravo.model;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;

import java.util.List;

/**
 * One address-book contact, handed to JS for inviting friends.
 */
public class Contact {
    /**
     * The name fields may each be null; they are written to the map as they are.
     */
    private String fullName;
    private String firstName;
    private String lastName;
    /**
     * The phone and email arrays may be null; toArray turns a null into an empty array.
     */
    private String[] phoneNumbers;
    private String[] emails;
    private String contactId;

    /**
     * Stores the arrays by reference, so later changes to them show up when the contact is
     * converted.
     */
    public static Contact createContact(String fullName, String firstName, String lastName,
                                        String[] phoneNumbers, String[] emails, String contactId) {
        Contact contact = new Contact();
        contact.fullName = fullName;
        contact.firstName = firstName;
        contact.lastName = lastName;
        contact.phoneNumbers = phoneNumbers;
        contact.emails = emails;
        contact.contactId = contactId;
        return contact;
    }

    /**
     * One map per contact: full_name, first_name, last_name, phone_numbers, emails, contact_id.
     */
    public static WritableArray asWritableArray(List<Contact> contacts) {
        // An empty list gives an empty array; a null list fails at the loop.
        WritableArray array = Arguments.createArray();
        for (Contact contact : contacts) {
            array.pushMap(contact.asWritableMap());
        }
        return array;
    }

    /**
     * Every key is always present, even when its value is null or its array is empty.
     */
    private WritableMap asWritableMap() {
        WritableMap map = Arguments.createMap();
        map.putString("full_name", fullName);
        map.putString("first_name", firstName);
        map.putString("last_name", lastName);
        map.putArray("phone_numbers", toArray(phoneNumbers));
        map.putArray("emails", toArray(emails));
        map.putString("contact_id", contactId);
        return map;
    }

    /**
     * Null becomes [] rather than a missing key, so JS can iterate without a null check.
     */
    private static WritableArray toArray(String[] values) {
        WritableArray array = Arguments.createArray();
        if (values != null) {
            for (String value : values) {
                array.pushString(value);
            }
        }
        return array;
    }
}
