/*
 * Builds the field layout of every message the API client exchanges with its server, once, when
 * the class loads. Each ProtoBufType is created empty by its field initializer, and the static
 * block then adds fields to it through small helpers that fix the repetition and value type. A
 * request is REQUEST_PROTO, with properties at tag 1 and repeated request groups at tag 2; each
 * group holds one optional field per request kind. A response holds repeated response groups whose
 * tags run one below those of the matching request. Nested types refer to one another, in some
 * places in cycles.
 */
package com.market.market11.model;

import com.google.common.io.protocol.ProtoBufType;

/**
 * The protocol schema of the API server's messages: one type per message, with the tag, value
 * type and repetition of each field. Every public static final member is a ProtoBufType, as
 * ApiDefsMessageTypesRegistry reads them. A nested message refers to its type as a message field;
 * only the response group is an embedded group, so that the registry names it for the disk cache.
 */
public final class ApiDefsMessageTypes {
    /**
     * Each type has no fields until the static block below runs, which happens once, when the
     * class is initialized.
     */
    public static final ProtoBufType ACK_NOTIFICATIONS_REQUEST_PROTO = new ProtoBufType("ACK_NOTIFICATIONS_REQUEST_PROTO");
    public static final ProtoBufType ACK_NOTIFICATIONS_RESPONSE_PROTO = new ProtoBufType("ACK_NOTIFICATIONS_RESPONSE_PROTO");
    public static final ProtoBufType ADDRESS_PROTO = new ProtoBufType("ADDRESS_PROTO");
    public static final ProtoBufType ASSETS_REQUEST_PROTO = new ProtoBufType("ASSETS_REQUEST_PROTO");
    public static final ProtoBufType ASSETS_RESPONSE_PROTO = new ProtoBufType("ASSETS_RESPONSE_PROTO");
    public static final ProtoBufType BILLING_EVENT_REQUEST_PROTO = new ProtoBufType("BILLING_EVENT_REQUEST_PROTO");
    public static final ProtoBufType BILLING_EVENT_RESPONSE_PROTO = new ProtoBufType("BILLING_EVENT_RESPONSE_PROTO");
    public static final ProtoBufType CARRIER_BILLING_CREDENTIALS_PROTO = new ProtoBufType("CARRIER_BILLING_CREDENTIALS_PROTO");
    public static final ProtoBufType CHECK_FOR_NOTIFICATIONS_REQUEST_PROTO = new ProtoBufType("CHECK_FOR_NOTIFICATIONS_REQUEST_PROTO");
    public static final ProtoBufType CHECK_FOR_NOTIFICATIONS_RESPONSE_PROTO = new ProtoBufType("CHECK_FOR_NOTIFICATIONS_RESPONSE_PROTO");
    public static final ProtoBufType CHECK_LICENSE_REQUEST_PROTO = new ProtoBufType("CHECK_LICENSE_REQUEST_PROTO");
    public static final ProtoBufType CHECK_LICENSE_RESPONSE_PROTO = new ProtoBufType("CHECK_LICENSE_RESPONSE_PROTO");
    public static final ProtoBufType COMMENTS_REQUEST_PROTO = new ProtoBufType("COMMENTS_REQUEST_PROTO");
    public static final ProtoBufType COMMENTS_RESPONSE_PROTO = new ProtoBufType("COMMENTS_RESPONSE_PROTO");
    public static final ProtoBufType CONTENT_SYNC_REQUEST_PROTO = new ProtoBufType("CONTENT_SYNC_REQUEST_PROTO");
    public static final ProtoBufType CONTENT_SYNC_RESPONSE_PROTO = new ProtoBufType("CONTENT_SYNC_RESPONSE_PROTO");
    public static final ProtoBufType DEVICE_CONFIGURATION_PROTO = new ProtoBufType("DEVICE_CONFIGURATION_PROTO");
    public static final ProtoBufType ENCRYPTED_SUBSCRIBER_INFO_PROTO = new ProtoBufType("ENCRYPTED_SUBSCRIBER_INFO_PROTO");
    public static final ProtoBufType EXTERNAL_ASSET_PROTO = new ProtoBufType("EXTERNAL_ASSET_PROTO");
    public static final ProtoBufType EXTERNAL_CARRIER_BILLING_INSTRUMENT_PROTO = new ProtoBufType("EXTERNAL_CARRIER_BILLING_INSTRUMENT_PROTO");
    public static final ProtoBufType EXTERNAL_COMMENT_PROTO = new ProtoBufType("EXTERNAL_COMMENT_PROTO");
    public static final ProtoBufType EXTERNAL_CREDIT_CARD = new ProtoBufType("EXTERNAL_CREDIT_CARD");
    public static final ProtoBufType GET_ASSET_REQUEST_PROTO = new ProtoBufType("GET_ASSET_REQUEST_PROTO");
    public static final ProtoBufType GET_ASSET_RESPONSE_PROTO = new ProtoBufType("GET_ASSET_RESPONSE_PROTO");
    public static final ProtoBufType GET_CARRIER_INFO_REQUEST_PROTO = new ProtoBufType("GET_CARRIER_INFO_REQUEST_PROTO");
    public static final ProtoBufType GET_CARRIER_INFO_RESPONSE_PROTO = new ProtoBufType("GET_CARRIER_INFO_RESPONSE_PROTO");
    public static final ProtoBufType GET_CATEGORIES_REQUEST_PROTO = new ProtoBufType("GET_CATEGORIES_REQUEST_PROTO");
    public static final ProtoBufType GET_CATEGORIES_RESPONSE_PROTO = new ProtoBufType("GET_CATEGORIES_RESPONSE_PROTO");
    public static final ProtoBufType GET_IMAGE_REQUEST_PROTO = new ProtoBufType("GET_IMAGE_REQUEST_PROTO");
    public static final ProtoBufType GET_IMAGE_RESPONSE_PROTO = new ProtoBufType("GET_IMAGE_RESPONSE_PROTO");
    public static final ProtoBufType GET_MARKET_METADATA_REQUEST_PROTO = new ProtoBufType("GET_MARKET_METADATA_REQUEST_PROTO");
    public static final ProtoBufType GET_MARKET_METADATA_RESPONSE_PROTO = new ProtoBufType("GET_MARKET_METADATA_RESPONSE_PROTO");
    public static final ProtoBufType GET_SUB_CATEGORIES_REQUEST_PROTO = new ProtoBufType("GET_SUB_CATEGORIES_REQUEST_PROTO");
    public static final ProtoBufType GET_SUB_CATEGORIES_RESPONSE_PROTO = new ProtoBufType("GET_SUB_CATEGORIES_RESPONSE_PROTO");
    public static final ProtoBufType IN_APP_PURCHASE_INFORMATION_REQUEST_PROTO = new ProtoBufType("IN_APP_PURCHASE_INFORMATION_REQUEST_PROTO");
    public static final ProtoBufType IN_APP_PURCHASE_INFORMATION_RESPONSE_PROTO = new ProtoBufType("IN_APP_PURCHASE_INFORMATION_RESPONSE_PROTO");
    public static final ProtoBufType IN_APP_RESTORE_TRANSACTIONS_REQUEST_PROTO = new ProtoBufType("IN_APP_RESTORE_TRANSACTIONS_REQUEST_PROTO");
    public static final ProtoBufType IN_APP_RESTORE_TRANSACTIONS_RESPONSE_PROTO = new ProtoBufType("IN_APP_RESTORE_TRANSACTIONS_RESPONSE_PROTO");
    public static final ProtoBufType MODIFY_COMMENT_REQUEST_PROTO = new ProtoBufType("MODIFY_COMMENT_REQUEST_PROTO");
    public static final ProtoBufType MODIFY_COMMENT_RESPONSE_PROTO = new ProtoBufType("MODIFY_COMMENT_RESPONSE_PROTO");
    public static final ProtoBufType PURCHASE_CART_INFO_PROTO = new ProtoBufType("PURCHASE_CART_INFO_PROTO");
    public static final ProtoBufType PURCHASE_INFO_PROTO = new ProtoBufType("PURCHASE_INFO_PROTO");
    public static final ProtoBufType PURCHASE_METADATA_REQUEST_PROTO = new ProtoBufType("PURCHASE_METADATA_REQUEST_PROTO");
    public static final ProtoBufType PURCHASE_METADATA_RESPONSE_PROTO = new ProtoBufType("PURCHASE_METADATA_RESPONSE_PROTO");
    public static final ProtoBufType PURCHASE_ORDER_REQUEST_PROTO = new ProtoBufType("PURCHASE_ORDER_REQUEST_PROTO");
    public static final ProtoBufType PURCHASE_ORDER_RESPONSE_PROTO = new ProtoBufType("PURCHASE_ORDER_RESPONSE_PROTO");
    public static final ProtoBufType PURCHASE_POST_REQUEST_PROTO = new ProtoBufType("PURCHASE_POST_REQUEST_PROTO");
    public static final ProtoBufType PURCHASE_POST_RESPONSE_PROTO = new ProtoBufType("PURCHASE_POST_RESPONSE_PROTO");
    public static final ProtoBufType PURCHASE_PRODUCT_REQUEST_PROTO = new ProtoBufType("PURCHASE_PRODUCT_REQUEST_PROTO");
    public static final ProtoBufType PURCHASE_PRODUCT_RESPONSE_PROTO = new ProtoBufType("PURCHASE_PRODUCT_RESPONSE_PROTO");
    public static final ProtoBufType QUERY_SUGGESTION_REQUEST_PROTO = new ProtoBufType("QUERY_SUGGESTION_REQUEST_PROTO");
    public static final ProtoBufType QUERY_SUGGESTION_RESPONSE_PROTO = new ProtoBufType("QUERY_SUGGESTION_RESPONSE_PROTO");
    public static final ProtoBufType RATE_COMMENT_REQUEST_PROTO = new ProtoBufType("RATE_COMMENT_REQUEST_PROTO");
    public static final ProtoBufType RATE_COMMENT_RESPONSE_PROTO = new ProtoBufType("RATE_COMMENT_RESPONSE_PROTO");
    public static final ProtoBufType RECONSTRUCT_DATABASE_REQUEST_PROTO = new ProtoBufType("RECONSTRUCT_DATABASE_REQUEST_PROTO");
    public static final ProtoBufType RECONSTRUCT_DATABASE_RESPONSE_PROTO = new ProtoBufType("RECONSTRUCT_DATABASE_RESPONSE_PROTO");
    public static final ProtoBufType REFUND_REQUEST_PROTO = new ProtoBufType("REFUND_REQUEST_PROTO");
    public static final ProtoBufType REFUND_RESPONSE_PROTO = new ProtoBufType("REFUND_RESPONSE_PROTO");
    public static final ProtoBufType REQUEST_PROPERTIES_PROTO = new ProtoBufType("REQUEST_PROPERTIES_PROTO");
    public static final ProtoBufType REQUEST_PROTO = new ProtoBufType("REQUEST_PROTO");
    public static final ProtoBufType REQUEST_SPECIFIC_PROPERTIES_PROTO = new ProtoBufType("REQUEST_SPECIFIC_PROPERTIES_PROTO");
    public static final ProtoBufType RESPONSE_PROPERTIES_PROTO = new ProtoBufType("RESPONSE_PROPERTIES_PROTO");
    public static final ProtoBufType RESPONSE_PROTO = new ProtoBufType("RESPONSE_PROTO");
    public static final ProtoBufType RESTORE_APPLICATIONS_REQUEST_PROTO = new ProtoBufType("RESTORE_APPLICATIONS_REQUEST_PROTO");
    public static final ProtoBufType RESTORE_APPLICATIONS_RESPONSE_PROTO = new ProtoBufType("RESTORE_APPLICATIONS_RESPONSE_PROTO");
    public static final ProtoBufType RISK_HEADER_INFO_PROTO = new ProtoBufType("RISK_HEADER_INFO_PROTO");
    public static final ProtoBufType SIGNATURE_HASH_PROTO = new ProtoBufType("SIGNATURE_HASH_PROTO");
    public static final ProtoBufType UNINSTALL_REASON_REQUEST_PROTO = new ProtoBufType("UNINSTALL_REASON_REQUEST_PROTO");
    public static final ProtoBufType UNINSTALL_REASON_RESPONSE_PROTO = new ProtoBufType("UNINSTALL_REASON_RESPONSE_PROTO");

