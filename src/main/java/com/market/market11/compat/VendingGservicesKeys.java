package com.market.market11.compat;

import com.market.market11.util.GservicesValue;

/**
 * Gservices keys used by Vending, with their default values.
 */
public class VendingGservicesKeys {
	
	/**
	 * A value of 0 means no id has been assigned.
	 */
	public static final GservicesValue<Long> ANDROID_ID = GservicesValue.value(
			"android_id", 0L);
	
	/**
	 * 1000*60*60*6 = 21,600,000 ms, which is 6 hours.
	 */
	public static final GservicesValue<Long> VENDING_RESTORE_WINDOW_MS = GservicesValue.value(
			"vending_restore_window_ms", 1000*60*60*6L);
	
	/**
	 * 86,400,000 ms, which is 24 hours.
	 */
	public static final GservicesValue<Long> VENDING_SYNC_FREQUENCY_MS = GservicesValue.value(
			"vending_sync_frequency_ms", 1000*60*60*24L);
	
	/**
	 * The %locale% token is meant to be replaced by the caller before use.
	 */
	public static final GservicesValue<String> VENDING_SUPPORT_URL = GservicesValue.value( 
			"vending_support_url", "http://market.android.com/%locale%/support");
	
	public static final GservicesValue<Boolean> VENDING_REQUIRE_SIM_FOR_PURCHASE =
			GservicesValue.value("vending_require_sim_for_purchase", false);
	
	/**
	 * A null default means the TOS values are absent unless the server provides them.
	 */
	public static final GservicesValue<String> VENDING_TOS_VERSION = GservicesValue.value(
			"vending_tos_version", (String) null);
	
	public static final GservicesValue<String> VENDING_TOS_URL = GservicesValue.value(
			"vending_tos_url", (String) null);
	
	public static final GservicesValue<String> VENDING_TOS_MISSING_URL = GservicesValue.value(
			"vending_tos_missing_url", (String) null);
	
	/**
	 * Defaults to the empty string rather than null, unlike the TOS keys.
	 */
	public static final GservicesValue<String> VENDING_USE_CHECKOUT_QA_SERVICE = GservicesValue.value(
			"vending_use_checkout_qa_service", "");
	
	/**
	 * Tab 1 and Tab 2 ranking types.
	 */
	public static final GservicesValue<String> VENDING_TAB_1_RANKING_TYPE = GservicesValue.value(
			"vending_tab_1_ranking_type", (String) null);
	
	public static final GservicesValue<String> VENDING_TAB_2_RANKING_TYPE = GservicesValue.value(
			"vending_tab_2_ranking_type", (String) null);
	
	/**
	 * 120,000 ms, which is 2 minutes.
	 */
	public static final GservicesValue<Long> VENDING_HEARTBEAT_FREQUENCY_MS = GservicesValue.value(
			"vending_heartbeat_frequency_ms", 1000*60*2L);
	
	/**
	 * 14,400,000 ms, which is 4 hours.
	 */
	public static final GservicesValue<Long> VENDING_PENDING_DOWNLOAD_RESEND_FREQUENCY_MS =
			GservicesValue.value("vending_pd_resend_frequency_ms", 1000*60*60*4L);
	
	/**
	 * 60,000 ms, which is 1 minute.
	 */
	public static final GservicesValue<Long> VENDING_DOWNLOADING_KICK_TIMEOUT_MS =
			GservicesValue.value("vending_downloading_kick_ms", 1000*60*1L);
	
	/**
	 * How often the list of active promotions is refreshed.
	 */
	public static final GservicesValue<Long> VENDING_PROMO_REFRESH_FREQUENCY_MS =
			GservicesValue.value("vending_promo_refresh_freq_ms", 1000*7L);
	
	/**
	 * How often carrier provisioning information is requested again.
	 */
	public static final GservicesValue<Long> VENDING_CARRIER_PROVISIONING_REFRESH_FREQUENCY_MS = 
			GservicesValue.value("vending_carrier_ref_freq_ms", 1000*60*60*24*7L); // 7 days
	
