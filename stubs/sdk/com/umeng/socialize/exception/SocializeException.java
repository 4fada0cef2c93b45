// Stand-in for the Umeng social SDK: SocializeException, the error a failed sign-in reports.
package com.umeng.socialize.exception;

public class SocializeException extends Exception {

    private static final long serialVersionUID = 1L;

    public SocializeException(String message) {
        super(message);
    }
}
