package com.quadazo.ccranch.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Beacon list reply; the list is empty if "beacons" is missing.
 */
public class BeaconsModel implements Serializable {
    /**
     * An explicit JSON null still replaces this empty list with null.
     */
    @SerializedName("beacons")
    public ArrayList<Beacon> beacons = new ArrayList<>();

}
