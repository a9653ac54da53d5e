/*
 * Holds fixed user-facing strings as compile-time constants, grouped by use. Each is inlined into
 * the classes that read it, so changing one means rebuilding those classes.
 */
package com.dalvania.controller.constants;

/**
 * Only a namespace, with no state and no methods; values are read as AppConstant.Title.NAME.
 */
public class AppConstant {

    /**
     * Screen titles shown in each toolbar's tv_title.
     */
    public static class Title {
        /**
         * Titles are fixed English text, not resources, so they don't follow the device language.
         */
        public static final String ADD_MONEY = "Add Money";
        public static final String CATEGORY = "Category";
        public static final String DETAIL = "Order Detail";
        public static final String MORE = "More";
        public static final String NOTIFICATION = "Notifications";
        public static final String PAY = "Pay";
        public static final String PAYMENTS = "Payments";
        public static final String PRIVACY = "Privacy Policy";
        public static final String PRODUCTS = "Products";
        public static final String RECEIPT = "Receipt";
        public static final String REFER = "Refer & Earn";
        public static final String REPORT = "Report";
        public static final String RETURN = "Returns";
        public static final String RETURN_POLICY = "Return Policy";
        public static final String RULES = "Rules";
        public static final String STORES = "Stores";
        public static final String TERMS = "Terms & Conditions";
        public static final String WALLET = "Wallet";
        public static final String WISH = "Wish List";
    }
}
