package com.quadazo.ccranch.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * A reservation option of a place (OPA.reservation_optionslist): its type, price in cents as text,
 * whether it is the default option, and the quantity chosen, which the reservation screens change
 * in place.
 */
public class Options implements Serializable {

    /**
     * Null when the key is missing.
     */
    @SerializedName("id")
    public Integer id;
    @SerializedName("type")
    public String type;
    /**
     * Price in cents as text; a JSON number is read into the string too.
     */
    @SerializedName("amount")
    public String amount;
    /**
     * False when the key is missing.
     */
    @SerializedName("is_default")
    public boolean isDefault;
    /**
     * 0 when the key is missing.
     */
    @SerializedName("quantity")
    public int quantity;
    /**
     * Local state: amount times quantity, as text, set by the reservation screens; null until
     * then. Not annotated, as the server does not send it.
     */
    public String totalAmount;

    public Integer getId() {
        return id;
    }

    public String getType() {
        return type;
    }

    public String getAmount() {
        return amount;
    }

    public boolean isDefault() {
        return isDefault;
    }

    public int getQuantity() {
        return quantity;
    }

    /**
     * The same Options object is shared through the place's list, so a change here is seen by
     * every holder of that list.
     */
    public void setQuantity(int quantity) {
        this.quantity = quantity;
    }

    public String getTotalAmount() {
        return totalAmount;
    }

    /**
     * For example, an amount of "1500" with quantity 2 gives "3000", which is 30.00.
     */
    public void setTotalAmount(String totalAmount) {
        this.totalAmount = totalAmount;
    }
}