	/**
	 * The long suffix makes the whole product long: 1000*60*60*24*7L is 604,800,000. The int part
	 * stays within range before widening.
	 */
	public static final GservicesValue<Long> VENDING_CARRIER_PROVISIONING_RETRY_MS = 
			GservicesValue.value("vending_carrier_prov_retry_ms", 1000*60*2L); // 2 mins
	
	public static final GservicesValue<Long> VENDING_CARRIER_CREDENTIALS_BUFFER_MS = 
			GservicesValue.value("vending_carrier_cred_buf_ms", 1000*60*5L); // 5 mins
	
	/**
	 * Remote suggestion related info.
	 */
	public static final GservicesValue<Integer> VENDING_REMOTE_SUGGESTION_TYPE = 
			GservicesValue.value("vending_remote_suggestion_type", 0);
	public static final GservicesValue<Boolean> VENDING_SHOW_SIMILAR_TAB_IN_APP_INFO_PAGE = 
			GservicesValue.value("vending_show_similar_tab_in_app_info_page", false);
	
	public static final GservicesValue<Boolean> VENDING_ALWAYS_SEND_CONFIG =
			GservicesValue.value("vending_always_send_config", false);
	
	/**
	 * The package name is appended directly after "id=".
	 */
	public static final GservicesValue<String> VENDING_APP_INFO_URL = GservicesValue.value(
	    "vending_app_info_url", "http://market.android.com/details?id=");
	
	/**
	 * A value of -1 means no rating has been configured.
	 */
	public static final GservicesValue<Integer> VENDING_CONTENT_RATING = GservicesValue.value(
			"vending_content_rating", -1);
	
	public static final GservicesValue<Boolean> VENDING_HIDE_CONTENT_RATING = 
			GservicesValue.value("vending_hide_content_rating", false);
	
	/**
	 * Enable or disable app sharing.
	 */
	public static final GservicesValue<Boolean> VENDING_ENABLE_APP_SHARING =
			GservicesValue.value("vending_enable_app_sharing", false);
	
	/**
	 * Enable or disable the warning message.
	 */
	public static final GservicesValue<Boolean> VENDING_HIDE_WARNING_MESSAGE =
			GservicesValue.value("vending_hide_warning_message", false);
	
	/**
	 * Timestamp used to invalidate the address metadata cache.
	 */
	public static final GservicesValue<Long> INVALIDATE_ADDRESS_METADATA_CACHE_BEFORE =
			GservicesValue.value("invalidate_address_metadata_cache_before", 0L);
	
	/**
	 * Base URL for the server that returns address data
	 */
	public static final GservicesValue<String> VENDING_ADDRESS_SERVER_URL =
		      GservicesValue.value("vending_address_server_url", "http://i18napis.appspot.com/address");
	
	/**
	 * The maximum number of ms in the future an alarm should be set to fire.
	 * 
	 * Default is 24 hours.
	 */
	public static final GservicesValue<Long> VENDING_ALARM_MAX_TIMEOUT_MS =
			GservicesValue.value("vending_alarm_max_timeout_ms", 1000L * 60 * 60 * 24);
	
	/**
	 * The time after which a scheduled alarm is considered expired.
	 * 
	 * Default is 7 days.
	 */
	public static final GservicesValue<Long> VENDING_ALARM_EXPIRATION_TIMEOUT_MS =
			GservicesValue.value("vending_alarm_expiration_timeout_ms", 1000L * 60 * 60 * 24 * 7);

    /**
     * The number of tokens refreshed per interval.
     */
    public static final GservicesValue<Integer> VENDING_NUM_TOKENS_PER_INTERVAL =
            GservicesValue.value("vending_num_tokens_per_interval", 12);

    /**
     * The length of the token refresh interval in milliseconds.
     */
    public static final GservicesValue<Long> VENDING_TOKEN_REFRESH_INTERVAL_MS =
            GservicesValue.value("vending_token_refresh_interval", 60*1000L);

	/**
	 * Enable debug info.
	 */
	public static final GservicesValue<Boolean> VENDING_ENABLE_DEBUG_INFO = GservicesValue.value(
			"vending_enable_debug_info", false);

	/**
	 * Use direct checkin.
	 */
	public static final GservicesValue<Boolean> VENDING_DIRECT_CHECKIN =
			GservicesValue.value("vending_direct_checkin", false);
}
