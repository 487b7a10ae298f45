/*
 * Gson-mapped event record holding scheduling, pricing, reservation and relationship data, mostly
 * in public fields, plus a nested Occurrence type for single dated instances with their own spot
 * counts and extra flags. The getters and setters only pass values through, except
 * getReservationsLeft, which turns null into zero. special builds a short display text from the
 * recommender and the remaining reservation count. Only a few fields carry @Expose, so a Gson
 * instance set to exclude unannotated fields would fill just those.
 */
package com.quadazo.ccranch.model;

import android.text.TextUtils;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class Event implements Serializable {

    @SerializedName("id")
    public Integer id;
    @SerializedName("name")
    public String name;
    @SerializedName("date")
    public String date;
    @SerializedName("type")
    public String type;
    @SerializedName("sub_text_html")
    public String subText = "";
    @SerializedName("category")
    public String category = "";

    @SerializedName("btn_text")
    public String btnText;
    @SerializedName("created_at")
    public String createdAt;
    @SerializedName("close_time_local")
    public String closeTimeLocal;
    @SerializedName("updated_at")
    public String updatedAt;
    @SerializedName("note")
    public String note;
    @SerializedName("is_payment")
    public Boolean isPayment;
    /**
     * amount and fran_amount default to 0, but an explicit JSON null sets them to null.
     */
    @SerializedName("amount")
    public Integer amount = 0;
    @SerializedName("fran_amount")
    public Integer fran_amount = 0;
    @SerializedName("ticket_settings")
    public List<TicketSetting> ticket_settings = new ArrayList<>();
    @SerializedName("sub_title")
    public String subTitle;
    @SerializedName("open_time_local")
    public String openTimeLocal;

    @SerializedName("resources")
    public ArrayList<Resource> resources = new ArrayList<>();

    /**
     * Boxed Booleans such as this one stay null when the key is absent, so they must be checked
     * before unboxing.
     */
    @SerializedName("is_reservation")
    public Boolean isReservation;

    @SerializedName("is_subscription")
    public Boolean isSubscription;

    @SerializedName("place")
    public OPA places;

    @SerializedName("is_enrollment_required")
    public Boolean is_enrollment_required;

    @SerializedName("reservation")
    public Reservation reservation;

    /**
     * Maps "reservation_count"; the differently spelled "reservations_count" goes to
     * currentReservation.
     */
    @SerializedName("reservation_count")
    public Integer reservations_count;
    @SerializedName("browser_url")
    public String browserUrl;
    @SerializedName("view_count")
    public String view_count;
    @SerializedName("like_count")
    public String like_count;
    @SerializedName("max_spots")
    public Integer max_spots;
    /**
     * These three are primitive booleans, so an absent key reads as false rather than null.
     */
    @SerializedName("is_limited")
    public boolean is_limited;
    @SerializedName("no_availability")
    public boolean no_availability;
    @SerializedName("is_reservable")
    public boolean is_reservable;
    @SerializedName("is_recurring")
    public Boolean is_recurring;
    @SerializedName("recommender")
    public Recommender recommender;
    @SerializedName("max_reservation")
    public Integer maxReservation = 0;
    /**
     * special subtracts this from maxReservation, counting a null as 0.
     */
    @SerializedName("reservations_count")
    public Integer currentReservation = 0;
    @SerializedName("reservations_left")
    public Integer reservationsLeft = 0;
    @SerializedName("relationship")
    public Relationship relationship;
    @SerializedName("show_dates")
    private boolean ShowDates;
    /**
     * end_date and occurrences are private and are reached only through their getters and setters,
     * unlike the public fields above.
     */
    @Expose
    @SerializedName("end_date")
    private String end_date;

    @Expose
    @SerializedName("occurrences")
    private List<Occurrence> occurrences = null;

    /**
     * Has no JSON annotation; the constructor resets it to an empty string.
     */
    public String iconPath = "";

    public Integer getFran_amount() {
        return fran_amount;
    }

    public void setFran_amount(Integer fran_amount) {
        this.fran_amount = fran_amount;
    }

    public Boolean getIs_recurring() {
        return is_recurring;
    }

    public void setIs_recurring(Boolean is_recurring) {
        this.is_recurring = is_recurring;
    }

    public boolean isShowDates() {
        return ShowDates;
    }

    public void setShowDates(boolean showDates) {
        ShowDates = showDates;
    }

    public String getEnd_date() {
        return end_date;
    }

    public void setEnd_date(String end_date) {
        this.end_date = end_date;
    }

    public boolean isIs_limited() {
        return is_limited;
    }

    public void setIs_limited(boolean is_limited) {
        this.is_limited = is_limited;
    }

    public boolean isNo_availability() {
        return no_availability;
    }

    public void setNo_availability(boolean no_availability) {
        this.no_availability = no_availability;
    }

    public Integer getReservations_count() {
        return reservations_count;
    }

    public void setReservations_count(Integer reservations_count) {
        this.reservations_count = reservations_count;
    }

    public List<TicketSetting> getTicket_settings() {
        return ticket_settings;
    }

    public void setTicket_settings(List<TicketSetting> ticket_settings) {
        this.ticket_settings = ticket_settings;
    }

    public Integer getMax_spots() {
        return max_spots;
    }

    public void setMax_spots(Integer max_spots) {
        this.max_spots = max_spots;
    }


    public Integer getMaxReservation() {
        return maxReservation;
    }

    public void setMaxReservation(Integer maxReservation) {
        this.maxReservation = maxReservation;
    }


    public boolean isIs_reservable() {
        return is_reservable;
    }


    public String getView_count() {
        return view_count;
    }

    public void setView_count(String view_count) {
        this.view_count = view_count;
    }

    /**
     * Returns 0 for a null from JSON so callers can compare without an unboxing error.
     */
    public Integer getReservationsLeft() {
        return reservationsLeft == null ? 0 : reservationsLeft;
    }

    public void setReservationsLeft(Integer reservationsLeft) {
        this.reservationsLeft = reservationsLeft;
    }

    /**
     * Gson can use this no-arg constructor, which leaves occurrences null until an "occurrences"
     * key fills it.
     */
    public Event() {
        occurrences = null;
        iconPath = "";
    }



    public String getLike_count() {
        return like_count;
    }

    public void setLike_count(String like_count) {
        this.like_count = like_count;
    }

    /**
     * Builds up to two lines. The first is "Recommened By:" with the recommender's first and last
     * names, shown blank when empty. The second is "Max Reservation:" with maxReservation minus
     * currentReservation. Example: first name A, no last name, max 10 and current 3 give
     * "Recommened By: A " and "Max Reservation: 7" joined by a newline. With no recommender and a
     * null maxReservation the result is an empty string.
     */
    public static String special(Event event) {
        String output = "";
        if (event.recommender != null) {
            output = String.format(Locale.getDefault(), "Recommened By: %s %s",
                    TextUtils.isEmpty(event.recommender.firstName) ? "" : event.recommender.firstName,
                    TextUtils.isEmpty(event.recommender.lastName) ? "" : event.recommender.lastName);
        }
        if (event.maxReservation != null) {
            // The newline is added only after a recommender line, so the text never begins with a
            // blank line.
            if (!output.isEmpty()) {
                output += "\n";
            }
            // Formats with the device's default locale; the number is negative if
            // currentReservation is larger than maxReservation.
            output += String.format(Locale.getDefault(), "Max Reservation: %d",
                    event.maxReservation - (event.currentReservation == null ? 0 : event.currentReservation));

        }
        return output;
    }

    public List<Occurrence> getOccurrences() {
        return occurrences;
    }

    public void setOccurrences(List<Occurrence> occurrences) {
        this.occurrences = occurrences;
    }

    public Reservation getReservation() {
        return reservation;
    }

    public void setReservation(Reservation reservation) {
        this.reservation = reservation;
    }

    /**
     * Inner class for one dated instance filled from the "occurrences" array. isInterested,
     * isEnrollment and isReserved carry no annotations, so Gson can match them only by field name.
     */
    public class Occurrence implements Serializable {

        @Expose
        @SerializedName("id")
        private String id;
        @Expose
        @SerializedName("date")
        private String date;
        @Expose
        @SerializedName("time")
        private String time;
        @Expose
        @SerializedName("close_time")
        private String closeTime;
        /**
         * Typed Object, so Gson keeps whatever JSON shape arrives there, such as a string, number,
         * map or list.
         */
        @Expose
        @SerializedName("note")
        private Object note;
        @Expose
        @SerializedName("reservations_count")
        private Integer reservationsCount;
        @Expose
        @SerializedName("max_spots")
        private Integer maxSpots;
        /**
         * Public unlike the fields around it; getReservationsLeft still turns a null into 0.
         */
        @Expose
        @SerializedName("reservations_left")
        public Integer reservationsLeft;
        @Expose
        @SerializedName("relationship")
        private Relationship relationship;

        @Expose
        @SerializedName("is_reservation")
        private Boolean isReservation;
        private boolean isInterested;
        private boolean isEnrollment;

        public boolean isInterested() {
            return isInterested;
        }

        public void setInterested(boolean interested) {
            isInterested = interested;
        }

        public boolean isEnrollment() {
            return isEnrollment;
        }

        public void setEnrollment(boolean enrollment) {
            isEnrollment = enrollment;
        }

        public String getId() {
            return id;
        }

        public void setId(String id) {
            this.id = id;
        }

        public String getDate() {
            return date;
        }

        public void setDate(String date) {
            this.date = date;
        }

        public String getTime() {
            return time;
        }

        public void setTime(String time) {
            this.time = time;
        }

        public String getCloseTime() {
            return closeTime;
        }

        public void setCloseTime(String closeTime) {
            this.closeTime = closeTime;
        }

        public Object getNote() {
            return note;
        }

        public void setNote(Object note) {
            this.note = note;
        }


        public Integer getReservationsCount() {
            return reservationsCount;
        }

        public void setReservationsCount(Integer reservationsCount) {
            this.reservationsCount = reservationsCount;
        }

        public Integer getMaxSpots() {
            return maxSpots;
        }

        public void setMaxSpots(Integer maxSpots) {
            this.maxSpots = maxSpots;
        }

        public Integer getReservationsLeft() {
            return reservationsLeft == null ? 0 : reservationsLeft;
        }

        public void setReservationsLeft(Integer reservationsLeft) {
            this.reservationsLeft = reservationsLeft;
        }

        public Relationship getRelationship() {
            return relationship;
        }

        public void setRelationship(Relationship relationship) {
            this.relationship = relationship;
        }

        public boolean isReserved() {
            return isReserved;
        }

        public void setReserved(boolean reserved) {
            isReserved = reserved;
        }

        /**
         * Defaults to false and is separate from the "is_reservation" key, which fills
         * isReservation.
         */
        private boolean isReserved = false;

        /**
         * Returns the boxed value, which is null when the key was absent, so check it before
         * unboxing.
         */
        public Boolean isReservation() {
            return isReservation;
        }

        public void setReservation(Boolean reservation) {
            isReservation = reservation;
        }
    }

}
