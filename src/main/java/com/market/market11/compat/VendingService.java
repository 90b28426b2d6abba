/*
 * Abstract Service base with no members of its own, so subclasses supply all behavior.
 */
package com.market.market11.compat;

import android.app.Service;

public abstract class VendingService extends Service {
}
