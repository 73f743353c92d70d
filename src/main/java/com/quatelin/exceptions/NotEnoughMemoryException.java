package com.quatelin.exceptions;

/**
 * Thrown if a method failed due to lack of memory
 */
public class NotEnoughMemoryException extends Exception {
    /**
     * Serial version id.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Fixed message; no cause or detail is ever carried.
     */
    @Override
    public String getMessage() {
        return "Not enough memory available to perform the required action";
    }


}
