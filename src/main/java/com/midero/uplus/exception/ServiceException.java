/*
 * Checked Exception subclass with no-argument and message constructors, and no cause constructor.
 */
package com.midero.uplus.exception;

public class ServiceException extends Exception {

    public ServiceException() {
        super();
    }

    public ServiceException(String msg) {
        super(msg);
    }
}
