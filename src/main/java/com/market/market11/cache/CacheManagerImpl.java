package com.market.market11.cache;

import android.content.Context;
import android.util.Base64;

import com.google.common.io.protocol.ProtoBuf;
import com.google.common.io.protocol.ProtoBufType;
import com.market.market11.model.ApiDefsMessageTypesRegistry;
import com.market.market11.model.GetImageRequest;
import com.market.market11.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.lang.ref.SoftReference;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Cache manager for caching data on disk and in memory. This class is thread safe.
 *
 * Entries are written to files in the app's cache directory; the number of files
 * is kept bounded by deleting the oldest, lowest-priority files first. Recently used
 * entries are also kept in memory in two LinkedHashMaps (mPriorityCache and mCache),
 * which drop entries in least-recently-used order. Cache objects are held via
 * SoftReferences, so they may be GC'd earlier if memory is low.
 */
public class CacheManagerImpl implements CacheManager {
    /**
     * Both helpers are stateless, so one shared instance serves every manager.
     */
    private static final FilenameFilter sCacheFilenameFilter = new CacheFilenameFilter();
    private static final Comparator<File> sCacheCleanComparator = new CacheCleanComparator();

    // Maximum amount of cache files to keep on disk.
    private static final int CACHE_MAX_SIZE = 400;

    // Once the number hits the maximum size, we clear down the cache to the
    // minimum size.
    private static final int CACHE_MIN_SIZE = 300;

    private final Context mContext;

    /**
     * Lock order is always mDiskLock, then mMemoryLock. Disk methods call memory methods while
     * holding the disk lock, so taking them in the other order could deadlock.
     */
    private Object mDiskLock;
    private Object mMemoryLock;

    // The exact size of the cache is unknown. This tells us what we believe it to be.
    // Negative values mean we haven't initialized this yet.
    private int mApproximateDiskCacheSize;

    /**
     * Capacities are entry counts, not bytes. The high priority map is separate so a burst of
     * ordinary entries cannot evict priority ones.
     */
    private final BoundedCache mCache = new BoundedCache(50);
    private final BoundedCache mPriorityCache = new BoundedCache(30);

    private long mCacheWrites;
    private long mCacheInvalidates;
    private long mCacheDeletes;
    private long mMemoryCacheReads;
    private long mMemoryCacheMisses;
    private long mDiskCacheReads;
    private long mDiskCacheMisses;

    public CacheManagerImpl(Context context) {
        mContext = context;
        mDiskLock = new Object();
        mMemoryLock = new Object();

        // The disk cache size is computed on the first write.
        mApproximateDiskCacheSize = -1;
    }

    @Override
    public CacheResult get(Cacheable c, boolean checkDisk) {
        // Memory is checked first. A disk hit copies the entry back into memory through
        // writeToMemory.
        CacheEntry entry = readFromMemory(c);
        if (entry == null &&
                // By default, we always check disk. However for images,
                // we only check disk if the caller explicitly asks for it.
                (!(c instanceof GetImageRequest) || checkDisk)) {
            entry = readFromDisk(c);
        }
        if (entry == null) {
            return null;
        }
        CacheResult result = new CacheResult();
        long now = System.currentTimeMillis();
        result.protoBuf = entry.protoBuf;
        result.serializable = entry.serializable;
        // An entry expires strictly after expiryTime. An invalidated entry has expiryTime 0, so it
        // always reports expired.
        result.isExpired = entry.expiryTime < now;
        result.etag = entry.etag;

        // A refresh can be postponed if we have a cached value that we can use,
        // and we haven't exceeded the consumable time yet. If the postponed time
        // and the expiry time are equal, there's no window there, so we might as
        // well just do a foreground refresh instead of a background refresh.
        result.canPostponeRefresh =
                entry.postponeRefreshExpiryTime >= now
                && entry.postponeRefreshExpiryTime > entry.expiryTime;
        result.modifiedTime = entry.modifiedTime;
        return result;
    }

    @Override
    public void put(Cacheable c, ProtoBuf protoBuf, Serializable serializable, String etag,
            int maxAgeSeconds, int maxAgeConsumableSeconds) {
        // Entries without a positive max age are not cached.

        if (maxAgeSeconds <= 0) {
            return;
        }

        CacheEntry entry = new CacheEntry();
        entry.protoBuf = protoBuf;
        entry.serializable = serializable;
        entry.etag = etag;
        long now = System.currentTimeMillis();
        entry.modifiedTime = now;
        // The multiply is done in long so a large maxAgeSeconds cannot overflow int. For example,
        // 86400 gives 86,400,000 ms.
        entry.expiryTime = now + (maxAgeSeconds * 1000L);
        // This is not checked against maxAgeSeconds. A value of 0 or less makes postponement
        // impossible, because get() requires it to exceed expiryTime.
        entry.postponeRefreshExpiryTime = now + (maxAgeConsumableSeconds * 1000L);
        entry.highPriority = c.isHighPriority();

        writeToDisk(c, entry);
    }