    // Types that the code reaches only through a parent field.
    private static final ProtoBufType REQUEST_GROUP = new ProtoBufType("RequestGroup");
    /**
     * Added to RESPONSE_PROTO as a group, not a message, so its fields sit between start and end
     * group markers on the wire instead of behind a length prefix.
     */
    private static final ProtoBufType RESPONSE_GROUP = new ProtoBufType("ResponseGroup");
    /**
     * Holds a request group and a response group, and is itself repeated inside the response
     * group, so these types form a cycle.
     */
    private static final ProtoBufType PREFETCHED_BUNDLE = new ProtoBufType("PrefetchedBundle");
    private static final ProtoBufType PENDING_NOTIFICATIONS = new ProtoBufType("PendingNotifications");
    private static final ProtoBufType DATA_MESSAGE = new ProtoBufType("DataMessage");
    private static final ProtoBufType APP_DATA = new ProtoBufType("AppData");
    private static final ProtoBufType ASSET_PURCHASE_INFO = new ProtoBufType("AssetPurchaseInfo");
    private static final ProtoBufType EXTENDED_INFO = new ProtoBufType("ExtendedInfo");
    private static final ProtoBufType INSTALL_ASSET = new ProtoBufType("InstallAsset");
    private static final ProtoBufType CATEGORY = new ProtoBufType("Category");
    private static final ProtoBufType BILLING_PARAMETER = new ProtoBufType("BillingParameter");
    private static final ProtoBufType SUGGESTION = new ProtoBufType("Suggestion");
    private static final ProtoBufType APP_SUGGESTION = new ProtoBufType("AppSuggestion");
    private static final ProtoBufType QUERY_SUGGESTION = new ProtoBufType("QuerySuggestion");
    private static final ProtoBufType INSTALL_STATE = new ProtoBufType("InstallState");
    private static final ProtoBufType SYSTEM_APP_INFO = new ProtoBufType("SystemAppInfo");
    private static final ProtoBufType BILLING_INFO = new ProtoBufType("BillingInfo");
    private static final ProtoBufType BILLING_INSTRUMENT_STATUS = new ProtoBufType("BillingInstrumentStatus");
    private static final ProtoBufType BILLING_INSTRUMENT = new ProtoBufType("BillingInstrument");
    private static final ProtoBufType BILLING_COUNTRIES = new ProtoBufType("BillingCountries");
    private static final ProtoBufType COUNTRY = new ProtoBufType("Country");
    private static final ProtoBufType SIGNED_DATA = new ProtoBufType("SignedData");
    private static final ProtoBufType STATUS_BAR_NOTIFICATION = new ProtoBufType("StatusBarNotification");
    private static final ProtoBufType ASSET_IDENTIFIER = new ProtoBufType("AssetIdentifier");

