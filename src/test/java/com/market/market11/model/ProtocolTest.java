/*
 * Builds requests and responses with the model classes and ProtoBuf, serializes them to bytes and
 * parses them back with the same message type, then reads them through the model classes. Each
 * request object adds its own group to a shared REQUEST_PROTO wrapper, and AssetResponse reads one
 * response group. ServiceLocator is reset after each test.
 */
package com.market.market11.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.google.common.io.protocol.ProtoBuf;

import com.market.market11.ServiceLocator;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Requests built by the model classes go through the wire format with the schema, and the
 * response classes read what a server sends.
 */
@RunWith(RobolectricTestRunner.class)
public class ProtocolTest {

    @After
    public void tearDown() {
        ServiceLocator.reset();
    }

    /**
     * Serializes the message and parses the bytes into a new ProtoBuf of the same type, so only
     * what the wire format carries survives.
     */
    private static ProtoBuf roundTrip(ProtoBuf message) throws Exception {
        return new ProtoBuf(message.getType()).parse(message.toByteArray());
    }

    @Test
    public void requestBatchSurvivesTheWire() throws Exception {
        AssetRequest assets = new AssetRequest();
        assets.setQuery("chess");
        assets.addAssetId("a1");
        assets.addAssetId("a2");
        // a1 is added twice; after the round trip two ids remain, a1 then a2.
        assets.addAssetId("a1");
        CommentsRequest comments = new CommentsRequest();
        comments.setAssetId("a1");
        comments.setStartIndex(10);

        ProtoBuf wrapper = new ProtoBuf(ApiDefsMessageTypes.REQUEST_PROTO);
        // Each call adds one request group to field 2 of the wrapper, in call order: the asset
        // request is read from field 4 of group 0, the comments request from field 5 of group 1.
        assets.createAndAddRequestGroup(wrapper);
        comments.createAndAddRequestGroup(wrapper);
        ProtoBuf parsed = roundTrip(wrapper);

        assertEquals(2, parsed.getCount(2));
        AssetRequest read = new AssetRequest(parsed.getProtoBuf(2, 0).getProtoBuf(4));
        assertEquals("chess", read.getQuery());
        assertEquals(2, read.numAssetId());
        assertEquals("a2", read.getAssetId(1));
        // Group 0 has no field 5, which shows the two requests went into separate groups.
        assertFalse(parsed.getProtoBuf(2, 0).has(5));
        CommentsRequest readComments = new CommentsRequest(parsed.getProtoBuf(2, 1).getProtoBuf(5));
        assertEquals("a1", readComments.getAssetId());
        assertEquals(10, readComments.getStartIndex());
    }

    @Test
    public void assetResponseIsReadFromItsGroup() throws Exception {
        ProtoBuf wrapper = new ProtoBuf(ApiDefsMessageTypes.RESPONSE_PROTO);
        ProtoBuf group = wrapper.createGroup(1);
        // The group is added before it is filled; the wrapper holds that same object, so fields
        // set afterwards are still serialized.
        wrapper.addProtoBuf(1, group);
        ProtoBuf properties = new ProtoBuf(ApiDefsMessageTypes.RESPONSE_PROPERTIES_PROTO);
        properties.setInt(1, 0);
        group.setProtoBuf(2, properties);
        ProtoBuf assets = new ProtoBuf(ApiDefsMessageTypes.ASSETS_RESPONSE_PROTO);
        for (String title : new String[] {"Chess", "Checkers"}) {
            ProtoBuf asset = new ProtoBuf(ApiDefsMessageTypes.EXTERNAL_ASSET_PROTO);
            asset.setString(1, title.toLowerCase());
            asset.setString(2, title);
            assets.addProtoBuf(1, asset);
        }
        // The total is set to 7 while only two assets are listed, so getNumTotalAssets reads this
        // field, not the list's length.
        assets.setLong(2, 7);
        group.setProtoBuf(3, assets);

        AssetResponse response = new AssetResponse();
        response.readFromResponseGroup(roundTrip(wrapper).getProtoBuf(1, 0));

        assertEquals(2, response.getNumAssets());
        assertEquals("Checkers", response.getAsset(1).getTitle());
        assertEquals(7, response.getNumTotalAssets());
        // With no corrected total or corrected query in the group, the reader gives -1 and null.
        assertEquals(-1, response.getNumTotalCorrectedAssets());
        assertNull(response.getCorrectedQuery());
        assertTrue(response.getResponseProperties().getResult()
                == ResponseProperties.ResultType.OK);
    }

    @Test(expected = ArrayIndexOutOfBoundsException.class)
    public void missingRepeatedValueThrows() {
        // Reading index 0 of a repeated field that has no values throws
        // ArrayIndexOutOfBoundsException, not null or a default.
        new ProtoBuf(ApiDefsMessageTypes.ASSETS_REQUEST_PROTO).getString(4, 0);
    }
}
