/*
 * Checks a password only for length: it must be non-null with at least six characters, and
 * failures show the string resource returned below.
 */
package com.lanravo.util;

import com.lanravo.R;

public class PasswordValidation {
    private static final int MIN_LENGTH = 6;

    public static boolean isValid(String password) {
        return password != null && password.length() >= MIN_LENGTH;
    }

    public static int getErrorMessageResourceId() {
        return R.string.skz_password_not_valid;
    }
}
