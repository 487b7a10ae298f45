/*
 * Gson-mapped check-in reply holding a title from "ui_title" and HTML content from "html_content".
 */
package com.quadazo.ccranch.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class CheckinResModel implements Serializable {


    @Expose
    @SerializedName("ui_title")
    String title;

    /**
     * Returns the HTML content; there is no separate message field.
     */
    public String getMessage() {
        return html_content;
    }

    public String getTitle() {
        return title;
    }

    @Expose
    @SerializedName("html_content")
    String html_content;


}
