/*
 * Builds every service address from one server root. SERVER is read from the dalvania.server
 * system property when the class initializes, and BASE_URL adds the API path. Endpoint names are
 * later joined to BASE_URL, while page and gateway URLs are built from SERVER directly. SERVER
 * comes from a method call, so it is not a compile-time constant, and setting the property after
 * this class has loaded has no effect. The class also holds the cipher key string and the key
 * names of the decrypted reply.
 */
package com.dalvania.controller.constants;

public class ServiceConstants {

    /**
     * The one server address; always ends in "/". Set the system property dalvania.server to
     * point the app at another server.
     */
    public static final String SERVER = System.getProperty("dalvania.server", "http://127.0.0.1:8080/");
    /**
     * Plain concatenation adds no separator, which is why SERVER must end in "/".
     */
    public static final String BASE_URL = SERVER + "api/";

    /**
     * AES-128 key of the request and reply bodies (its UTF-8 bytes).
     */
    public static final String ENCRYPTION_KEY = "k3Yq8ZpV2mR7tW1x";

    /**
     * Bearer key of the DorvaRo user check; none is built in. Set the system property dorvaro.key.
     */
    public static final String DORVARO_KEY = System.getProperty("dorvaro.key", "");

    // Endpoints, relative to BASE_URL
    public static final String ADD_TOKEN = "add_token";
    /**
     * Names are bare path segments used as BASE_URL + name; e.g. LOGIN yields the root plus
     * "api/login".
     */
    public static final String APPVERSION = "appversion";
    public static final String CATEGORIES = "categories";
    public static final String CHECK_BALANCE = "check_balance";
    public static final String CREATE_FUND = "create_fund";
    public static final String CREATE_ORDER = "create_order";
    public static final String CREATE_QR = "create_qr";
    public static final String CREATE_TICKET = "create_ticket";
    public static final String DELETE_WISH = "delete_wish";
    public static final String FORGOT_PASSWORD = "forgot_password";
    public static final String LIST_CONV = "list_conv";
    public static final String LIST_SHOPS = "list_shops";
    public static final String LIST_TICKET = "list_ticket";
    public static final String LOGIN = "login";
    public static final String ORDERS = "orders";
    public static final String ORDERS_ID = "orders_id";
    public static final String ORDER_DETAIL = "order_detail";
    public static final String PRODUCTS = "products";
    public static final String PRODUCT_LIST = "product_list";
    public static final String REFUND_TYPES = "refund_types";
    public static final String REGISTER = "register";
    public static final String REQUEST = "request";
    public static final String REQUEST_REFUND_FD = "request_refund_fd";
    public static final String RESEND_FORGOT_OTP = "resend_forgot_otp";
    public static final String RESEND_OTP = "resend_otp";
    public static final String RESET_PASSWORD = "reset_password";
    public static final String SEARCH_PRODUCTS = "search_products";
    public static final String SEARCH_SHOPS = "search_shops";
    public static final String UPDATE_PROFILE = "update_profile";
    public static final String VALIDATE_OTP = "validate_otp";
    public static final String WALLET_HISTORY = "wallet_history";
    public static final String WISH_LIST = "wish_list";

    // Absolute URLs
    public static final String TERMS = SERVER + "pages/terms.html";
    /**
     * Static pages sit under SERVER's "pages/" path, outside the API.
     */
    public static final String PRIVACY = SERVER + "pages/privacy.html";
    public static final String RETURN = SERVER + "pages/return.html";
    /**
     * Already absolute, unlike the endpoint names, so it must not be prefixed with BASE_URL again.
     */
    public static final String GENERATE_CHECKSUM = BASE_URL + "generate_checksum";
    /**
     * Built from SERVER, so it has no "api/" segment.
     */
    public static final String GATEWAY_URL = SERVER + "gateway/transaction";
    public static final String EASY_PAYMENTS_URL = SERVER + "gateway/easypayments";

    // Keys and values of the decrypted reply
    public static final String STATUS = "status";
    public static final String SUCCESS = "success";
    public static final String MESSAGE = "message";
    public static final String DATA = "data";
    public static final String IS_VERIFIED = "is_verified";
}
