package com.quadazo.ccranch.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Reply of menus/{id} read as an event menu: the menu under "menu", whose "items" are events
 * (the same endpoint is read as places in GoogleMapFragment).
 */
public class MenuEventsResponse implements Serializable {

    /**
     * Null when the key is missing.
     */
    @SerializedName("menu")
    public Menu menu;

    public Menu getMenu() {
        return menu;
    }

    /**
     * One custom menu; its items are the events shown for it.
     */
    public static class Menu implements Serializable {

        /**
         * The JSON key is "items", even though the field is named events.
         */
        @SerializedName("items")
        public ArrayList<Event> events = new ArrayList<>();

        public ArrayList<Event> getEvents() {
            return events;
        }
    }
}
