package com.quadazo.ccranch.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Reservation timetable of a place for one date, from
 * GET places/{place_id}/reservations/{date}/timetable.
 */
public class ReservationModel implements Serializable {

    @SerializedName("date")
    public String date;
    /**
     * The initializer covers only a missing key; an explicit JSON null replaces the list with
     * null, which getTimeSlots repairs on its first read.
     */
    @SerializedName("time_slots")
    public ArrayList<TimeSlot> timeSlots = new ArrayList<>();

    public String getDate() {
        return date;
    }

    /**
     * An explicit JSON null reads as an empty list.
     */
    public ArrayList<TimeSlot> getTimeSlots() {
        if (timeSlots == null) {
            timeSlots = new ArrayList<>();
        }
        return timeSlots;
    }
}
