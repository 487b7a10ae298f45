/*
 * Lists the two kinds of user the app distinguishes: normal and guest.
 */
package com.quadazo.ccranch.utils;

public enum User {
    NORMAL,
    GUEST
}
