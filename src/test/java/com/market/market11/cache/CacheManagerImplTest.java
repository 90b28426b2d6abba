/*
 * Exercises CacheManagerImpl under Robolectric with one in-memory, normal-priority key: a stored
 * response group is served fresh until invalidated, a second instance reads what the first stored,
 * and a zero max age stores nothing. ServiceLocator is reset after each test so nothing it holds
 * carries over.
 */
package com.market.market11.cache;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.google.common.io.protocol.ProtoBuf;
import com.market.market11.ServiceLocator;
import com.market.market11.model.ApiDefsMessageTypes;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The cache rules that the request dispatcher relies on.
 */
@RunWith(RobolectricTestRunner.class)
public class CacheManagerImplTest {

    private final Cacheable mKey = new Cacheable() {
        public String getCacheKey() {
            return "GCR_test";
        }

        public boolean storeInMemory() {
            return true;
        }

        public boolean isHighPriority() {
            return false;
        }
    };

    @After
    public void tearDown() {
        ServiceLocator.reset();
    }

    /**
     * A group in field 1 of a RESPONSE_PROTO, with an empty categories response set at field 20,
     * which the second test checks came back.
     */
    private static ProtoBuf responseGroup() {
        ProtoBuf group = new ProtoBuf(ApiDefsMessageTypes.RESPONSE_PROTO).createGroup(1);
        ProtoBuf categories = new ProtoBuf(ApiDefsMessageTypes.GET_CATEGORIES_RESPONSE_PROTO);
        group.setProtoBuf(20, categories);
        return group;
    }

    @Test
    public void freshEntryIsServedAndExpiredKeepsItsEtag() {
        CacheManagerImpl cache = new CacheManagerImpl(RuntimeEnvironment.getApplication());
        // The fifth argument, 60, is what the last test replaces with 0; the etag is stored with
        // the entry.
        cache.put(mKey, responseGroup(), null, "etag-1", 60, 0);

        CacheManager.CacheResult fresh = cache.get(mKey, true);
        assertFalse(fresh.isExpired);
        assertEquals("etag-1", fresh.etag);

        // invalidate marks the entry expired but keeps it, so get still returns a result that
        // carries the old etag, not null.
        cache.invalidate(mKey);
        CacheManager.CacheResult expired = cache.get(mKey, true);
        assertTrue(expired.isExpired);
        assertEquals("etag-1", expired.etag);
    }

    @Test
    public void storedResponseSurvivesTheDiskByItsRegistryName() throws Exception {
        ProtoBuf group = responseGroup();
        new CacheManagerImpl(RuntimeEnvironment.getApplication())
                .put(mKey, group, null, "etag-2", 60, 0);

        // The read goes through a second CacheManagerImpl; the type and the exact serialized bytes
        // must equal the stored group's.
        CacheManager.CacheResult read = new CacheManagerImpl(RuntimeEnvironment.getApplication())
                .get(mKey, true);
        assertEquals(group.getType(), read.protoBuf.getType());
        assertArrayEquals(group.toByteArray(), read.protoBuf.toByteArray());
        assertTrue(read.protoBuf.has(20));
    }

    @Test
    public void noMaxAgeIsNotCached() {
        CacheManagerImpl cache = new CacheManagerImpl(RuntimeEnvironment.getApplication());
        // With 0 in the fifth argument, get returns null, not an expired result.
        cache.put(mKey, responseGroup(), null, "etag-3", 0, 0);
        assertNull(cache.get(mKey, true));
    }
}
