/*
 * Reply whose "success" is an int rather than a boolean and whose "data" array fills a list of
 * OEvent, empty by default.
 */
package com.quadazo.ccranch.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class EventResponse implements Serializable {
    @SerializedName("message")
    public String message = "";
    @SerializedName("success")
    public int isSuccess = 0;
    @SerializedName("data")
    public List<OEvent> events = new ArrayList<>();

}
