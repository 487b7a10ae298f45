package com.quadazo.ccranch.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * One ticket type of an event: its name, price in cents as text, whether it is the default
 * ticket, and the count of tickets, which the reservation screens change in place.
 */
public class TicketSetting implements Serializable {

    @SerializedName("type")
    public String type;
    /**
     * Price in cents as text; a JSON number is read into the string too.
     */
    @SerializedName("amount")
    public String amount;
    /**
     * A primitive, so a missing key or a JSON null reads as false.
     */
    @SerializedName("is_default")
    public boolean is_default;
    /**
     * 0 when the key is missing.
     */
    @SerializedName("count")
    public int count;

    public String getType() {
        return type;
    }

    /**
     * Cents as text, so "1500" stands for 15.00; parse it before doing arithmetic.
     */
    public String getAmount() {
        return amount;
    }

    public boolean isIs_default() {
        return is_default;
    }

    public int getCount() {
        return count;
    }

    /**
     * Changes this object in place; anything holding the same TicketSetting sees the new count.
     */
    public void setCount(int count) {
        this.count = count;
    }
}
