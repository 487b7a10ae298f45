package com.quadazo.ccranch.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * A bookable service offered by a place (OPA.services): name, duration in minutes and price in
 * cents.
 */
public class PAService implements Serializable {

    /**
     * Text, not a number, so ids are compared as strings.
     */
    @SerializedName("id")
    public String id;
    @SerializedName("name")
    public String name;
    /**
     * Price in cents, as text; a JSON number is read into the string too.
     */
    @SerializedName("amount")
    public String amount;
    /**
     * Length in minutes; 0 when the key is missing.
     */
    @SerializedName("duration")
    public int duration;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    /**
     * For example, "2500" is 25.00.
     */
    public String getAmount() {
        return amount;
    }

    /**
     * For example, 90 is an hour and a half.
     */
    public int getDuration() {
        return duration;
    }
}
