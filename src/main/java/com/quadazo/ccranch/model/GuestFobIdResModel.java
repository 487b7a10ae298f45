/*
 * Reply holding a "fob_ids" list of strings plus message and success; only message and success
 * carry @Expose, which matters if Gson excludes unannotated fields.
 */
package com.quadazo.ccranch.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;

public class GuestFobIdResModel implements Serializable {
    @SerializedName("fob_ids")
    public ArrayList<String> fobIds = new ArrayList<>();


    @Expose
    @SerializedName("message")
    public String message;
    @Expose
    @SerializedName("success")
    public boolean success;

}
