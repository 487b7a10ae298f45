/*
 * Holds shared string keys for card network names, a current user setting that starts as NORMAL,
 * and release labels.
 */
package com.quadazo.ccranch.utils;

public class Constants {


    /**
     * This field is static and mutable, so an assignment anywhere is seen by every later reader in
     * the process.
     */
    public static User user = User.NORMAL;

    public static final String VISA = "visa";
    public static final String MASTERCARD = "mastercard";
    public static final String AMERICAN_EXPRESS = "american_express";
    public static final String DINERS_CLUB = "discover_diners";
    public static final String DISCOVER = "discover";
    public static final String JCB = "jcb";
    public static final String CHINAUNIONPAY = "china_unionpay";
    public static final String UNKNOWN = "unknown";

    public static String RELEASAEDATE = "Jul 17, 2019";
    public static String VERSION = "4.0";
}
