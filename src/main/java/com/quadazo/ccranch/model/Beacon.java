package com.quadazo.ccranch.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * A beacon and the place it belongs to, as in the "beacon" object of beacons/{id}.
 */
public class Beacon implements Serializable {
    @SerializedName("id")
    public Integer id;
    /**
     * Null when the key is missing or null.
     */
    @SerializedName("place")
    public OPA place;

}
