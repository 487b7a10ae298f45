/*
 * Response envelope for a list of places under the places key; the list starts empty, so an
 * omitted key leaves no null.
 */
package com.quadazo.ccranch.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;

public class PAResponse implements Serializable {
    @SerializedName("success")
    public boolean isSuccess;
    @SerializedName("places")
    public ArrayList<OPA> opaList;
    @SerializedName("message")
    public String message = "";
    public PAResponse() {
        opaList = new ArrayList<>();
    }
}
