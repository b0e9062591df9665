/*
 * Stand-in for com.facebook.accountkit.AccountKitError of Facebook Account Kit (a sign-in service, not served).
 */
package com.facebook.accountkit;

import java.io.Serializable;

public final class AccountKitError implements Serializable {
    public enum Type {
        NETWORK_CONNECTION_ERROR("The sign-in service could not be reached"),
        LOGIN_INVALIDATED("No account is logged in");

        private final String message;

        Type(String message) {
            this.message = message;
        }

        public String getMessage() {
            return message;
        }
    }

    private final Type errorType;

    public AccountKitError(Type errorType) {
        this.errorType = errorType;
    }

    public Type getErrorType() {
        return errorType;
    }
}
