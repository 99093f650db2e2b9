/*
 * Checked exception with a message; the SMS send paths log it and rethrow it unchanged.
 */
package com.meltelix.messageserver;

public class BadSMSException extends Exception {
    public BadSMSException(String str) {
        super(str);
    }
}
