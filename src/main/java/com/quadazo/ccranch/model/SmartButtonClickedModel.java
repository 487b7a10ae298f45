package com.quadazo.ccranch.model;

import java.io.Serializable;

/**
 * The id and title of the place-listing smart button that was tapped, defaulting to 0 and "".
 */
public class SmartButtonClickedModel implements Serializable {
    /**
     * Without SerializedName, JSON keys would have to match these field names.
     */
    public int smartButtonId = 0;
    public String smartButtonName = "";
}