    @Override
    public boolean invalidate(Cacheable c) {
        return invalidateFromDisk(c);
    }

    @Override
    public void delete(Cacheable c) {
        deleteFromDisk(c);
    }

    @Override
    public void clear() {
        synchronized (mDiskLock) {
            synchronized (mMemoryLock) {
                // Only files carrying CACHE_FILENAME_PREFIX are removed, so other files in the
                // cache directory survive.
                File[] cacheFiles = mContext.getCacheDir().listFiles(sCacheFilenameFilter);
                for (File f : cacheFiles) {
                    f.delete();
                }
                // Also reset the cache to get rid of any objects in memory.
                mPriorityCache.clear();
                mCache.clear();
            }
        }
    }

    CacheEntry readFromMemory(Cacheable c) {
        synchronized (mMemoryLock) {
            mMemoryCacheReads++;
            String key = c.getCacheKey();
            // First, check the high priority cache.
            SoftReference<CacheEntry> entry = mPriorityCache.get(key);
            CacheEntry cacheEntry = entry != null ? entry.get() : null;

            // If we didn't find it there, try the regular cache.
            if (cacheEntry == null) {
                entry = mCache.get(key);
                cacheEntry = entry != null ? entry.get() : null;
            }

            if (cacheEntry == null) {
                mMemoryCacheMisses++;
                // The GC might have cleared an entry. Remove the entry as well.
                deleteFromMemory(c);
            }
            return cacheEntry;
        }
    }

    File getDiskCacheFile(Cacheable c) {
        // Priority is part of the filename. The same key with a different isHighPriority() maps to
        // a different file, and ensureDiskCapacity reads the priority back from the name.
        String filename = CACHE_FILENAME_PREFIX +
                (c.isHighPriority() ? "P" : "") +
                sanitizeFilename(c.getCacheKey());
        return new File(mContext.getCacheDir(), filename);
    }

    private static boolean isHighPriority(File f) {
        return f.getName().startsWith(CACHE_FILENAME_PREFIX + "P");
    }

    private static boolean isValidFilenameChar(char c) {
        return Character.isLetterOrDigit(c) ||
               c == '-' || c == '_' || c == '[' || c == ']' || c == '{' || c == '}' ||
               c == '(' || c == ')' || c == '#' || c == '@' || c == ',' || c == '+' ||
               c == '%' || c == '=' || c == '.';
    }

