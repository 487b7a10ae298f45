/*
 * A Gson model of a user shown as a recommender, with profile fields, follower counts and follow
 * state. playerId is a String here, while OUser stores the same key as an Integer, so code that
 * compares the two needs a conversion. The Boolean fields stay null when their keys are absent.
 */
package com.quadazo.ccranch.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class Recommender implements Serializable {

    @SerializedName("id")
    public Integer id;
    @SerializedName("first_name")
    public String firstName;
    @SerializedName("last_name")
    public String lastName;
    @SerializedName("phone")
    public String phone;
    @SerializedName("email")
    public String email;
    @SerializedName("user_type")
    public String userType;
    @SerializedName("followers")
    public Integer followers;
    @SerializedName("is_active")
    public Boolean isActive;
    @SerializedName("is_searchable")
    public Boolean isSearchable;
    @SerializedName("is_followed")
    public Boolean isFollowed;
    @SerializedName("created_at")
    public String createdAt;
    @SerializedName("updated_at")
    public String updatedAt;
    @SerializedName("picture")
    public String picture;
    @SerializedName("player_id")
    public String playerId;

}
