package com.quadazo.ccranch.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * Reply to toggling a place reservation: the updated place under "place", as in the single-place
 * details response.
 */
public class SinglePAResponse implements Serializable {

    /**
     * Null when the reply has no "place" key.
     */
    @SerializedName("place")
    public OPA opa;
}
