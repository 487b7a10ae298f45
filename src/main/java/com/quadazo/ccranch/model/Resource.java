package com.quadazo.ccranch.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * A media file attached to an event or place. The category is e.g. "icon", "video" or an image;
 * the field keeps the misspelled name cateogry that the callers use, but maps "category".
 */
public class Resource implements Serializable {

    /**
     * Renaming this field leaves parsing unchanged, since SerializedName fixes the JSON key.
     */
    @SerializedName("category")
    public String cateogry;
    @SerializedName("file")
    public String file;
}
