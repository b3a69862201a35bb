package com.solmelor.bubblechat.util;

import android.content.Context;
import android.text.LoginFilter;
import android.widget.EditText;

import com.solmelor.bubblechat.R;

import java.util.regex.Pattern;

public abstract class CredentialFilter extends LoginFilter.UsernameFilterGeneric {

    public static class EmailFilter extends CredentialFilter {

        private static final String ALLOWED_CHARS = "_.-+%@";
        /**
         * Requires a local part of 1 to 64 word characters or ._-+%, a domain, a dot, and a 2 to 4
         * letter suffix, ignoring case.
         */
        private static final Pattern EMAIL_ADDRESS_PATTERN = Pattern.compile(
            "^[\\w\\.\\-\\+\\%]{1,64}" +
            "@" +
            "[\\w\\-\\.]+" +
            "\\." +
            "[A-Z]{2,4}", Pattern.CASE_INSENSITIVE);

        /** The minimum length allowed for the email address. */
        private static int sEmailMinLength = 0;
        /** The maximum length allowed for the email address. */
        private static int sEmailMaxLength = Integer.MAX_VALUE;

        @Override
        public boolean isAllowed(char c) {
            // Accepts letters, digits and the characters in ALLOWED_CHARS; anything else is
            // dropped as it is typed.
            return Character.isLetterOrDigit(c) || (ALLOWED_CHARS.indexOf(c) != -1);
        }

        /**
         * Validates the email address as contrained by this class.
         * 
         * @param email The email address to be validated.
         * 
         * @return True valid email address, false otherwise.
         */
        public static final boolean validate(String email) {
            boolean valid = false;
            // The length bounds are inclusive and checked before the pattern; null is always
            // invalid.
            if (email == null || email.length() < sEmailMinLength || email.length() > sEmailMaxLength) {
                valid = false;
            } else {
                valid = EMAIL_ADDRESS_PATTERN.matcher(email).matches();
            }
            return valid;
        }

        /**
         * Sets the minimun length for an email address. Shorter addresses
         * fail validation.
         * 
         * @param length The new minimun length for the email address length.
         */
        public static void setMinLength(int length) {
            sEmailMinLength = length;
        }

        /**
         * Sets the maximun length for an email address. Longer addresses
         * fail validation.
         * 
         * @param length The new maximun length for the email address length.
         */
        public static void setMaxLength(int length) {
            sEmailMaxLength = length;
        }

        /**
         * Gets the minimun length for an email address.
         * 
         * @return The integer value of the minimun length for the email address length.
         */
        public static int getMinLength() {
            return sEmailMinLength;
        }

        /**
         * Gets the maximun length for an email address.
         * 
         * @return The integer value of the maximun length for the email address length.
         */
        public static int getMaxLength() {
            return sEmailMaxLength;
        }

    }

    public static class DisplayNameFilter extends CredentialFilter {

        private static final char INVALID_CHAR = '#';

        /** The minimun length allowed for the display name. */
        private static int sDisplayNameMinLength = 0;
        /** The maximun length allowed for the display name. */
        private static int sDisplayNameMaxLength = Integer.MAX_VALUE;
        /** Stores the values that can't be assigned as display name. */
        private static String[] sDisallowedDisplayNames = new String[0];

        @Override
        public boolean isAllowed(char c) {
            return c != INVALID_CHAR;
        }

        /**
         * Validates the display name as contrained by this class.
         * 
         * @param editText The field holding the display name to be validated.
         * 
         * @return True if all of the following are true:
         *         1. Length of the display name is in allowed range
         *         2. The display name does not contain any invalid characters
         *         3. The display name is not in the list of not valid display names
         */
        public static final boolean validate(EditText editText) {
            // On failure the matching error is set on the field itself, and only the first failing
            // rule is reported.
            boolean valid = false;
            Context context = editText.getContext();
            String displayName = editText.getText().toString();
            // Control characters become spaces before trimming, so a name made only of control
            // characters trims to empty.
            displayName = Utilities.replaceControlCharsWithSpaces(displayName);
            displayName = displayName.trim();
            // Is it long enough and not too long to be displayed properly ?
            if (displayName.length() < sDisplayNameMinLength ||
                    displayName.length() > sDisplayNameMaxLength) {
                valid = false;
                String errorMsg = context.getResources().getString(
                            R.string.account_creation_edit_error_display_name_length);
                editText.setError(errorMsg);
            } else {
                // Does it have only valid characters ?
                boolean isFine = true;
                // A typed name can still contain the invalid character if it arrived around the
                // input filter, so it is checked again here.
                for (char c : displayName.toCharArray()) {
                    if (c == INVALID_CHAR) {
                        String errorMsg = context.getResources().getString(
                                R.string.account_creation_edit_error_display_name_invalid,
                                INVALID_CHAR);
                        editText.setError(errorMsg);
                        isFine = false;
                        break;
                    } 
                }
                if (isFine) {
                    // Is it one of the not valid display name ?
                    for (String displayNameDisallowed : sDisallowedDisplayNames) {
                        if (displayName.equalsIgnoreCase(displayNameDisallowed)) {
                            isFine = false;
                            String errorMsg = context.getResources().getString(
                                    R.string.account_creation_edit_error_display_name_reserved);
                            editText.setError(errorMsg);
                            break;
                        }
                    }
                }
                valid = isFine;
            }
            return valid;
        }

        /**
         * Sets the minimun length for the display name. Shorter display names
         * fail validation.
         * 
         * @param length The new minimun length for the display name length.
         */
        public static void setMinLength(int length) {
            sDisplayNameMinLength = length;
        }

        /**
         * Sets the maximun length for the display name. Longer display names
         * fail validation.
         * 
         * @param length The new maximun length for the display name length.
         */
        public static void setMaxLength(int length) {
            sDisplayNameMaxLength = length;
        }

        /**
         * Sets the list of disallowed display name to be as follow.
         * 
         * @param displayNames The new disallowed display name values to be used.
         */
        public static void setDisallowedDisplayName(String[] displayNames) {
            // Note: Opportunity to use binary search when validating
            // instead of linear search by sorting beforehand.
            sDisallowedDisplayNames = displayNames;
        }

    }

    public static class PasswordFilter extends CredentialFilter {

        /** The minimun length allowed for the password length. */
        private static int sPasswordMinLength = 0;
        /** The maximun length allowed for the password length. */
        private static int sPasswordMaxLength = Integer.MAX_VALUE;

        @Override
        public boolean isAllowed(char c) {
            // Every character is allowed while typing; only the length bounds apply in validate.
            return true;    // Accept all characters for passwords
        }

        /**
         * Validates the password as constrained by this class.
         * 
         * @param password The password to be validated.
         * 
         * @return True valid password, false otherwise.
         */
        public static final boolean validate(String password) {
            boolean valid = false;
            // A null password is always invalid; the bounds are inclusive.
            if (password != null) {
                if (password.length() < sPasswordMinLength ||
                        password.length() > sPasswordMaxLength) {
                    valid = false;
                } else {
                    valid = true;
                }
            }
            return valid;
        }

        /**
         * Sets the minimun length for a password. Shorter passwords fail
         * validation.
         * 
         * @param length The new minimun length allowed for a password length.
         */
        public static void setMinLength(int length) {
            sPasswordMinLength = length;
        }

        /**
         * Sets the maximun length for a password. Longer passwords fail
         * validation.
         * 
         * @param length The new maximun length allowed for a password length.
         */
        public static void setMaxLength(int length) {
            sPasswordMaxLength = length;
        }

    }

}
