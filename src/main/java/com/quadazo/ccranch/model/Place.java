/*
 * A Gson model of a place with location, schedule strings, resources and relationship data. Unlike
 * OPA it is not Serializable and has no schedule helpers, so it cannot be passed in places that
 * require Serializable. updatedAt is private with no accessor here, so only Gson writes it.
 */
package com.quadazo.ccranch.model;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class Place {
    @SerializedName("id")
    public Integer id;
    @SerializedName("name")
    public String name;
    @SerializedName("sub_text")
    public String subText;
    @SerializedName("latitude")
    public Double latitude;
    @SerializedName("longitude")
    public Double longitude;
    @SerializedName("updated_at")
    private String updatedAt;
    @SerializedName("open_time")
    public String openTime;
    @SerializedName("weekdays")
    public String weekdays;
    @SerializedName("email")
    public String email;
    @SerializedName("close_time")
    public String closeTime;
    @SerializedName("address")
    public String address;
    /**
     * Starts empty, so a response without resources gives an empty list instead of null.
     */
    @SerializedName("resources")
    public ArrayList<Resource> resources = new ArrayList<>();

    @SerializedName("relationship")
    public Relationship relationship;
    @SerializedName("created_at")
    public String createdAt;

}
