package com.quadazo.ccranch.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * A guest on a reservation (see Relationship.guests); guests are users, sent as "guest_ids".
 */
public class Guest implements Serializable {
    /**
     * An Integer, so a missing id stays null rather than 0.
     */
    @SerializedName("id")
    public Integer id;
    @SerializedName("first_name")
    public String firstName;
    @SerializedName("last_name")
    public String lastName;

}
