package com.quadazo.ccranch.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * One menu entry. Entries from GET menus have an id, name and item_type ("Event" or "Place");
 * built-in entries have no item_type and are told apart by strId and tempID, which are set in the
 * app and not sent by the server.
 */
public class Menus implements Serializable {

    @SerializedName("id")
    public Integer id;
    @SerializedName("name")
    public String name;
    /**
     * Null on built-in entries, since only server entries carry it.
     */
    @SerializedName("item_type")
    public String itemType;

    /**
     * Key of a built-in entry, such as "my_feed" or "settings".
     */
    public String strId;
    /**
     * Id that a built-in entry is looked up by.
     */
    public int tempID = 0;

    public Integer getId() {
        return id;
    }

    /**
     * The setters let built-in entries be built in the app with the same fields as server entries.
     */
    public void setId(Integer id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getItemType() {
        return itemType;
    }

    public void setItemType(String itemType) {
        this.itemType = itemType;
    }

    public String getStrId() {
        return strId;
    }

    /**
     * Reads 0 for entries from the server, since only the app sets it.
     */
    public int getTempID() {
        return tempID;
    }
}
