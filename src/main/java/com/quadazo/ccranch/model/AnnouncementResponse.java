package com.quadazo.ccranch.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Reply of GET announcements; the list is empty if "announcements" is missing.
 */
public class AnnouncementResponse implements Serializable {

    /**
     * The initializer runs because the class has a no-argument constructor, so a reply without
     * "success" reads as failed.
     */
    @SerializedName("success")
    public boolean isSuccess = false;
    @SerializedName("announcements")
    public ArrayList<AnnouncementModel> announcements = new ArrayList<>();

    public boolean getSuccess() {
        return isSuccess;
    }

    public ArrayList<AnnouncementModel> getAnnouncements() {
        return announcements;
    }
}
