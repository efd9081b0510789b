/*
 * Holds fixed string keys, carrier names, server addresses, intent action strings, and numeric ids
 * and limits as static fields, with no methods. Code elsewhere reads these values so that every
 * place that writes or reads a given key, action or id uses the identical constant.
 */
package com.lge.smartcall;

import java.util.Calendar;

/**
 * Class used to store many configuration values such
 * as SharedPreferences keys, Intent Actions, etc
 *
 */
public final class Config {

    /**
     * The address is queried when checking for a newer version; host and port are fixed here, so
     * moving the service requires changing this constant.
     */
    public static final String CHECK_FOR_UPDATE_WEB_SERVICE_URL = "http://203.0.113.10:15000/versionmanager/smartcall/version";
    public static final String CONTACT_BID_NAME = "contact_bid_name";
    public static final String CONTACT_BID = "contact_bid";

    public static final String IS_CONFIRMATION_POPUP_ENABLED = "is_confirmation_popup_enabled";

    public static final String DO_NOT_SHOW_AGAIN = "do_not_show_again";
    /**
     * Unlike most neighbouring keys, the value here is the constant name in upper case, so
     * searches for stored data must use that exact text.
     */
    public static final String DO_NOT_SHOW_AGAIN_FIRST_POPUP = "DO_NOT_SHOW_AGAIN_FIRST_POPUP";
    public static final String SHOW_FIRST_DISCONTINUITY_POPUP = "SHOW_FIRST_DISCONTINUITY_POPUP";
    public static final String ZOOM_FACTOR = "zoom_factor";

    public static final String DISABLE_UPDATE = "disable_update";

    /**
     * A fixed int; any code that needs to refer to the same scheduled item must pass this same
     * value.
     */
    public static final int ALARM_MANAGER_SCHEDULER_UID = 1111;

    /**
     * this constant stores the current CSP code for Oi
     */
    public static final String CURRENT_OI_CSP_CODE = "current_oi_csp_code";
    /**
     * Each carrier has a current/default key pair, and each carrier display name follows below;
     * adding a carrier means adding both keys and its name.
     */
    public static final String DEFAULT_OI_CSP_CODE = "default_oi_csp_code";
    public static final String CURRENT_VIVO_CSP_CODE = "current_vivo_csp_code";
    public static final String DEFAULT_VIVO_CSP_CODE = "default_vivo_csp_code";
    public static final String CURRENT_TIM_CSP_CODE = "current_tim_csp_code";
    public static final String DEFAULT_TIM_CSP_CODE = "default_tim_csp_code";
    public static final String CURRENT_CLARO_CSP_CODE = "current_claro_csp_code";
    public static final String DEFAULT_CLARO_CSP_CODE = "default_claro_csp_code";
    public static final String CURRENT_NEXTEL_CSP_CODE = "current_nextel_csp_code";
    public static final String DEFAULT_NEXTEL_CSP_CODE = "default_nextel_csp_code";
    public static final String OI_NAME = "Oi";
    public static final String VIVO_NAME = "Vivo";
    public static final String TIM_NAME = "TIM";
    public static final String CLARO_NAME = "Claro";
    public static final String NEXTEL_NAME = "Nextel";

    /**
     * this constant stores the current MCC + MNC for SIM Card1
     */
    public static final String SIM1_MNCMCC = "sim1_mncmcc";
    /**
     * There are three slot keys, one per SIM slot numbered 1 to 3.
     */
    public static final String SIM2_MNCMCC = "sim2_mncmcc";
    public static final String SIM3_MNCMCC = "sim3_mncmcc";

    public static final String STATISTICS = "statistics";
    public static final String SUBSCRIPTION = "subscription";
    public static final String TERMS_AND_CONDITIONS_ACCEPTED = "is_terms_and_conditions_accepted";

