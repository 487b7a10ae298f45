/*
 * Describes how the current user relates to an item: public, reserved, waitlisted, paid, saved or
 * claimed flags, a spot count, guests, the recommender and the subscription status. All the flags
 * are Boolean wrappers, so each can be null when the response omits it. getIsReserved turns that
 * null into false, while getIsReserved2 returns the raw value.
 */
package com.quadazo.ccranch.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

public class Relationship implements Serializable {

    @SerializedName("is_public")
    public Boolean isPublic;
    @SerializedName("is_reserved")
    public Boolean isReserved;
    @SerializedName("is_waitlisted")
    public Boolean isWaitListed;
    @SerializedName("can_be_cancelled")
    public Boolean canBeCancelled;
    @SerializedName("is_paid")
    public Boolean isPaid;
    @SerializedName("is_saved")
    public Boolean isSaved;
    @SerializedName("spots")
    public Integer spots;
    @SerializedName("is_claimed")
    public Boolean isClaimed;
    /**
     * Starts null, not empty, so callers of getGuests must handle a missing list.
     */
    @Expose
    @SerializedName("guests")
    private List<Guest> guests = null;
    @Expose
    @SerializedName("recommended_by")
    String recommended_by;
    @SerializedName("subscription_status")
    public String subscriptionStatus;

    public Boolean getWaitListed() {
        return isWaitListed;
    }

    public void setWaitListed(Boolean waitListed) {
        isWaitListed = waitListed;
    }


    @SerializedName("followed_participants_string")
    public String userString;

    public List<Guest> getGuests() {
        return guests;
    }

    /**
     * Maps a missing is_reserved to false, so a caller can unbox the result without a null check.
     */
    public Boolean getIsReserved() {
        return isReserved == null ? false : isReserved;
    }

    /**
     * Returns the raw value, including null, for callers that must tell "not sent" apart from
     * false.
     */
    public Boolean getIsReserved2() {
        return isReserved;
    }
    public String getRecommended_by() {return recommended_by; }

    public void setRecommended_by(String recommended_by) {
        this.recommended_by = recommended_by;
    }
    public void setGuests(List<Guest> guests) {
        this.guests = guests;
    }

}
