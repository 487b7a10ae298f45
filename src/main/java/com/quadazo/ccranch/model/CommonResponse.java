/*
 * Generic API reply mapping "message" and "success", which default to an empty string and false.
 */
package com.quadazo.ccranch.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class CommonResponse implements Serializable {

    @SerializedName("message")
    public String message = "";
    @SerializedName("success")
    public boolean isSuccess = false;

}
