package com.market.market11.api;

/**
 * Thrown when the API server can't be used for a request: an HTTP error, a failed response or
 * an answer without responses. It carries only its message and cause.
 */
@SuppressWarnings("serial")
public class ApiException extends Exception {

    /**
     * Without a message, getMessage() returns null.
     */
    public ApiException() {
    }

    public ApiException(String message) {
        super(message);
    }

    public ApiException(String message, Throwable cause) {
        super(message, cause);
    }
}