    static {
        // The field initializers above run before this block in textual order, so every type
        // referenced here already exists. That is what lets a type name itself, or name a type
        // that names it back.
        message(REQUEST_PROTO, REQUEST_PROPERTIES_PROTO, 1);
        // Repeated, so one request carries a list of groups, and each group declares one optional
        // field per request kind.
        messages(REQUEST_PROTO, REQUEST_GROUP, 2);
        // Each group can carry its own specific properties at tag 3, a type whose only field is a
        // string at tag 1.
        message(REQUEST_GROUP, REQUEST_SPECIFIC_PROPERTIES_PROTO, 3);
        message(REQUEST_GROUP, ASSETS_REQUEST_PROTO, 4);
        message(REQUEST_GROUP, COMMENTS_REQUEST_PROTO, 5);
        message(REQUEST_GROUP, MODIFY_COMMENT_REQUEST_PROTO, 6);
        message(REQUEST_GROUP, PURCHASE_POST_REQUEST_PROTO, 7);
        message(REQUEST_GROUP, PURCHASE_ORDER_REQUEST_PROTO, 8);
        message(REQUEST_GROUP, CONTENT_SYNC_REQUEST_PROTO, 9);
        message(REQUEST_GROUP, GET_ASSET_REQUEST_PROTO, 10);
        message(REQUEST_GROUP, GET_IMAGE_REQUEST_PROTO, 11);
        message(REQUEST_GROUP, REFUND_REQUEST_PROTO, 12);
        message(REQUEST_GROUP, PURCHASE_METADATA_REQUEST_PROTO, 13);
        message(REQUEST_GROUP, GET_SUB_CATEGORIES_REQUEST_PROTO, 14);
        // REQUEST_GROUP declares no tag 1, 2, 15, 20, 23 or 27 to 30. A new kind must take the tag
        // the server uses for it, not the next free number.
        message(REQUEST_GROUP, UNINSTALL_REASON_REQUEST_PROTO, 16);
        message(REQUEST_GROUP, RATE_COMMENT_REQUEST_PROTO, 17);
        message(REQUEST_GROUP, CHECK_LICENSE_REQUEST_PROTO, 18);
        message(REQUEST_GROUP, GET_MARKET_METADATA_REQUEST_PROTO, 19);
        message(REQUEST_GROUP, GET_CATEGORIES_REQUEST_PROTO, 21);
        message(REQUEST_GROUP, GET_CARRIER_INFO_REQUEST_PROTO, 22);
        message(REQUEST_GROUP, RESTORE_APPLICATIONS_REQUEST_PROTO, 24);
        message(REQUEST_GROUP, QUERY_SUGGESTION_REQUEST_PROTO, 25);
        message(REQUEST_GROUP, BILLING_EVENT_REQUEST_PROTO, 26);
        message(REQUEST_GROUP, IN_APP_RESTORE_TRANSACTIONS_REQUEST_PROTO, 31);
        message(REQUEST_GROUP, IN_APP_PURCHASE_INFORMATION_REQUEST_PROTO, 32);
        message(REQUEST_GROUP, CHECK_FOR_NOTIFICATIONS_REQUEST_PROTO, 33);
        message(REQUEST_GROUP, ACK_NOTIFICATIONS_REQUEST_PROTO, 34);
        message(REQUEST_GROUP, PURCHASE_PRODUCT_REQUEST_PROTO, 35);
        message(REQUEST_GROUP, RECONSTRUCT_DATABASE_REQUEST_PROTO, 36);
        // Across these three calls, each of the tags 1 to 13 gets exactly one type: 2 is a bool, 3
        // an int32, and the rest are strings.
        strings(REQUEST_PROPERTIES_PROTO, 1, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13);
        bools(REQUEST_PROPERTIES_PROTO, 2);
        ints(REQUEST_PROPERTIES_PROTO, 3);
        strings(REQUEST_SPECIFIC_PROPERTIES_PROTO, 1);

        // Written out with addElement because the helpers only make message fields; TYPE_GROUP
        // needs the nested type just as a message does.
        RESPONSE_PROTO.addElement(ProtoBufType.REPEATED, ProtoBufType.TYPE_GROUP, 1,
                RESPONSE_GROUP);
        // Sits on RESPONSE_PROTO itself, beside the groups, so there is one per response rather
        // than one per group.
        message(RESPONSE_PROTO, PENDING_NOTIFICATIONS, 38);
        // Each response group carries its own properties at tag 2, apart from the request
        // properties at tag 1 of the whole request.
        message(RESPONSE_GROUP, RESPONSE_PROPERTIES_PROTO, 2);
        // Each response field here has the tag of its request counterpart minus one. Assets are
        // request 4 and response 3, market metadata request 19 and response 18, and reconstruct
        // database request 36 and response 35.
        message(RESPONSE_GROUP, ASSETS_RESPONSE_PROTO, 3);
        message(RESPONSE_GROUP, COMMENTS_RESPONSE_PROTO, 4);
        message(RESPONSE_GROUP, MODIFY_COMMENT_RESPONSE_PROTO, 5);
        message(RESPONSE_GROUP, PURCHASE_POST_RESPONSE_PROTO, 6);
        message(RESPONSE_GROUP, PURCHASE_ORDER_RESPONSE_PROTO, 7);
        message(RESPONSE_GROUP, CONTENT_SYNC_RESPONSE_PROTO, 8);
        message(RESPONSE_GROUP, GET_ASSET_RESPONSE_PROTO, 9);
        message(RESPONSE_GROUP, GET_IMAGE_RESPONSE_PROTO, 10);
        message(RESPONSE_GROUP, REFUND_RESPONSE_PROTO, 11);
        message(RESPONSE_GROUP, PURCHASE_METADATA_RESPONSE_PROTO, 12);
        message(RESPONSE_GROUP, GET_SUB_CATEGORIES_RESPONSE_PROTO, 13);
        message(RESPONSE_GROUP, UNINSTALL_REASON_RESPONSE_PROTO, 15);
        message(RESPONSE_GROUP, RATE_COMMENT_RESPONSE_PROTO, 16);
        message(RESPONSE_GROUP, CHECK_LICENSE_RESPONSE_PROTO, 17);
        message(RESPONSE_GROUP, GET_MARKET_METADATA_RESPONSE_PROTO, 18);
        // The only repeated field of the group, and the step that closes the cycle with
        // PREFETCHED_BUNDLE.
        messages(RESPONSE_GROUP, PREFETCHED_BUNDLE, 19);
        message(RESPONSE_GROUP, GET_CATEGORIES_RESPONSE_PROTO, 20);
        message(RESPONSE_GROUP, GET_CARRIER_INFO_RESPONSE_PROTO, 21);
        message(RESPONSE_GROUP, RESTORE_APPLICATIONS_RESPONSE_PROTO, 23);
        message(RESPONSE_GROUP, QUERY_SUGGESTION_RESPONSE_PROTO, 24);
        message(RESPONSE_GROUP, BILLING_EVENT_RESPONSE_PROTO, 25);
        message(RESPONSE_GROUP, IN_APP_RESTORE_TRANSACTIONS_RESPONSE_PROTO, 30);
        message(RESPONSE_GROUP, IN_APP_PURCHASE_INFORMATION_RESPONSE_PROTO, 31);
        message(RESPONSE_GROUP, CHECK_FOR_NOTIFICATIONS_RESPONSE_PROTO, 32);
        message(RESPONSE_GROUP, ACK_NOTIFICATIONS_RESPONSE_PROTO, 33);
        message(RESPONSE_GROUP, PURCHASE_PRODUCT_RESPONSE_PROTO, 34);
        message(RESPONSE_GROUP, RECONSTRUCT_DATABASE_RESPONSE_PROTO, 35);
        // Tags 1, 2, 4 and 6 are int32 and tag 3 is a string; no tag 5 is declared.
        ints(RESPONSE_PROPERTIES_PROTO, 1, 2, 4, 6);
        strings(RESPONSE_PROPERTIES_PROTO, 3);
        // The bundle pairs one request group at tag 1 with a response group at tag 2.
        message(PREFETCHED_BUNDLE, REQUEST_GROUP, 1);
        message(PREFETCHED_BUNDLE, RESPONSE_GROUP, 2);
        // Notifications hold a repeated list of data messages plus one int64 at tag 2. Each data
        // message has a string and a repeated list of app data entries, each made of two strings.
        messages(PENDING_NOTIFICATIONS, DATA_MESSAGE, 1);
        longs(PENDING_NOTIFICATIONS, 2);
        strings(DATA_MESSAGE, 1);
        messages(DATA_MESSAGE, APP_DATA, 3);
        strings(APP_DATA, 1, 2);

        // Assets
        ints(ASSETS_REQUEST_PROTO, 1, 7, 10);
        strings(ASSETS_REQUEST_PROTO, 2, 3, 11);
        // Tags 4 and 13 are repeated strings, so each can hold a list; the other asset request
        // tags hold single values.
        repeatedStrings(ASSETS_REQUEST_PROTO, 4, 13);
        bools(ASSETS_REQUEST_PROTO, 5, 6, 12, 14);
        longs(ASSETS_REQUEST_PROTO, 8, 9);
        // Two separate repeated lists of the same asset type, at tags 1 and 4.
        messages(ASSETS_RESPONSE_PROTO, EXTERNAL_ASSET_PROTO, 1, 4);
        longs(ASSETS_RESPONSE_PROTO, 2, 5);
        strings(ASSETS_RESPONSE_PROTO, 3, 6);
        ints(ASSETS_RESPONSE_PROTO, 7);
        // The tags are sparse: scalar fields use 1 to 8, 22, 24, 25, 33 and 35, with purchase info
        // at 9 and extended info at 12.
        strings(EXTERNAL_ASSET_PROTO, 1, 2, 4, 5, 6, 7, 22, 24, 35);
        ints(EXTERNAL_ASSET_PROTO, 3, 25);
        longs(EXTERNAL_ASSET_PROTO, 8, 33);
        message(EXTERNAL_ASSET_PROTO, ASSET_PURCHASE_INFO, 9);
        message(EXTERNAL_ASSET_PROTO, EXTENDED_INFO, 12);
        // Purchase info declares only one field, an int64 at tag 11.
        longs(ASSET_PURCHASE_INFO, 11);
        // Extended info numbers its fields from 13 upward even though it is its own type; its tags
        // only need to be unique within it.
        strings(EXTENDED_INFO, 13, 18, 20, 23, 26, 27, 31, 37, 38);
        repeatedStrings(EXTENDED_INFO, 15);
        longs(EXTENDED_INFO, 16);
        bools(EXTENDED_INFO, 19, 21, 28);
        ints(EXTENDED_INFO, 30);
        strings(GET_ASSET_REQUEST_PROTO, 1, 2);
        // The asset response wraps a single install asset, whose scalar fields start at tag 2.
        message(GET_ASSET_RESPONSE_PROTO, INSTALL_ASSET, 1);
        strings(INSTALL_ASSET, 2, 3, 4, 5, 6, 7, 13, 14);
        longs(INSTALL_ASSET, 8, 9);
        bools(INSTALL_ASSET, 10, 11);

        // Comments
        strings(COMMENTS_REQUEST_PROTO, 1, 5);
        // Tags 2 and 3 are int64, wide enough for values past the int32 limit of 2,147,483,647.
        longs(COMMENTS_REQUEST_PROTO, 2, 3);
        bools(COMMENTS_REQUEST_PROTO, 4);
        messages(COMMENTS_RESPONSE_PROTO, EXTERNAL_COMMENT_PROTO, 1);
        longs(COMMENTS_RESPONSE_PROTO, 2);
        // The same comment type appears twice: as a repeated list at tag 1 and as a single comment
        // at tag 3.
        message(COMMENTS_RESPONSE_PROTO, EXTERNAL_COMMENT_PROTO, 3);
        strings(EXTERNAL_COMMENT_PROTO, 1, 3, 5);
        ints(EXTERNAL_COMMENT_PROTO, 2);
        longs(EXTERNAL_COMMENT_PROTO, 4);
        strings(MODIFY_COMMENT_REQUEST_PROTO, 1, 6);
        // The comment to modify is nested as a full comment message, not copied field by field.
        message(MODIFY_COMMENT_REQUEST_PROTO, EXTERNAL_COMMENT_PROTO, 2);
        bools(MODIFY_COMMENT_REQUEST_PROTO, 3, 7);
        ints(MODIFY_COMMENT_REQUEST_PROTO, 5);
        strings(RATE_COMMENT_REQUEST_PROTO, 1, 2);
        ints(RATE_COMMENT_REQUEST_PROTO, 3);

        // Categories and images
        bools(GET_CATEGORIES_REQUEST_PROTO, 1);
        messages(GET_CATEGORIES_RESPONSE_PROTO, CATEGORY, 1);
        // A category has an int32 at tag 2, strings at 3 to 5, and repeated strings at 6, 7, 9 and
        // 10; tag 8 holds the nested list.
        ints(CATEGORY, 2);
        strings(CATEGORY, 3, 4, 5);
        repeatedStrings(CATEGORY, 6, 7, 9, 10);
        // Declared on CATEGORY itself, so a tree of categories can be as deep as the data.
        messages(CATEGORY, CATEGORY, 8);
        ints(GET_SUB_CATEGORIES_REQUEST_PROTO, 1);
        // The image request declares no tag 2: strings sit at 1 and 4, and int32 values at 3 and 5
        // to 8.
        strings(GET_IMAGE_REQUEST_PROTO, 1, 4);
        ints(GET_IMAGE_REQUEST_PROTO, 3, 5, 6, 7, 8);
        bytes(GET_IMAGE_RESPONSE_PROTO, 1);
        ints(GET_IMAGE_RESPONSE_PROTO, 2);

        // Market metadata, suggestions, content sync, carrier info
        message(GET_MARKET_METADATA_REQUEST_PROTO, DEVICE_CONFIGURATION_PROTO, 2);
        // Device configuration at tag 2 is the same type that the restore request nests at tag 3.
        bools(GET_MARKET_METADATA_REQUEST_PROTO, 3);
        repeatedStrings(GET_MARKET_METADATA_REQUEST_PROTO, 4);
        ints(GET_MARKET_METADATA_REQUEST_PROTO, 5);
        strings(GET_MARKET_METADATA_REQUEST_PROTO, 6, 7);
        ints(GET_MARKET_METADATA_RESPONSE_PROTO, 1);
        strings(GET_MARKET_METADATA_RESPONSE_PROTO, 2, 7);
        bools(GET_MARKET_METADATA_RESPONSE_PROTO, 3, 5, 6, 8);
        // Billing parameters form a repeated list, each with its own strings, string lists, bools
        // and one int32.
        messages(GET_MARKET_METADATA_RESPONSE_PROTO, BILLING_PARAMETER, 4);
        strings(BILLING_PARAMETER, 1, 2, 5);
        repeatedStrings(BILLING_PARAMETER, 3, 4);
        bools(BILLING_PARAMETER, 9, 11);
        ints(BILLING_PARAMETER, 10);
        strings(QUERY_SUGGESTION_REQUEST_PROTO, 1);
        ints(QUERY_SUGGESTION_REQUEST_PROTO, 2);
        messages(QUERY_SUGGESTION_RESPONSE_PROTO, SUGGESTION, 1);
        // A suggestion declares an app suggestion at tag 2 and a query suggestion at tag 3; the
        // app side nests a full asset.
        message(SUGGESTION, APP_SUGGESTION, 2);
        message(SUGGESTION, QUERY_SUGGESTION, 3);
        message(APP_SUGGESTION, EXTERNAL_ASSET_PROTO, 1);
        strings(QUERY_SUGGESTION, 1);
        // Install states and system app info are two repeated lists, at tags 2 and 10, of one
        // content sync request.
        messages(CONTENT_SYNC_REQUEST_PROTO, INSTALL_STATE, 2);
        messages(CONTENT_SYNC_REQUEST_PROTO, SYSTEM_APP_INFO, 10);
        // An install state has no tag 1 or 2; its fields run from 3 to 9, with three int64 values
        // at 4 to 6.
        strings(INSTALL_STATE, 3, 7, 9);
        longs(INSTALL_STATE, 4, 5, 6);
        ints(INSTALL_STATE, 8);
        strings(SYSTEM_APP_INFO, 11);
        ints(SYSTEM_APP_INFO, 12);
        repeatedStrings(SYSTEM_APP_INFO, 13);
        ints(CONTENT_SYNC_RESPONSE_PROTO, 1);
        bools(GET_CARRIER_INFO_RESPONSE_PROTO, 1);
        // Two bytes fields, kept as raw bytes rather than strings, so no character decoding
        // applies to them.
        bytes(GET_CARRIER_INFO_RESPONSE_PROTO, 2, 3);
        strings(GET_CARRIER_INFO_RESPONSE_PROTO, 5);
        ints(GET_CARRIER_INFO_RESPONSE_PROTO, 6);

        // Purchases
        strings(SIGNATURE_HASH_PROTO, 1);
        // A signature hash is a string, an int32 and raw bytes, at tags 1 to 3.
        ints(SIGNATURE_HASH_PROTO, 2);
        bytes(SIGNATURE_HASH_PROTO, 3);
        strings(PURCHASE_POST_REQUEST_PROTO, 1, 2, 3, 8);
        message(PURCHASE_POST_REQUEST_PROTO, BILLING_INFO, 4);
        bools(PURCHASE_POST_REQUEST_PROTO, 7);
        ints(PURCHASE_POST_REQUEST_PROTO, 12);
        // Signature hash is one shared type, also nested by the order, product, in-app purchase
        // information, restore transactions and acknowledgement requests.
        message(PURCHASE_POST_REQUEST_PROTO, SIGNATURE_HASH_PROTO, 13);
        strings(BILLING_INFO, 5);
        // Billing info nests at most one credit card at tag 6 and one carrier billing instrument
        // at tag 9, both optional.
        message(BILLING_INFO, EXTERNAL_CREDIT_CARD, 6);
        message(BILLING_INFO, EXTERNAL_CARRIER_BILLING_INSTRUMENT_PROTO, 9);
        strings(EXTERNAL_CREDIT_CARD, 1, 2, 5, 6, 7, 9, 10, 11, 12, 13);
        ints(EXTERNAL_CREDIT_CARD, 3, 4);
        bools(EXTERNAL_CREDIT_CARD, 8);
        strings(EXTERNAL_CARRIER_BILLING_INSTRUMENT_PROTO, 1, 2, 3, 4, 6, 7, 8, 9, 10, 11, 12);
        longs(EXTERNAL_CARRIER_BILLING_INSTRUMENT_PROTO, 5);
        // Nesting runs three levels down from the purchase post request: billing info, then
        // carrier instrument, then encrypted subscriber info.
        message(EXTERNAL_CARRIER_BILLING_INSTRUMENT_PROTO, ENCRYPTED_SUBSCRIBER_INFO_PROTO, 13);
        strings(ENCRYPTED_SUBSCRIBER_INFO_PROTO, 1, 2, 3, 4);
        ints(ENCRYPTED_SUBSCRIBER_INFO_PROTO, 5, 6);
        // The post response pairs an int32 at tag 1 with a nested purchase info at tag 2 and five
        // strings at 3 to 7.
        ints(PURCHASE_POST_RESPONSE_PROTO, 1);
        message(PURCHASE_POST_RESPONSE_PROTO, PURCHASE_INFO_PROTO, 2);
        strings(PURCHASE_POST_RESPONSE_PROTO, 3, 4, 5, 6, 7);
        strings(PURCHASE_INFO_PROTO, 1, 10);
        message(PURCHASE_INFO_PROTO, PURCHASE_CART_INFO_PROTO, 2);
        message(PURCHASE_INFO_PROTO, BILLING_INSTRUMENT_STATUS, 3);
        // Tags 9 and 13 are repeated int32 lists, the only fields declared through repeatedInts.
        repeatedInts(PURCHASE_INFO_PROTO, 9, 13);
        bools(PURCHASE_INFO_PROTO, 12);
        messages(BILLING_INSTRUMENT_STATUS, BILLING_INSTRUMENT, 4);
        strings(BILLING_INSTRUMENT_STATUS, 8);
        strings(BILLING_INSTRUMENT, 5, 6);
        bools(BILLING_INSTRUMENT, 7);
        ints(BILLING_INSTRUMENT, 11, 14);
        // Cart info uses tags 1 to 8: seven strings and one int64.
        strings(PURCHASE_CART_INFO_PROTO, 1, 2, 3, 4, 5, 6, 7);
        longs(PURCHASE_CART_INFO_PROTO, 8);
        strings(PURCHASE_ORDER_REQUEST_PROTO, 1, 2, 3, 4, 9);
        bools(PURCHASE_ORDER_REQUEST_PROTO, 5);
        // The order request nests carrier credentials at tag 6, risk header info at 11 and a
        // signature hash at 13; tags 7 and 10 are not declared.
        message(PURCHASE_ORDER_REQUEST_PROTO, CARRIER_BILLING_CREDENTIALS_PROTO, 6);
        ints(PURCHASE_ORDER_REQUEST_PROTO, 8, 12);
        message(PURCHASE_ORDER_REQUEST_PROTO, RISK_HEADER_INFO_PROTO, 11);
        message(PURCHASE_ORDER_REQUEST_PROTO, SIGNATURE_HASH_PROTO, 13);
        strings(CARRIER_BILLING_CREDENTIALS_PROTO, 1);
        longs(CARRIER_BILLING_CREDENTIALS_PROTO, 2);
        strings(RISK_HEADER_INFO_PROTO, 1);
        // The order response declares only tags 1 and 3, with an asset nested at 3.
        ints(PURCHASE_ORDER_RESPONSE_PROTO, 1);
        message(PURCHASE_ORDER_RESPONSE_PROTO, EXTERNAL_ASSET_PROTO, 3);
        // The purchase metadata response reaches its countries through one nested billing
        // countries message at tag 1.
        message(PURCHASE_METADATA_RESPONSE_PROTO, BILLING_COUNTRIES, 1);
        messages(BILLING_COUNTRIES, COUNTRY, 2);
        strings(COUNTRY, 1, 2);
        ints(PURCHASE_PRODUCT_REQUEST_PROTO, 1);
        strings(PURCHASE_PRODUCT_REQUEST_PROTO, 2);
        message(PURCHASE_PRODUCT_REQUEST_PROTO, SIGNATURE_HASH_PROTO, 3);
        // Four strings at tags 1 to 4 make up the whole product purchase response.
        strings(PURCHASE_PRODUCT_RESPONSE_PROTO, 1, 2, 3, 4);
        strings(REFUND_REQUEST_PROTO, 1);
        // The refund response has an int32 at 1 and a string at 3; tag 2 is not declared.
        ints(REFUND_RESPONSE_PROTO, 1);
        strings(REFUND_RESPONSE_PROTO, 3);
        ints(BILLING_EVENT_REQUEST_PROTO, 1);
        strings(BILLING_EVENT_REQUEST_PROTO, 2, 4);
        bools(BILLING_EVENT_REQUEST_PROTO, 3);

        // In-app billing, notifications, licensing
        message(IN_APP_PURCHASE_INFORMATION_REQUEST_PROTO, SIGNATURE_HASH_PROTO, 1);
        // Besides its signature hash, the purchase information request carries an int64 at tag 2
        // and a repeated string list at tag 3.
        longs(IN_APP_PURCHASE_INFORMATION_REQUEST_PROTO, 2);
        repeatedStrings(IN_APP_PURCHASE_INFORMATION_REQUEST_PROTO, 3);
        // Signed data, with two string fields, is shared by the purchase information and restore
        // transactions responses at their tag 1.
        message(IN_APP_PURCHASE_INFORMATION_RESPONSE_PROTO, SIGNED_DATA, 1);
        messages(IN_APP_PURCHASE_INFORMATION_RESPONSE_PROTO, STATUS_BAR_NOTIFICATION, 2);
        strings(SIGNED_DATA, 1, 2);
        strings(STATUS_BAR_NOTIFICATION, 1, 2, 3);
        // Restore transactions mirror the purchase information pair: signature hash at 1 and int64
        // at 2 in the request, and signed data at tag 1 of the response.
        message(IN_APP_RESTORE_TRANSACTIONS_REQUEST_PROTO, SIGNATURE_HASH_PROTO, 1);
        longs(IN_APP_RESTORE_TRANSACTIONS_REQUEST_PROTO, 2);
        message(IN_APP_RESTORE_TRANSACTIONS_RESPONSE_PROTO, SIGNED_DATA, 1);
        repeatedStrings(ACK_NOTIFICATIONS_REQUEST_PROTO, 1);
        message(ACK_NOTIFICATIONS_REQUEST_PROTO, SIGNATURE_HASH_PROTO, 2);
        // The licence check request has one string and two int64 fields. Its response has an int32
        // and two strings, the same shape as the arguments of the licence listener's
        // verifyLicense.
        strings(CHECK_LICENSE_REQUEST_PROTO, 1);
        longs(CHECK_LICENSE_REQUEST_PROTO, 2, 3);
        ints(CHECK_LICENSE_RESPONSE_PROTO, 1);
        strings(CHECK_LICENSE_RESPONSE_PROTO, 2, 3);

        // Library, restore, uninstall, device
        bools(RECONSTRUCT_DATABASE_REQUEST_PROTO, 1);
        messages(RECONSTRUCT_DATABASE_RESPONSE_PROTO, ASSET_IDENTIFIER, 1);
        strings(ASSET_IDENTIFIER, 1, 3);
        ints(ASSET_IDENTIFIER, 2);
        strings(RESTORE_APPLICATIONS_REQUEST_PROTO, 1, 2);
        message(RESTORE_APPLICATIONS_REQUEST_PROTO, DEVICE_CONFIGURATION_PROTO, 3);
        // The restore response uses the same asset type as the assets response, so its entries
        // have the same layout.
        messages(RESTORE_APPLICATIONS_RESPONSE_PROTO, EXTERNAL_ASSET_PROTO, 1);
        strings(UNINSTALL_REASON_REQUEST_PROTO, 1);
        ints(UNINSTALL_REASON_REQUEST_PROTO, 2);
        // Device configuration mixes int32, bool and repeated string fields over tags 1 to 15,
        // each tag declared once.
        ints(DEVICE_CONFIGURATION_PROTO, 1, 2, 3, 4, 7, 8, 12, 13);
        bools(DEVICE_CONFIGURATION_PROTO, 5, 6);
        repeatedStrings(DEVICE_CONFIGURATION_PROTO, 9, 10, 11, 14, 15);
        strings(ADDRESS_PROTO, 1, 2, 3, 4, 5, 6, 7, 8, 9);
    }

