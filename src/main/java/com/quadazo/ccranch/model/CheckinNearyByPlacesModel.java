package com.quadazo.ccranch.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Places nearest to the user that can be checked in to, from GET smart_buttons/nearest_places.
 */
public class CheckinNearyByPlacesModel implements Serializable {

    /**
     * A primitive with no initializer, so it is false when the key is missing.
     */
    @SerializedName("success")
    public boolean success;
    /**
     * The initializer covers a missing key. The getter covers an explicit JSON null, which Gson
     * writes over this list.
     */
    @SerializedName("places")
    public ArrayList<placesList> places = new ArrayList<>();

    public boolean getSuccess() {
        return success;
    }

    /**
     * An explicit JSON null reads as an empty list.
     */
    public ArrayList<placesList> getPlaces() {
        if (places == null) {
            places = new ArrayList<>();
        }
        return places;
    }

    /**
     * One nearby place; the lower-case class name is the one the callers use. id is 0 when missing.
     */
    public static class placesList implements Serializable {

        @SerializedName("id")
        public int id;
        @SerializedName("name")
        public String name;

        public int getId() {
            return id;
        }

        public String getName() {
            return name;
        }
    }
}
