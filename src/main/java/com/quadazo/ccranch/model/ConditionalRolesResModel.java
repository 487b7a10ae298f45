package com.quadazo.ccranch.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Conditional user roles (community passes) of the user, with their check-in and access-control
 * usage.
 */
public class ConditionalRolesResModel implements Serializable {
    /**
     * False when the key is missing.
     */
    @SerializedName("success")
    public boolean isSuccess = false;
    /**
     * Empty when the key is missing; an explicit JSON null leaves it null.
     */
    @SerializedName("conditional_user_roles")
    public ArrayList<ConditionalRolesData> rolesList = new ArrayList<>();

    public boolean getSuccess() {
        return isSuccess;
    }

    public ArrayList<ConditionalRolesData> getRolesList() {
        return rolesList;
    }

    /**
     * One pass. The counts are primitives, so a missing count reads 0 (no uses remaining).
     */
    public class ConditionalRolesData implements Serializable {
        @SerializedName("id")
        public int id;
        @SerializedName("name")
        public String name;
        @SerializedName("used_checkins")
        public int used_checkins;
        @SerializedName("remaining_checkins")
        public int remaining_checkins;
        @SerializedName("used_access_control")
        public int used_access_control;
        @SerializedName("remaining_access_control")
        public int remaining_access_control;
        /**
         * Text, and null when the pass has no fob.
         */
        @SerializedName("fob_id")
        public String fob_id;

        public int getId() {
            return id;
        }

        public String getName() {
            return name;
        }
    }
}
