/*
 * Response envelope for a list of push events under data, with a message and an integer success
 * flag that starts at 0.
 */
package com.quadazo.ccranch.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class PushEventResponse implements Serializable {

    @SerializedName("data")
    public List<PushEvent> events;
    @SerializedName("message")
    public String message = "";
    @SerializedName("success")
    public int isSuccess;

    public PushEventResponse() {
        events = new ArrayList<>();
        isSuccess = 0;
    }

}
