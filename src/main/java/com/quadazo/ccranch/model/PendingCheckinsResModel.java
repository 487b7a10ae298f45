/*
 * Gson model of a pending check-ins response: a success flag, a total count and a list of check-in
 * records. Each record links a user, a place, optional family members and a conditional role, all
 * as id and name pairs. The nested types are inner (non-static) classes, so each instance is tied
 * to an outer response object.
 */
package com.quadazo.ccranch.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;

public class PendingCheckinsResModel implements Serializable {

    @Expose
    @SerializedName("success")
    boolean success;
    @Expose
    @SerializedName("total")
    int total;
    @Expose
    @SerializedName("place_checkins")
    public ArrayList<PendingCheckinsData> place_checkins;


    /**
     * Boxes the primitive success field on read. The setter unboxes its argument, so passing null
     * throws NullPointerException.
     */
    public Boolean getSuccess() {
        return success;
    }

    public void setSuccess(Boolean success) {
        this.success = success;
    }

    public int getTotal() {
        return total;
    }

    public void setTotal(int total) {
        this.total = total;
    }

    /**
     * Returns the list parsed from place_checkins; it is null when that key is absent, since the
     * field has no initial value.
     */
    public ArrayList<PendingCheckinsData> getPendingCheckins() {
        return place_checkins;
    }

    public void setPendingCheckins(ArrayList<PendingCheckinsData> places) {
        this.place_checkins = places;
    }


    /**
     * One pending check-in: its id, the user and place involved, any family members, and the
     * conditional role.
     */
    public class PendingCheckinsData implements Serializable {
        @Expose
        @SerializedName("id")
        public int id;

        @Expose
        @SerializedName("user")
        public IDNameModel user;

        @Expose
        @SerializedName("place")
        public IDNameModel place;

        @Expose
        @SerializedName("family_members")
        public ArrayList<IDNameModel> family_members;

        @Expose
        @SerializedName("conditional_user_role")
        public IDNameModel conditional_user_role;

    }

    /**
     * A generic id and name pair that the check-in record reuses for user, place, family members
     * and role.
     */
    public class IDNameModel implements Serializable {
        @Expose
        @SerializedName("id")
        public int id;

        @Expose
        @SerializedName("name")
        public String name;

    }
}
