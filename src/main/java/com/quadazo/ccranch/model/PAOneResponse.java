/*
 * Response envelope for one place, with an integer success flag; the constructor pre-fills a blank
 * OPA and 0 before parsing.
 */
package com.quadazo.ccranch.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class PAOneResponse implements Serializable {
    @SerializedName("data")
    public OPA oPA;
    @SerializedName("message")
    public String message = "";
    @SerializedName("success")
    public int isSuccess;

    public PAOneResponse() {
        oPA = new OPA();
        isSuccess = 0;
    }

}
