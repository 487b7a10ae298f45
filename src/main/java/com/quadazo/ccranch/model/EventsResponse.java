/*
 * Reply holding a message, a boolean success and an "events" array of Event, which default to
 * empty, false and an empty list.
 */
package com.quadazo.ccranch.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;

public class EventsResponse implements Serializable {
    @SerializedName("message")
    public String message = "";
    @SerializedName("success")
    public boolean isSuccess = false;
    @SerializedName("events")
    public ArrayList<Event> events = new ArrayList<>();

}
