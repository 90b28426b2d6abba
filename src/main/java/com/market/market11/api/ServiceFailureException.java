package com.market.market11.api;

/**
 * An exception that occurs when the server fails to carry out the request.
 */
public class ServiceFailureException extends ApiException {

  /**
   * Thrown by RequestManager when at least one request in a batch fails.
   */
  public ServiceFailureException(String message) {
    super(message);
  }

}
