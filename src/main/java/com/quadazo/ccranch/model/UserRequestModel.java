package com.quadazo.ccranch.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Reply of GET user_requests: the user's open requests.
 */
public class UserRequestModel implements Serializable {

    @SerializedName("user_requests")
    public ArrayList<UserRequest> userRequests = new ArrayList<>();

    public ArrayList<UserRequest> getUserRequest() {
        return userRequests;
    }

    /**
     * One open request, shown as the button that started it.
     */
    public static class UserRequest implements Serializable {

        /**
         * An inner-class SmartButton: Gson builds it without a constructor, so its list fields may
         * be null.
         */
        @SerializedName("user_button")
        public SmartButtonModel.SmartButton userButton;
        /**
         * UserRequest is static, so this initializer runs: a missing key keeps an empty list, but
         * an explicit null leaves null.
         */
        @SerializedName("messages")
        public ArrayList<Message> messages = new ArrayList<>();

        public SmartButtonModel.SmartButton getUserButton() {
            return userButton;
        }
    }

    /**
     * A message of a request; only its shared location is read.
     */
    public static class Message implements Serializable {

        @SerializedName("coords")
        public ChatModel.Coords coords;

        public ChatModel.Coords getCoords() {
            return coords;
        }
    }
}
