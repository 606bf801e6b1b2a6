/*
 * Gives each error case a fixed string code, which toString returns. fromResponseCode maps a code
 * string back to its case. Codes in the 0xx range come first, then 4xx and 5xx, 6xx, 7xx, 8xx, and
 * finally four-digit codes.
 */
package com.evtetec.datg.groot.InstrumentationCode

/**
 * The value is private, so callers reach it only through toString, and fromResponseCode matches on
 * that same string.
 */
enum class ErrorCode(private val value: String) {

    DEFAULT("000"),

    VOD_GENERIC_ERROR("010"),
    LIVE_GENERIC_ERROR("011"),
    AUDIO_FOCUS_ERROR("012"),
    VIDEO_AVAILABILITY_ERROR("013"),
    EXTERNAL_DISPLAY_NOT_SUPPORTED("014"),
    CHROMECAST_SESSION_ERROR("015"),

    /* HTTP Protocol Errors */
    BAD_REQUEST("400"),

    /**
     * The 4xx and 5xx entries reuse HTTP status numbers as strings, so a status of 404 turned into
     * "404" looks up NOT_FOUND.
     */
    UNAUTHORIZED("401"),

    FORBIDDEN("403"),

    NOT_FOUND("404"),

    METHOD_NOT_ALLOWED("405"),

    NOT_ACCEPTABLE("406"),

    TIMEOUT("408"),

    CONFLICT("409"),

    GONE("410"),

    LENGTH_REQUIRED("411"),

    PRECONDITION_FAILED("412"),

    ENTITY_TOO_LARGE("413"),

    URI_TOO_LONG("414"),

    UNSUPPORTED_MEDIA_TYPE("415"),

    RANGE_NOT_SATISFIABLE("416"),

    EXPECTATION_FAILED("417"),

    INTERNAL_SERVER_ERROR("500"),

    NOT_IMPLEMENTED("501"),

    BAD_GATEWAY("502"),

    SERVICE_UNAVAILABLE("503"),

    GATEWAY_TIMEOUT("504"),

    HTTP_VERSION_NOT_SUPPORTED("505"),

    /**
     * From 600 on, the numbers are not HTTP statuses.
     */
    INVALID_PARAMS("600"),

    NO_WEBSERVICE("601"),

    CONFIG_NOT_INITIALIZED("602"),

    JSON_PARSING("603"),

    IO("604"),

    JSON_SERIALIZING("605"),

    GEO_OUT_OF_COUNTRY("606"),

    GEO_PROXY("607"),

    GEO_OUTSIDE_AFFILIATE_ERROR("608"),

    EMPTY_RESPONSE("609"),

    RESET_PIN_REQUEST_FAILED("610"),

    NO_CHANNEL_AVAILABLE("700"),

    AUTHORIZATION_EXPIRED("701"),

    AUTHORIZATION_FAILED("702"),

    ENTITLEMENT_FAILED("703"),

    TOKEN_REQUEST_FAILED("704"),

    AUTHENTICATION_CANCELED("705"),

    REGISTRATION_CODE_UNAVAILABLE("706"),

    ADOBE_ERROR("707"),

    NAVIGATE_TO_URL_UNAVAILABLE("708"),

    /**
     * Not every number is used: 709, 713-714, 721-722, 729, 743-750 and 758-762 are missing, so
     * looking up any of them returns null.
     */
    CONCURRENCY_MONITORING_ADOBE_UNREACHABLE("710"),

    CONCURRENCY_MONITORING_USER_NOT_ALLOWED("711"),

    CONCURRENCY_MONITORING_USER_KICKED_OUT("712"),

    NO_DISTRIBUTORS_AVAILABLE("715"),

    NO_AFFILIATES_AVAILABLE("716"),

    NO_CHANNELS_AVAILABLE("717"),

    DRM_ENCODING_INVALID("718"),

    MIRRORING_RESTRICTED("719"),

    AD_SKIP_TIMEOUT("720"),

    ONE_ID_MISSING_CONFIGURATION_PARAMS("723"),

    ONE_ID_INVALID_CSS_OVERRIDE_URL("724"),

    ONE_ID_FORCE_LOGOUT("725"),

    ONE_ID_REFRESH_GUEST_DATA("726"),

    ONE_ID_REFRESH_ONE_ID_TOKEN("727"),

    ONE_ID_MISSING_API_KEY("728"),

    ONE_ID_API_KEY_RATE_LIMITED("730"),

    ONE_ID_INVALID_CLIENT_ID_OR_ENVIRONMENT("731"),

    ONE_ID_SYSTEM_UNAVAILABLE("732"),

    ONE_ID_GUEST_GATED("733"),

    ONE_ID_GATED_PENDING_EMAIL_VERIFICATION("734"),

    ONE_ID_UNABLE_TO_AUTHENTICATE("735"),

    ONE_ID_INVALID_TOKENS("736"),

    ONE_ID_INVALID_PROFILE_ID("737"),

    ONE_ID_CONTACT_CUSTOMER_SERVICE("738"),

    NOT_AUTHENTICATED("739"),

    NOT_ENTITLED("740"),

    JAVASCRIPT_ERROR("741"),

    PREAUTHORIZED_RESOURCES_FAILURE("742"),

    PD_INVALID_PARAMETERS("751"),

    INVALID_API_KEY("752"),

    INVALID_DEVICE_TOKEN("753"),

    INVALID_LOGIN_TOKEN("754"),

    USER_EXPIRED("755"),

    USER_HAS_NO_ACCESS_CREDENTIALS("756"),

    INVALID_PROFILE("757"),

    NO_EVENT_AVAILABLE("763"),

    INVALID_AD_TYPE("800"),

    INVALID_AD_FORMAT("801"),

    INVALID_AD_ASSET("802"),

    INVALID_START_POSITION("803"),

    EMPTY_AD_TYPE("804"),

    EMPTY_AD_FORMAT("805"),

    EMPTY_AD_ASSET("806"),

    /**
     * Codes above 999 have four digits, so the strings do not all have the same width.
     */
    UNSUPPORTED_AFFILIATE("1038"),

    UNSUPPORTED_MVPD("1039"),

    DRM("1115"),

    RENDERER_ERROR("1116"),

    APP_DEVICE_CHECK_FAILED("2000"),

    USER_ACCESS_CHECK_FAILED("2001"),

    PARENTAL_CONTROL_BLOCKED("2002"),

    INVALID_PARENTAL_CONTROL_PIN("2003"),

    CONCURRENCY_MONITORING_LIMIT("2004");

    /**
     * Returns only the code, not the constant name, so string templates such as the one in
     * Oops.instrumentationCode print "404" rather than NOT_FOUND.
     */
    override fun toString(): String = value

    companion object {

        /**
         * JvmStatic lets Java callers write ErrorCode.fromResponseCode(...) without going through
         * Companion.
         */
        @JvmStatic
        fun fromResponseCode(responseCode: String): ErrorCode? {
            return values().firstOrNull { it.toString() == responseCode }
        }
    }
}
