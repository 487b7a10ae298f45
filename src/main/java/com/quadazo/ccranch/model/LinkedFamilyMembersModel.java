package com.quadazo.ccranch.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Linked family members of the signed-in user, offered at check-in. The same endpoint is also read
 * as FollowingUsersResponse, so the list key is "users" there too.
 */
public class LinkedFamilyMembersModel implements Serializable {
    /**
     * False when the key is missing.
     */
    @SerializedName("success")
    public boolean isSuccess = false;
    /**
     * The key must stay "users", which FollowingUsersResponse reads from the same reply.
     */
    @SerializedName("users")
    public ArrayList<UsersList> usersList = new ArrayList<>();

    public boolean getSuccess() {
        return isSuccess;
    }

    public ArrayList<UsersList> getUsersList() {
        return usersList;
    }

    /**
     * One linked family member. An inner class, which Gson builds without an outer instance.
     */
    public class UsersList implements Serializable {
        /**
         * Null when the key is missing.
         */
        @SerializedName("id")
        public Integer id;
        @SerializedName("name")
        public String name;
        /**
         * The JSON key is "picture". The field name can change freely, but the key cannot.
         */
        @SerializedName("picture")
        public String pic;

        public Integer getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        public String getPic() {
            return pic;
        }
    }
}
