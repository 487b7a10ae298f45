package com.quadazo.ccranch.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * A reservation of a place or event: its state ("pending", "approved", ...) and the reserved
 * service, if any.
 */
public class Reservation implements Serializable {

    /**
     * Stays null when the reply has no "service" key, so check it before use.
     */
    @SerializedName("state")
    public String state;
    @SerializedName("service")
    public PAService service;

    public String getState() {
        return state;
    }

    public PAService getService() {
        return service;
    }
}
