/*
 * Contract for getting an auth token for a given service.
 */
package com.market.market11;

public interface Authenticator {

    public String getAuthTokenBlocking(BaseActivity.AuthService authService);
}
