package com.quadazo.ccranch.rest;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * The server's plain answer: a success flag and a message (also the shape of its error bodies).
 */
public class ResponseModel implements Serializable {

    @SerializedName("success")
    private Boolean success = false;
    @SerializedName("message")
    private String message = "";

    public Boolean getSuccess() {
        // A JSON null or missing success reads as false, so unboxing never throws.
        return success != null && success;
    }

    public String getMessage() {
        return message;
    }
}
