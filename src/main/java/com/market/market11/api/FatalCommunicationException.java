package com.market.market11.api;

/**
 * Thrown when an error occurs that it judged as "fatal" and thus should halt
 * all further communication with the market servers.
 */
public class FatalCommunicationException extends ApiException {

    /**
     * Callers should stop all further communication with the market servers when this is thrown.
     */
    public FatalCommunicationException(String reason) {
        super(reason);
    }

    public FatalCommunicationException(String reason, Throwable t) {
        super(reason, t);
    }
}
