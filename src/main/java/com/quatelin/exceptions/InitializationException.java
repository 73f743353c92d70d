package com.quatelin.exceptions;

/**
 * Thrown if an object or array is not initialized
 */
public class InitializationException extends Exception {
    /**
     * Serial version id.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Always the same fixed text, whatever caused the exception.
     */
    @Override
    public String getMessage() {
        return "Object requires initialization.";
    }


}
