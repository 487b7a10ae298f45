/*
 * A push notification's event payload plus the email and names of the user it concerns; the
 * constructor sets a blank OEvent and empty strings as defaults.
 */
package com.quadazo.ccranch.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class PushEvent implements Serializable {


    @SerializedName("eventinfo")
    public OEvent eventInfo;
    @SerializedName("email")
    public String email;
    public String firstname;
    public String lastname;

    public PushEvent() {
        eventInfo = new OEvent();
        email = "";
        firstname = "";
        lastname = "";
    }

}
