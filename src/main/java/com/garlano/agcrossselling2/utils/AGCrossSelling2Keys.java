package com.garlano.agcrossselling2.utils;

/**
 * Names of the ping request parameters (the short keys AGCS2_MATRIX_DEFAULT lists per ping type),
 * of the server response fields and of the in-app message settings.
 */
public class AGCrossSelling2Keys {

    /* Ping types: the rows of the attributes matrix, sent under ATTR_PING_TYPE */
    public static String PING_TYPE_INITIAL = "pi";
    public static String PING_TYPE_TOKEN = "pk";
    public static String PING_TYPE_SESSION = "ps";
    public static String PING_TYPE_TRACKING = "pt";
    public static String PING_TYPE_UPDATE = "pu";
    public static String PING_TYPE_GOAL = "pg";

    /* Ping attributes: the columns of the attributes matrix */
    public static String ATTR_PING_TYPE = "p";
    public static String ATTR_IDID = "i";
    public static String ATTR_IAPID = "a";
    public static String ATTR_OST = "s";
    public static String ATTR_SDK_VERSION = "k";
    public static String ATTR_DEV_TIME = "ts";
    public static String ATTR_APP_VERSION_T = "at";
    public static String ATTR_APP_BUILD = "ab";
    public static String ATTR_DEV_MODEL = "dm";
    public static String ATTR_DEV_TYPE = "dt";
    public static String ATTR_DISPLAY = "dp";
    public static String ATTR_UTC_OFFSET = "to";
    public static String ATTR_COUNTRY_CODE = "c";
    public static String ATTR_LANG_CODE = "l";
    public static String ATTR_LOCALE = "lc";
    public static String ATTR_OS_VERSION_T = "ot";
    public static String ATTR_OS_VERSION_I = "oi";
    public static String ATTR_UDID = "ou";
    public static String ATTR_YN_OPUDID = "u";
    public static String ATTR_TOKEN = "tk";
    public static String ATTR_GOAL_ID = "gi";
    public static String ATTR_MSG_TYPE = "mt";
    public static String ATTR_MSG_ID = "m";
    public static String ATTR_MSG_BTN = "mb";
    public static String ATTR_TRIGGER_TYPE = "tt";

    /* Attributes matrix */
    public static String ATTR_MATRIX = "mx";
    public static String ATTR_MATRIX_DATA = "data";
    public static String ATTR_MATRIX_ID = "id";
    public static Number ATTR_MATRIX_DEFAULT_ID = 0;

    /* Server response; besides these it may carry ATTR_IDID, ATTR_DEV_MODEL, ATTR_DEV_TYPE, ATTR_TOKEN */
    public static String ATTR_RESPONSE_SUCCESS = "success";
    public static String ATTR_IAM = "iam";
    public static String ATTR_IAM_REMOVE = "iam_remove";

    /* In-app message settings (the ATTR_IAM map) */
    public static String ATTR_IAM_TYPE = "type";
    public static String ATTR_IAM_ID = "id";
    public static String ATTR_IAM_TITLE = "title";
    public static String ATTR_IAM_TRIGGER_TYPE = "trigger_type";
    public static String ATTR_IAM_TRIGGER_DELAY = "trigger_delay";
    public static String ATTR_IAM_TRIGGER_REPEAT_DELAY = "trigger_repeat_delay";
    public static String ATTR_IAM_TRIGGER_REPEAT_N = "trigger_repeat_n";
    public static String ATTR_IAM_SYSTEM_MESSAGE = "message";
    public static String ATTR_IAM_SYSTEM_BUTTONS = "buttons";
    public static String ATTR_IAM_SYSTEM_BUTTONS_TYPE = "type";
    public static String ATTR_IAM_SYSTEM_BUTTONS_ID = "id";
    public static String ATTR_IAM_SYSTEM_BUTTONS_TXT = "text";
    public static String ATTR_IAM_SYSTEM_BUTTONS_ACTION_URL = "action_url";
    public static String ATTR_IAM_ALREADY_REMIND_LATER = "already_reminded_later";
    public static String ATTR_IAM_IMAGES_PORTRAIT_URL = "portrait_url";
    public static String ATTR_IAM_IMAGES_LANDSCAPE_URL = "landscape_url";
    public static String ATTR_IAM_IMAGES_ACTION_URL = "action_url";
    public static String ATTR_IAM_IMAGES_ACTION_BUTTON_IDENTIFIER = "action_button_id";
    public static String ATTR_IAM_IMAGES_DISMISS_BUTTON_IDENTIFIER = "dismiss_button_id";
    public static String ATTR_IAM_HTML_CONTENT = "html";
    public static String ATTR_IAM_HTML_CONTENT_URL = "html_url";
    public static String ATTR_IAM_HTML_DISMISS_IDENTIFIER = "dismiss_button_id";

    /* Local state file only */
    public static String AUX_ATTR_REACHED_GOALS = "reached_goals";
}
