/*
 * Carries four on/off switches from a market metadata response and stores them in one preference
 * file, each under its own key with false as its default. The response constructor only copies the
 * values. They reach the file when persist() runs, and the no-argument constructor later reads
 * them back. Each object is a fixed snapshot taken when it is built.
 */
package com.market.market11;

import com.market.market11.model.GetMarketMetadataResponse;
import com.market.market11.util.PreferenceFile;

/**
 * The server's switches for this client, from the last market metadata response. persist()
 * keeps them, so a new process reads them back before its next sync.
 */
public class VendingApplicationMetadata {

    /**
     * One file holds all four keys, so renaming a key leaves the earlier stored value unread, and
     * that switch reads false until the next persist().
     */
    private static final PreferenceFile sPrefs = new PreferenceFile("vending_metadata");
    private static final PreferenceFile.SharedPreference<Boolean> PAID_APPS_ENABLED =
            sPrefs.value("paid_apps_enabled", false);
    private static final PreferenceFile.SharedPreference<Boolean> COMMENT_POST_ENABLED =
            sPrefs.value("comment_post_enabled", false);
    private static final PreferenceFile.SharedPreference<Boolean> BILLING_EVENTS_ENABLED =
            sPrefs.value("billing_events_enabled", false);
    private static final PreferenceFile.SharedPreference<Boolean> IN_APP_BILLING_ENABLED =
            sPrefs.value("in_app_billing_enabled", false);

    private final boolean mPaidAppsEnabled;
    private final boolean mCommentPostEnabled;
    private final boolean mBillingEventsEnabled;
    private final boolean mInAppBillingEnabled;

    /**
     * The switches as the last persist() kept them; all off when nothing was kept.
     */
    public VendingApplicationMetadata() {
        // The values are read once here, so a later persist() from another object does not change
        // this object's getters.
        mPaidAppsEnabled = PAID_APPS_ENABLED.get();
        mCommentPostEnabled = COMMENT_POST_ENABLED.get();
        mBillingEventsEnabled = BILLING_EVENTS_ENABLED.get();
        mInAppBillingEnabled = IN_APP_BILLING_ENABLED.get();
    }

    /**
     * Nothing is written here; call persist() so that later no-argument objects see these values.
     */
    public VendingApplicationMetadata(GetMarketMetadataResponse response) {
        mPaidAppsEnabled = response.getPaidAppsEnabled();
        mCommentPostEnabled = response.getCommentPostEnabled();
        mBillingEventsEnabled = response.getBillingEventsEnabled();
        mInAppBillingEnabled = response.getInAppBillingEnabled();
    }

    /**
     * Keeps the switches for later processes.
     */
    public void persist() {
        PAID_APPS_ENABLED.put(mPaidAppsEnabled);
        COMMENT_POST_ENABLED.put(mCommentPostEnabled);
        BILLING_EVENTS_ENABLED.put(mBillingEventsEnabled);
        IN_APP_BILLING_ENABLED.put(mInAppBillingEnabled);
    }

    public boolean getPaidAppsEnabled() {
        return mPaidAppsEnabled;
    }

    public boolean getCommentPostEnabled() {
        return mCommentPostEnabled;
    }

    public boolean getBillingEventsEnabled() {
        return mBillingEventsEnabled;
    }

    public boolean getInAppBillingEnabled() {
        return mInAppBillingEnabled;
    }
}
