/*
 * Immutable wrapper for a token string supplied at construction.
 */
package com.midero.uplus.event;

public class TokenEvent {

    private String token;

    public TokenEvent(String token) {
        this.token = token;
    }

    public String getToken() {
        return token;
    }

}
