package com.quadazo.ccranch.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Dates of one month on which a place (or one of its services) is fully reserved, from
 * GET places/{place_id}/reservations/{month}/reserved_dates. Dates are "yyyy-MM-dd" strings, like
 * OPA.fully_reserved_dates.
 */
public class ReservedDateModel implements Serializable {

    @SerializedName("reserved_out_dates")
    public ArrayList<String> reservedOutDates = new ArrayList<>();

    /**
     * May return null after an explicit JSON null; getReservedOutDatesString never does.
     */
    public ArrayList<String> getReservedOutDates() {
        return reservedOutDates;
    }

    /**
     * The same dates as a fresh list of non-null strings, for exact matching with contains; empty
     * when the list is null.
     */
    public ArrayList<String> getReservedOutDatesString() {
        // A new list on each call, so changes to it never reach the model.
        ArrayList<String> dates = new ArrayList<>();
        if (reservedOutDates != null) {
            for (String date : reservedOutDates) {
                if (date != null) {
                    dates.add(date);
                }
            }
        }
        return dates;
    }
}
