/*
 * Orders PackageInfo objects by packageName with String.compareTo: case-sensitive, by UTF-16 code
 * unit, and throwing on a null name.
 */
package com.market.market11;

import android.content.pm.PackageInfo;

import java.util.Comparator;

/**
 * Compare PackageInfo to Packageinfo by name.
 */
public class PackageInfoComparator implements Comparator<PackageInfo> {
    /**
     * {@inheritDoc}
     */
    @Override
    public int compare(PackageInfo o1, PackageInfo o2) {
        return o1.packageName.compareTo(o2.packageName);
    }
}
