package com.quadazo.ccranch.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Reply of a server-action smart button run through smart_buttons/run/{action}: a list of chat
 * items, each either a text or a smart button.
 */
public class ZendeskActionModel implements Serializable {

    /**
     * A missing key keeps this empty list; an explicit null leaves it null.
     */
    @SerializedName("items")
    public ArrayList<Items> items = new ArrayList<>();

    public List<Items> getItems() {
        return items;
    }

    /**
     * One item; when smartButton is set the item is shown as a button, otherwise as text.
     */
    public static class Items implements Serializable {

        @SerializedName("text")
        public String text;
        /**
         * An inner-class SmartButton instance, so its list fields may be null.
         */
        @SerializedName("smart_button")
        public SmartButtonModel.SmartButton smartButton;

        public String getText() {
            return text;
        }

        public SmartButtonModel.SmartButton getSmartButton() {
            return smartButton;
        }
    }
}
