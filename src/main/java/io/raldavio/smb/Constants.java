/*
 * Holds the plugin's shared string and number constants. These are content types and header names,
 * secret-marking tokens, source type keys, credential and engine type keys, retry and request
 * back-off settings, and setting keys with their timeout bounds. The private constructor means the
 * class is never instantiated, so every member is read through static access.
 */
package io.raldavio.smb;

public final class Constants {

    private Constants() {
    }

    // general
    public static final String NAMESPACE = "io.raldavio.smb";

    // content types
    public static final String CONTENT_TYPE_HTML = "text/html;charset=utf-8";
    public static final String CONTENT_TYPE_FORM = "application/x-www-form-urlencoded; charset=utf-8";
    public static final String CONTENT_TYPE_JSON = "application/json; charset=utf-8";
    public static final String CONTENT_TYPE_TEXT = "text/plain";

    // headers
    public static final String HEADER_CONTENT_TYPE = "Content-Type";
    public static final String HEADER_ACCEPT = "Accept";
    public static final String HEADER_AUTHORIZATION = "Authorization";

    // misc
    public static final String SECRET_DECORATOR = "%";
    public static final String SECRET_SEPARATOR = ":";
    public static final String SECRET_SUBSTITUTE = "********";
    public static final String PATH_DELIMITER = "/";
    /**
     * Built by appending to NAMESPACE, so its value is "io.raldavio.smb.build". Changing NAMESPACE
     * changes this key as well.
     */
    public static final String RUNTIME_SECRET_DATA_BUILD_KEY = NAMESPACE + ".build";
    public static final int DEFAULT_SEARCH_LIMIT = 10;
    /**
     * Global scope is the null value itself, so a test for it must compare with == or a null
     * check. Calling a method such as equals on this constant throws NullPointerException.
     */
    public static final String SETTING_SCOPE_GLOBAL = null;
    public static final String API_KEY_HEADER = "X-Api-Key";
    /**
     * Measured in milliseconds, so 5000 is five seconds.
     */
    public static final int API_KEY_VALIDITY_MS = 5000;

    // source types
    public static final String SOURCE_TYPE_HCV = "hcv";
    public static final String SOURCE_TYPE_AKV = "akv";
    public static final String SOURCE_TYPE_ASM = "asm";
    public static final String SOURCE_TYPE_GSM = "gsm";
    public static final String SOURCE_TYPE_CAC = "cac";
    public static final String SOURCE_TYPE_OCV = "ocv";
    public static final String SOURCE_TYPE_TSS = "tss";

    // aws
    public static final String AWS_CREDENTIALS_EXPLICIT = "explicit";
    public static final String AWS_CREDENTIALS_IMPLICIT = "implicit";

    // hashicorp
    public static final String HASHI_ENGINE_TYPE_KV_V1 = "kv-v1";
    public static final String HASHI_ENGINE_TYPE_KV_V2 = "kv-v2";

    // retry
    public static final int RETRY_WAIT_SEC = 1;
    public static final int RETRY_WAIT_COUNT = 120; // 2 minutes

    // rest
    public static final int REQUEST_EXPONENTIAL_BACKOFF_BASE = 1;
    public static final int REQUEST_EXPONENTIAL_BACKOFF_MULTIPLIER = 2;
    public static final int REQUEST_EXPONENTIAL_BACKOFF_ATTEMPTS = 3;

    // settings
    public static final String SETTING_GLOBAL_FAIL_BUILD = "setting-global-fail-build";
    public static final String SETTING_GLOBAL_CONNECTION_TIMEOUT = "setting-global-connection-timeout";
    /**
     * The 10-second default lies inside the range set by MIN_CONNECTION_TIMEOUT_SEC (1) and
     * MAX_CONNECTION_TIMEOUT_SEC (60). Keep it inside that range if either bound changes.
     */
    public static final int DEFAULT_CONNECTION_TIMEOUT_SEC = 10;
    public static final int MIN_CONNECTION_TIMEOUT_SEC = 1;
    public static final int MAX_CONNECTION_TIMEOUT_SEC = 60;
}
