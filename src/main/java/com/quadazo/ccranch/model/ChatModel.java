package com.quadazo.ccranch.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Reply of the user_requests/{id} calls: one user request (a chat) with its messages.
 */
public class ChatModel implements Serializable {

    /**
     * False when the key is missing.
     */
    @SerializedName("success")
    public boolean isSuccess = false;
    /**
     * False when the key is missing.
     */
    @SerializedName("must_reload")
    public boolean mustReload = false;
    /**
     * Null when the reply has no request, so check it before reading the messages.
     */
    @SerializedName("user_request")
    public UserRequest userRequest;

    /**
     * Set by the chat screen before the model is handed to the adapter; transient, so not part of
     * the JSON.
     */
    public transient boolean showProgress = false;

    public boolean getSuccess() {
        return isSuccess;
    }

    public boolean getMust_reload() {
        return mustReload;
    }

    public UserRequest getUserRequest() {
        return userRequest;
    }

    public void setShowProgress(boolean showProgress) {
        this.showProgress = showProgress;
    }

    /**
     * A user request: the button that started it and the chat messages exchanged so far.
     */
    public static class UserRequest implements Serializable {

        @SerializedName("id")
        public Integer id;
        @SerializedName("is_workflow")
        public boolean is_workflow = false;
        @SerializedName("user_button")
        public SmartButtonModel.SmartButton userButton;
        /**
         * Empty when the key is missing. An explicit JSON null leaves it null.
         */
        @SerializedName("messages")
        public List<Message> messages = new ArrayList<>();

        public Integer getId() {
            return id;
        }

        public void setId(Integer id) {
            this.id = id;
        }

        public boolean isIs_workflow() {
            return is_workflow;
        }

        public void setIs_workflow(boolean is_workflow) {
            this.is_workflow = is_workflow;
        }

        public SmartButtonModel.SmartButton getUserButton() {
            return userButton;
        }

        public List<Message> getMessages() {
            return messages;
        }
    }

    /**
     * One chat message. It carries text, a shared location, an uploaded image, a smart button or
     * a payment request; sender is "user" or "admin".
     */
    public static class Message implements Serializable {

        @SerializedName("id")
        public Integer id;
        @SerializedName("sender")
        public String sender;
        @SerializedName("text")
        public String text;
        /**
         * False when the key is missing.
         */
        @SerializedName("processing")
        public boolean processing = false;
        /**
         * Each of these kinds is null when the message does not carry it, so null checks tell
         * which kind a message is.
         */
        @SerializedName("coords")
        public Coords coords;
        @SerializedName("upload")
        public Upload upload;
        @SerializedName("smart_button")
        public SmartButtonModel.SmartButton smartButton;
        /**
         * An Integer, so it stays null on messages that are not payment requests.
         */
        @SerializedName("payment_smart_button_id")
        public Integer paymentSmartButtonId;
        /**
         * Amount in cents.
         */
        @SerializedName("payment_amount")
        public Long paymentAmount;
        /**
         * False when the key is missing, so such a payment reads as unpaid.
         */
        @SerializedName("paid_status")
        public boolean paidStatus = false;

        public Integer getId() {
            return id;
        }

        public String getSender() {
            return sender;
        }

        public String getText() {
            return text;
        }

        public boolean isProcessing() {
            return processing;
        }

        public Coords getCoords() {
            return coords;
        }

        public Upload getUpload() {
            return upload;
        }

        public SmartButtonModel.SmartButton getSmartButton() {
            return smartButton;
        }

        public Integer getPaymentSmartButtonId() {
            return paymentSmartButtonId;
        }

        /**
         * The amount is in cents, so 1250 is 12.50. It is null on messages with no payment.
         */
        public Long getpaymentAmount() {
            return paymentAmount;
        }

        public boolean getPaidStatus() {
            return paidStatus;
        }
    }

    /**
     * A shared location, with the same keys the app sends ("lat", "lng").
     */
    public static class Coords implements Serializable {

        /**
         * Both are nullable Doubles and stay null if the server leaves them out.
         */
        @SerializedName("lat")
        public Double lat;
        @SerializedName("lng")
        public Double lng;

        public Double getLat() {
            return lat;
        }

        public Double getLng() {
            return lng;
        }
    }

    /**
     * An image uploaded into the chat.
     */
    public static class Upload implements Serializable {

        /**
         * Null when the key is missing.
         */
        @SerializedName("preview_url")
        public String previewUrl;

        public String getPreviewurl() {
            return previewUrl;
        }
    }
}
