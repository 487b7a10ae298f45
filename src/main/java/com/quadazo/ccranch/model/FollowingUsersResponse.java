/*
 * Reply holding a message, a boolean success and a "users" array of FollowingUser; missing keys
 * keep the empty or false defaults set here.
 */
package com.quadazo.ccranch.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;

public class FollowingUsersResponse implements Serializable {
    @SerializedName("message")
    public String message = "";
    @SerializedName("success")
    public boolean isSuccess = false;
    @SerializedName("users")
    public ArrayList<FollowingUser> users = new ArrayList<>();

}
