/*
 * Writes two UTF-8 text entities on backup. On restore it reads every entity into a key-to-text
 * map, records the restore start time, and hands a request to the request runner. That request
 * queues a restore-applications call with the two values and the device configuration, then sends
 * it. A failure that reaches onException is only logged as a warning.
 */
package com.market.market11;

import android.app.backup.BackupAgent;
import android.app.backup.BackupDataInput;
import android.app.backup.BackupDataOutput;
import android.os.ParcelFileDescriptor;

import com.market.market11.api.ApiException;
import com.market.market11.api.RequestManager;
import com.market.market11.api.RestoreApplicationsService;
import com.market.market11.util.Log;
import com.market.market11.util.VendingPreferences;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * Backs up what a restore of the user's apps needs: this device's id and the accepted Terms of
 * Service version. On a new device, the restore records when it started and asks the server for
 * the apps of the old device, which it pushes as installs from backup.
 */
public class VendingBackupAgent extends BackupAgent {

    /**
     * These keys tie onBackup to onRestore; an entity missing from the backup comes back from the
     * map as null.
     */
    private static final String KEY_ANDROID_ID = "android_id";
    private static final String KEY_TOS_VERSION = "tos_version";

    @Override
    public void onBackup(ParcelFileDescriptor oldState, BackupDataOutput data,
            ParcelFileDescriptor newState) throws IOException {
        write(data, KEY_ANDROID_ID,
                VendingApplication.getVendingApplication().getApiClientContext().getAid());
        write(data, KEY_TOS_VERSION, VendingPreferences.TOS_VERSION.get());
    }

    private static void write(BackupDataOutput data, String key, String value)
            throws IOException {
        // A null value is stored as an empty entity, so a restore reads it as "" rather than null.
        byte[] bytes = (value == null ? "" : value).getBytes(StandardCharsets.UTF_8);
        // The header size counts bytes, not characters: the value "é" gives a two-byte entity.
        data.writeEntityHeader(key, bytes.length);
        data.writeEntityData(bytes, bytes.length);
    }

    @Override
    public void onRestore(BackupDataInput data, int appVersionCode,
            ParcelFileDescriptor newState) throws IOException {
        final Map<String, String> values = new HashMap<String, String>();
        while (data.readNextHeader()) {
            byte[] bytes = new byte[data.getDataSize()];
            data.readEntityData(bytes, 0, bytes.length);
            // If a key appears twice, the later entity's text replaces the earlier one.
            values.put(data.getKey(), new String(bytes, StandardCharsets.UTF_8));
        }
        final VendingApplication application = VendingApplication.getVendingApplication();
        application.setRestoreStartTime(System.currentTimeMillis());
        ServiceLocator.getAsynchRequestRunner().runRequest(
                new AsynchRequestRunner.ManagedAsynchRequest() {
                    public void doRequest(RequestManager requestManager)
                            throws ApiException, IOException {
                        new RestoreApplicationsService(requestManager).queueRequest(
                                values.get(KEY_ANDROID_ID), values.get(KEY_TOS_VERSION),
                                application.getDeviceConfiguration());
                        // queueRequest only adds the request to the manager; doRequests is what
                        // sends it.
                        requestManager.doRequests();
                    }

                    public void onException(Throwable t) {
                        Log.w("Restore of applications failed: " + t);
                    }
                });
    }
}