    /**
     * This maps a key to a filename component that cannot be confused with another. Keys made only
     * of allowed characters stay readable. Any other key is encoded, so '/' can never create a
     * path.
     */
    static String sanitizeFilename(String name) {
        // BASE64 encode any names containing unusual chars.
        for (int i = 0; i < name.length(); i++) {
            if (!isValidFilenameChar(name.charAt(i))) {
                // "U" prefixes a name used as-is, "S" a BASE64 encoded one.
                return "S" + Base64.encodeToString(name.getBytes(),
                        Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
            }
        }
        return "U" + name;
    }

    CacheEntry readFromDisk(Cacheable c) {
        synchronized (mDiskLock) {
            mDiskCacheReads++;
            File cacheFile = getDiskCacheFile(c);

            if (!cacheFile.exists()) {
                mDiskCacheMisses++;
                return null;
            }

            try {
                InputStream inputStream =
                        new BufferedInputStream(new FileInputStream(cacheFile), 1024);
                ObjectInputStream objectInputStream = new ObjectInputStream(inputStream);
                // The read order must match writeToDisk field for field. A file from another
                // format version is deleted and counted as a miss.
                int version = objectInputStream.readInt();
                if (version != CACHE_VERSION) {
                    Log.i("Invalid cache version: " + version);
                    objectInputStream.close();
                    cacheFile.delete();
                    mDiskCacheMisses++;
                    return null;
                }
                CacheEntry entry = new CacheEntry();
                entry.expiryTime = objectInputStream.readLong();
                entry.etag = objectInputStream.readUTF();
                entry.postponeRefreshExpiryTime = objectInputStream.readLong();
                entry.modifiedTime = objectInputStream.readLong();

                boolean hasSerializable = objectInputStream.readBoolean();
                if (hasSerializable) {
                    try {
                        entry.serializable = (Serializable)objectInputStream.readObject();
                    } catch (ClassNotFoundException e) {
                        // The stored object can't be loaded; drop the cache entry.
                        Log.e("Couldn't read serializable object " + c.getCacheKey() + ": " + e);
                        objectInputStream.close();
                        cacheFile.delete();
                        mDiskCacheMisses++;
                        return null;
                    } catch (IOException e) {
                        objectInputStream.close();
                        cacheFile.delete();
                        mDiskCacheMisses++;
                        return null;
                    }
                }

                boolean hasProto = objectInputStream.readBoolean();
                if (hasProto) {
                    String protoName = objectInputStream.readUTF();
                    ProtoBufType protoBufType = ApiDefsMessageTypesRegistry.getProtoBufType(protoName);
                    entry.protoBuf = new ProtoBuf(protoBufType);
                    // This is reached only after the serializable block. A failure here surfaces
                    // as IOException, which deletes the file below.
                    entry.protoBuf.parse(objectInputStream);
                }
                objectInputStream.close();

                // Mark the file as used. Used for tracking LRU.
                cacheFile.setLastModified(System.currentTimeMillis());

                // Save a copy of this data in memory.
                writeToMemory(c, entry);

                return entry;
            } catch (FileNotFoundException e) {
                Log.e("Couldn't open cache file " + cacheFile + " for read: " + e);
            } catch (IOException e) {
                Log.e("Reading cache file " + cacheFile + ": " + e);
                // A corrupt or truncated file is removed so later reads miss cleanly. A file that
                // could not be opened is left in place.
                cacheFile.delete();
            }
            mDiskCacheMisses++;
            return null;
        }
    }

    void writeToDisk(Cacheable c, CacheEntry entry) {
        synchronized (mDiskLock) {
            mCacheWrites++;
            // Trimming runs before the new file is written. mApproximateDiskCacheSize is increased
            // even when the write overwrites an existing file, so the count drifts upward until
            // the next rescan corrects it.
            ensureDiskCapacity();
            File cacheFile = getDiskCacheFile(c);
            try {
                OutputStream outputStream =
                        new BufferedOutputStream(new FileOutputStream(cacheFile), 1024);
                ObjectOutputStream objectOutputStream = new ObjectOutputStream(outputStream);
                // The version comes first so readers can reject old files before parsing anything
                // else. Change CACHE_VERSION whenever this layout changes.
                objectOutputStream.writeInt(CACHE_VERSION);

                objectOutputStream.writeLong(entry.expiryTime);
                // writeUTF throws NullPointerException on null; callers pass "" for a response
                // without an etag.
                objectOutputStream.writeUTF(entry.etag);
                objectOutputStream.writeLong(entry.postponeRefreshExpiryTime);
                objectOutputStream.writeLong(entry.modifiedTime);

                boolean hasSerializable = entry.serializable != null;
                objectOutputStream.writeBoolean(hasSerializable);
                if (hasSerializable) {
                    objectOutputStream.writeObject(entry.serializable);
                }

                boolean hasProto = entry.protoBuf != null;
                objectOutputStream.writeBoolean(hasProto);
                if (hasProto) {
                    String name = ApiDefsMessageTypesRegistry.getProtoBufName(entry.protoBuf.getType());
                    objectOutputStream.writeUTF(name);
                    entry.protoBuf.outputTo(objectOutputStream);
                }

                objectOutputStream.close();
                mApproximateDiskCacheSize++;

                // Save a copy of this in memory.
                writeToMemory(c, entry);
            } catch (FileNotFoundException e) {
                Log.e("Couldn't open cache file " + cacheFile + " to write: " + e);
            } catch (IOException e) {
                Log.e("Writing cache file " + cacheFile + ": " + e);
                // A half-written file is deleted so a later read cannot parse a partial entry.
                cacheFile.delete();
            }
        }
    }

    void writeToMemory(Cacheable c, CacheEntry entry) {
        // Disk-only entries skip memory. This is also why get() may read them from disk every
        // time.
        if (!c.storeInMemory()) {
            return;
        }
        synchronized (mMemoryLock) {
            SoftReference<CacheEntry> entryRef = new SoftReference<CacheEntry>(entry);
            // The map is chosen by the priority flag stored on the entry, not by asking the
            // Cacheable again.
            if (entry.highPriority) {
                mPriorityCache.put(c.getCacheKey(), entryRef);
            } else {
                mCache.put(c.getCacheKey(), entryRef);
            }
        }
    }

    boolean invalidateFromMemory(Cacheable c) {
        synchronized (mMemoryLock) {
            CacheEntry entry = readFromMemory(c);
            if (entry != null) {
                // The entry is changed in place, so other holders of this CacheEntry object also
                // see it as expired.
                entry.expiryTime = 0; // Invalidate the cache entry.
                writeToMemory(c, entry);
                return true;
            }
            return false;
        }
    }

    boolean invalidateFromDisk(Cacheable c) {
        synchronized (mDiskLock) {
            mCacheInvalidates++;
            // Both memory and disk are invalidated. This returns true if either copy existed.
            boolean success = invalidateFromMemory(c);
            // readFromDisk reloads the entry into memory with its stored expiry. The disk write
            // below then replaces it with the expired copy.
            CacheEntry entry = readFromDisk(c);
            if (entry != null) {
                // Invalidate the entry.
                entry.expiryTime = 0;
                writeToDisk(c, entry);
                success = true;
            }
            return success;
        }
    }

    void deleteFromDisk(Cacheable c) {
        synchronized (mDiskLock) {
            mCacheDeletes++;
            File cacheFile = getDiskCacheFile(c);
            cacheFile.delete();
            // The count is decremented even when no file existed, which can undercount. A negative
            // value forces a rescan on the next write.
            mApproximateDiskCacheSize--;

            // Delete it from memory as well.
            deleteFromMemory(c);
        }
    }

    void deleteFromMemory(Cacheable c) {
        synchronized (mMemoryLock) {
            String key = c.getCacheKey();
            mPriorityCache.remove(key);
            mCache.remove(key);
        }
    }

    /**
     * If we have CACHE_MAX_SIZE or more cache files, drop it down to CACHE_MIN_SIZE.
     */
    void ensureDiskCapacity() {
        // Directory listing is skipped while the count is known and within bounds. For example, a
        // count of 400 still returns here. The first write, a negative count, or 401 or more
        // triggers a rescan.
        if (mApproximateDiskCacheSize >= 0 &&
            mApproximateDiskCacheSize <= CACHE_MAX_SIZE) {
            return;
        }

        // Recompute the cache, since something may have clobbered the cache.
        File[] cacheFiles = mContext.getCacheDir().listFiles(sCacheFilenameFilter);
        // listFiles returns null if the cache directory cannot be read.
        int cacheSize = cacheFiles.length;
        mApproximateDiskCacheSize = cacheSize;
        if (cacheSize < CACHE_MAX_SIZE) {
            return;
        }
        Arrays.sort(cacheFiles, sCacheCleanComparator);

        // Trim down the cache, deleting low priority and least recently
        // modified files first until CACHE_MIN_SIZE files remain.
        for (int i = 0; i < cacheSize && mApproximateDiskCacheSize > CACHE_MIN_SIZE; i++) {
            if (cacheFiles[i].delete()) {
                mApproximateDiskCacheSize--;
            }
        }
    }

    static class CacheEntry {
        public ProtoBuf protoBuf;
        public Serializable serializable;
        public long expiryTime;
        public String etag;
        public long postponeRefreshExpiryTime;
        public boolean highPriority;
        public long modifiedTime;
    }

    private static class CacheCleanComparator implements Comparator<File> {
        private int comparePriority(File file1, File file2) {
            boolean f1Priority = isHighPriority(file1);
            boolean f2Priority = isHighPriority(file2);
            // High priority files sort after low priority ones, so they are
            // deleted last.
            // If we get two files of the same priority we return 0, rather than
            // computing a sort based on their last modified date. We already
            // compute that later, so we want to save time.
            return f1Priority == f2Priority ? 0 : f1Priority ? 1 : -1;
        }

        private int compareLastMod(File file1, File file2) {
            long lastMod1 = file1.lastModified();
            long lastMod2 = file2.lastModified();
            return lastMod1 < lastMod2 ? -1 : lastMod1 == lastMod2 ? 0 : 1;
        }

        @Override
        public int compare(File file1, File file2) {
            // We sort first by priority, then by last modified time. This ensures
            // that older, lower priority files are at the front of the list.
            int result = comparePriority(file1, file2);
            // The result is an ordering by (priority, lastModified). lastModified may change
            // during the sort if another reader touches a file, but such reads need mDiskLock,
            // which the trimming caller holds.
            return result == 0 ? compareLastMod(file1, file2) : result;
        }
    }

    private static class CacheFilenameFilter implements FilenameFilter {
        @Override
        public boolean accept(File dir, String filename) {
            return filename.startsWith(CACHE_FILENAME_PREFIX);
        }
    }

    // Format version of the cache files on disk.
    private static final int CACHE_VERSION = 8;
    private static final String CACHE_FILENAME_PREFIX = "AVMC_";

    private class BoundedCache extends LinkedHashMap<String, SoftReference<CacheEntry>> {
        private int mMaxSize;

        public BoundedCache(int maxSize) {
            // accessOrder true makes get() move a key to the end, so the eldest entry is the least
            // recently used.
            super(maxSize, 1, true /* accessOrder */);
            mMaxSize = maxSize;
        }

        @Override
        protected boolean removeEldestEntry(Map.Entry<String, SoftReference<CacheEntry>> eldest) {
            // This evicts one entry per insertion once the map exceeds mMaxSize. For example, the
            // 51st put into mCache drops its least recently used key.
            return size() > mMaxSize;
        }
    }
}
