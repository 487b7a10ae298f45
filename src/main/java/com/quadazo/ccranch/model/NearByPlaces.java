package com.quadazo.ccranch.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Places near a location, as returned by GET places with lat, lng, distance and accuracy.
 */
public class NearByPlaces implements Serializable {

    /**
     * The initializer covers a missing key, and the getter covers an explicit JSON null.
     */
    @SerializedName("places")
    public ArrayList<OPA> list = new ArrayList<>();

    /**
     * An explicit JSON null reads as an empty list.
     */
    public ArrayList<OPA> getList() {
        if (list == null) {
            list = new ArrayList<>();
        }
        return list;
    }
}
