/*
 * Payment outcome callback taking a Boolean, where each call site picks the return type T.
 */
package com.quadazo.ccranch.interfaces;

public interface PaymentSuccessListener {
    <T>T responseHandle(Boolean isSuccess);
}
