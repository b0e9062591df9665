/*
 * Stand-in for com.facebook.FacebookException of the Facebook SDK (a sign-in service, not served).
 */
package com.facebook;

public class FacebookException extends RuntimeException {
    public FacebookException(String message) {
        super(message);
    }
}
