package com.quadazo.ccranch.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * A memory left by a user at a map position: its title, review status (e.g. "approved") and the
 * uploaded file. Serializable because the list is passed to the AR screen as an Intent extra.
 */
public class Memory implements Serializable {

    @SerializedName("title")
    public String title;
    /**
     * Compared as text, for example against "approved".
     */
    @SerializedName("status")
    public String status;
    /**
     * Nullable Doubles that stay null when the position is missing, so check them before placing
     * the memory.
     */
    @SerializedName("lat")
    public Double lat;
    @SerializedName("lng")
    public Double lng;
    /**
     * Null when the memory has no file.
     */
    @SerializedName("upload")
    public Upload upload;

    public String getTitle() {
        return title;
    }

    public String getStatus() {
        return status;
    }

    public Double getLat() {
        return lat;
    }

    public Double getLng() {
        return lng;
    }

    public Upload getUpload() {
        return upload;
    }

    /**
     * The file uploaded for a memory.
     */
    public static class Upload implements Serializable {

        @SerializedName("url")
        public String url;

        public String getUrl() {
            return url;
        }
    }
}
