/*
 * Adds the device's system feature names and CPU ABIs to a DeviceConfiguration, on top of whatever
 * that configuration already holds.
 */
package com.market.market11.compat;

import android.content.Context;
import android.content.pm.FeatureInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import com.market.market11.model.DeviceConfiguration;

/**
 * Fills a DeviceConfiguration with the system features and native platforms of this device.
 */
public class DeviceConfigurationHelper {

	public static void customizeDeviceConfiguration(Context hostContext,
			DeviceConfiguration config) {
		PackageManager pm = hostContext.getPackageManager();
		FeatureInfo[] availableFeatures = pm.getSystemAvailableFeatures();
		if (availableFeatures != null) {
			for (FeatureInfo feature : availableFeatures) {
				// Entries with a null name are skipped, since PackageManager reports the OpenGL ES
				// version as such a nameless entry.
				if (feature.name != null) {
					config.addSystemAvailableFeature(feature.name);
				}
			}
		}
		
		config.addNativePlatform(Build.CPU_ABI);
		// CPU_ABI2 is "unknown" when the device has no second ABI, so it is added only when it
		// names a real one.
		if(!Build.CPU_ABI2.equals("unknown")) {
			config.addNativePlatform(Build.CPU_ABI2);
		}
	}
}
