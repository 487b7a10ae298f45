package com.quadazo.ccranch.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * An announcement; target_arn is "type:id" (type "place", "event" or "club") and target_name
 * labels the button that opens it.
 */
public class AnnouncementModel implements Serializable {

    @SerializedName("title")
    public String title;
    @SerializedName("text")
    public String text;
    /**
     * For example, "event:42" points at the event with id 42.
     */
    @SerializedName("target_arn")
    public String targetArn;
    @SerializedName("target_name")
    public String targetName;

    public String getTitle() {
        return title;
    }

    public String getText() {
        return text;
    }

    public String getTargetArn() {
        return targetArn;
    }

    public String getTargetName() {
        return targetName;
    }
}