    /**
     * keys for data for Long Distance feature
     */
    public static String LONG_DISTANCE_ENABLED = "long_distance_enabled";
    public static String SKIPCALL_FLAG = "skipcall_flag";
    public static String SMARTCALL_ENABLED = "smartcall_enabled";
    /**
     * These indices 0, 1 and 2 address the name, number and email positions, and INITIAL_SIZE 3 is
     * one past the last index; adding a position means adding an index and raising the size to
     * match.
     */
    public static final int JOIN_CONDITION_NAME_INDEX = 0;
    public static final int JOIN_CONDITION_NUMBER_INDEX = 1;
    public static final int JOIN_CONDITION_EMAIL_INDEX = 2;
    public static final int JOIN_CONDITION_INITIAL_SIZE = 3;

    /**
     * Each value is spelled exactly like its constant name, so the sender and receiver of an
     * action must both use this constant for the strings to match.
     */
    public static final String UPDATE_ALARM = "UPDATE_ALARM";
    public static final String SHUTDOWN_ACTION = "SHUTDOWN_ACTION";
    public static final String DISCONTINUITY_ALARMS_SET = "DISCONTINUITY_ALARMS_SET";
    public static final String DISCONTINUITY_SHUTDOWN_STARTED = "DISCONTINUITY_SHUTDOWN_STARTED";

    /**
     * Smartcall MimeType for data inserted in the Contacts Rawcontacts
     * database.
     */
    public static final String SMARTCALL_MIMETYPE = "Smartcall";

    public static final String PREFERENCE_DEFAULT_DDD = "preference_default_ddd";

    // Shutdown related constants
    public static final int SHUTDOWN_DATE_LIMIT_YEAR = 2018;
    /**
     * The month is stored as Calendar's zero-based constant (value 11), so it compares directly
     * with Calendar.get(Calendar.MONTH) and not with a 1-based month number.
     */
    public static final int SHUTDOWN_DATE_LIMIT_MONTH = Calendar.DECEMBER;
    public static final int SHUTDOWN_DATE_LIMIT_DAY = 26;
    /**
     * No unit is attached to this bound in this class, so callers define how 45 is interpreted.
     */
    public static final int MAX_SHUTDOWN_ALARM_INTERVAL = 45;

    /**
     * Notification constants
     */
    public static final int OUTDATED_CONTACTS_NOTIFICATION_ID = 1001;
    /**
     * The value 1002 is kept separate from the notification id 1001 so the two numbers are never
     * the same.
     */
    public static final int OUTDATED_CONTACTS_NOTIFICATIONS_INTENT_UID = 1002;

    // File with info used to keep track of outgoing calls info.
    public static final String OUTGOING_CALLS_PREFS_FILE = "outgoing_calls";

    public static final String TEXT_PROGRESS_DIALOG_MERGE_CONTACTS = "text_progress_dialog_merge_contacts";
    /**
     * Broadcast senders and receivers must both use this exact string for the action to match.
     */
    public static final String CONTACTS_CHANGED_INTENT = "com.lge.smartcall.contactschanged";
    public static final String FIRST_RUN_MERGE_CONTACTS = "is_first_run_merge_contacts";

    public static final String SYSTEM_FONT_SIZE = "system_font_size";
    public static final String DEBUG_UPDATE = "debug_update";
    /**
     * Both base addresses end with a slash, so relative paths can be appended directly to either;
     * the debug one adds a further path segment.
     */
    public static final String DEBUG_SMARTCALL_URL = "https://www.smartcall-server.example/SmartCall/debug/";
    public static final String SMARTCALL_URL = "https://www.smartcall-server.example/SmartCall/";
    /**
     * Keys for Shared Preferences option
     */
    // update preferences keys
    public static final String TIMESTAMP_UPDATE_KEY = "timestamp_update";
    /**
     * Stored as a key; the related default value "1" in Globals is a string, so reads of this
     * setting expect text rather than an int.
     */
    public static final String AUTO_UPDATE_INTERVAL = "auto_update_interval";
    public static final String AUTOMATIC_UPDATE_ENABLED = "automatic_update_enabled";
    public static final String FIRST_RUN_PREFERENCE_KEY = "is_first_run";
    public static final String SCHEDULER_SET_PREFERENCE_KEY = "is_scheduler_set";
    public static final String COSTSAVE_SUPPORTED_PREFERENCE_KEY = "is_costsave_supported";


    // Intent Actions
    public static final String SET_ALARMS_ACTION = "SET_ALARMS_ACTION";
}
