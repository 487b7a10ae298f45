package com.quadazo.ccranch.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * One slot of a place's reservation timetable for a day. state is "available" or "booked"; a
 * booked slot carries the user's own reservation, or null when someone else holds it.
 */
public class TimeSlot implements Serializable {

    @SerializedName("time")
    public String time;
    @SerializedName("desc")
    public String desc;
    @SerializedName("state")
    public String state;
    /**
     * Null in a parsed slot without the key; getReservation passes that null on.
     */
    @SerializedName("reservation")
    public SlotReservation reservation;

    public String getTime() {
        return time;
    }

    public String getDesc() {
        return desc;
    }

    public String getState() {
        return state;
    }

    public SlotReservation getReservation() {
        return reservation;
    }

    /**
     * The user's reservation of a slot: state is "pending" or "approved", and an approved one can
     * be cancelled only when cancelable is true.
     */
    public static class SlotReservation implements Serializable {

        /**
         * This class is static, so Gson builds it with its no-argument constructor, unlike the
         * inner classes of SmartButtonModel.
         */
        @SerializedName("state")
        public String state;
        /**
         * false when the key is missing.
         */
        @SerializedName("cancelable")
        public boolean cancelable;

        public String getState() {
            return state;
        }

        public boolean isCancelable() {
            return cancelable;
        }
    }
}
