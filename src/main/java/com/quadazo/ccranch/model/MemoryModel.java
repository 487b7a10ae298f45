package com.quadazo.ccranch.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Reply of the memories endpoints: the list under "memories", empty if the key is missing.
 */
public class MemoryModel implements Serializable {

    /**
     * Unlike NearByPlaces, no getter guards against null, so an explicit JSON null reaches callers
     * as null.
     */
    @SerializedName("memories")
    public ArrayList<Memory> memories = new ArrayList<>();

    public ArrayList<Memory> getMemories() {
        return memories;
    }
}
