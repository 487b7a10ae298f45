package com.quadazo.ccranch.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Reply of the profile/square/credit_cards calls: the user's stored cards after the change.
 */
public class CardModel implements Serializable {

    /**
     * False when the key is missing, so such a reply reads as failed.
     */
    @SerializedName("success")
    public boolean isSuccess = false;
    /**
     * Number of cards, parsed with Integer.parseInt by the callers.
     */
    @SerializedName("total")
    public String total;
    /**
     * Empty when the key is missing; an explicit JSON null leaves it null.
     */
    @SerializedName("cards")
    public ArrayList<cards> cards = new ArrayList<>();

    public boolean getSuccess() {
        return isSuccess;
    }

    public String getTotal() {
        return total;
    }

    public ArrayList<cards> getCards() {
        return cards;
    }

    /**
     * A stored credit card; brand is matched in lower case ("visa", "mastercard",
     * "american_express", "discover", "discover_diners", ...).
     */
    public static class cards implements Serializable {

        @SerializedName("id")
        public String id;
        @SerializedName("brand")
        public String brand;
        /**
         * Kept as text, so a value such as "0042" keeps its leading zeros.
         */
        @SerializedName("last_4")
        public String last_4;
        /**
         * False when the key is missing, so such a card never counts as primary.
         */
        @SerializedName("is_primary")
        public boolean is_primary = false;

        public String getId() {
            return id;
        }

        public String getBrand() {
            return brand;
        }

        public String getLast_4() {
            return last_4;
        }

        public boolean getIs_primary() {
            return is_primary;
        }
    }
}
