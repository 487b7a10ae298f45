package com.quadazo.ccranch.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * Reply carrying one user account (login, sign-up, profile update, user details). users stays
 * null when "user" is missing.
 */
public class UserResponse implements Serializable {
    /**
     * Stays false when "success" is missing or is a JSON null.
     */
    @SerializedName("success")
    public boolean isSuccess = false;
    @SerializedName("user")
    public OUser users;

}
