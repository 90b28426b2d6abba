/*
 * An ApiException subtype that adds no fields or behavior.
 */
package com.market.market11.api;

@SuppressWarnings("serial")
public class AuthFailureException extends ApiException {
}
