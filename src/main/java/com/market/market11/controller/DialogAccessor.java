/*
 * Contract for code that builds a dialog, updates it before it is shown, and saves and restores
 * its state in a Bundle by id.
 */
package com.market.market11.controller;

import android.app.Dialog;
import android.os.Bundle;

public interface DialogAccessor {
    public Dialog create();
    public void prepare(Dialog dialog);
    public void saveState(Bundle bundle, int id);
    public void restoreState(Bundle bundle, int id);
}