    /**
     * Private, so the class is used only through its constants.
     */
    private ApiDefsMessageTypes() {
    }

    /**
     * Adds one field per tag in argument order, each with null as its nested type because scalars
     * have none; an empty tag list adds nothing.
     */
    private static void fields(ProtoBufType type, int repeat, int valueType, int... tags) {
        for (int tag : tags) {
            type.addElement(repeat, valueType, tag, null);
        }
    }

    /**
     * Each scalar helper below differs only in the repetition and value type it passes to fields.
     */
    private static void strings(ProtoBufType type, int... tags) {
        fields(type, ProtoBufType.OPTIONAL, ProtoBufType.TYPE_STRING, tags);
    }

    private static void repeatedStrings(ProtoBufType type, int... tags) {
        fields(type, ProtoBufType.REPEATED, ProtoBufType.TYPE_STRING, tags);
    }

    private static void ints(ProtoBufType type, int... tags) {
        fields(type, ProtoBufType.OPTIONAL, ProtoBufType.TYPE_INT32, tags);
    }

    private static void repeatedInts(ProtoBufType type, int... tags) {
        fields(type, ProtoBufType.REPEATED, ProtoBufType.TYPE_INT32, tags);
    }

    /**
     * int64 fields, for values that can exceed the int32 range.
     */
    private static void longs(ProtoBufType type, int... tags) {
        fields(type, ProtoBufType.OPTIONAL, ProtoBufType.TYPE_INT64, tags);
    }

    private static void bools(ProtoBufType type, int... tags) {
        fields(type, ProtoBufType.OPTIONAL, ProtoBufType.TYPE_BOOL, tags);
    }

    private static void bytes(ProtoBufType type, int... tags) {
        fields(type, ProtoBufType.OPTIONAL, ProtoBufType.TYPE_BYTES, tags);
    }

    /**
     * Message fields pass the nested type that gives the field its layout, where scalar fields
     * pass null.
     */
    private static void message(ProtoBufType type, ProtoBufType nested, int tag) {
        type.addElement(ProtoBufType.OPTIONAL, ProtoBufType.TYPE_MESSAGE, tag, nested);
    }

    /**
     * Several tags can share one nested type, each becoming its own repeated list, as in the
     * assets response at tags 1 and 4.
     */
    private static void messages(ProtoBufType type, ProtoBufType nested, int... tags) {
        for (int tag : tags) {
            type.addElement(ProtoBufType.REPEATED, ProtoBufType.TYPE_MESSAGE, tag, nested);
        }
    }
}
