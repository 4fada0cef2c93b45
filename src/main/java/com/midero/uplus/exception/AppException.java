/*
 * Checked exception, so callers must catch or declare it; the message is optional.
 */
package com.midero.uplus.exception;

public class AppException extends Exception {

    public AppException() {
        super();
    }

    public AppException(String msg) {
        super(msg);
    }
}
