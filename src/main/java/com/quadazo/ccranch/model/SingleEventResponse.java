package com.quadazo.ccranch.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * Reply carrying one event under "event", such as the event details or the updated event after a
 * reservation, cancellation or claim. Despite its name, events holds a single Event, which is null
 * when the key is missing.
 */
public class SingleEventResponse implements Serializable {

    /**
     * Renaming this field leaves parsing unchanged, since SerializedName fixes the key.
     */
    @SerializedName("event")
    public Event events;
}
