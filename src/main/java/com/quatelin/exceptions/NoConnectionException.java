package com.quatelin.exceptions;

/**
 * Thrown if a connect was expected/required and failed to occur.
 */
public class NoConnectionException extends Exception {
    /**
     * Preserves the failure that stopped the connection as the cause.
     */
    public NoConnectionException(Throwable cause) {
        super(cause);
    }

    public NoConnectionException(String message) {
        super(message);
    }

    public NoConnectionException() {
        super();
    }


}
