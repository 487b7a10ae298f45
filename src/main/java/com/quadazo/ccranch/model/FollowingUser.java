/*
 * Holds one person row for user lists, filled by Gson from the server keys or built on the device,
 * and passed between Android components either as Serializable or as Parcelable. For parceling,
 * writeToParcel flattens every field in a fixed order, and the Parcel constructor, reached through
 * CREATOR, reads them back in that same order, so the two must always change together. Booleans
 * travel as single bytes, 1 for true and 0 for false.
 */
package com.quadazo.ccranch.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A neighbour or family member in user lists. Also used for rows built on the device (the signed-in
 * user, ticket rows and guest rows), so id and followers are primitives that read 0 when unset.
 * confirmed and isTicket are set only on the device.
 */
public class FollowingUser implements Serializable, Parcelable {

    @SerializedName("id")
    public int id;
    @SerializedName("first_name")
    public String firstName;
    @SerializedName("last_name")
    public String lastName;
    @SerializedName("phone")
    public String phone;
    @SerializedName("email")
    public String email;
    @SerializedName("address")
    public String address;
    @SerializedName("picture")
    public String picture;
    /**
     * Follower count; -1 marks a guest row and ticket rows hold their ticket count here.
     */
    @SerializedName("followers")
    public int followers;
    @SerializedName("is_followed")
    public boolean isFollowed;
    @SerializedName("settings_identifier")
    public String settingsIdentifier;
    @SerializedName("roles")
    public List<String> roles = new ArrayList<>();

    /**
     * Because these fields carry no SerializedName, Gson still maps them by their own names if
     * such keys ever appear.
     */
    public boolean confirmed;
    public boolean isTicket;

    public FollowingUser() {
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; adding, removing or reordering
     * a field in one but not the other shifts every later read onto the wrong value.
     */
    protected FollowingUser(Parcel in) {
        id = in.readInt();
        firstName = in.readString();
        lastName = in.readString();
        phone = in.readString();
        email = in.readString();
        address = in.readString();
        picture = in.readString();
        followers = in.readInt();
        // Any non-zero byte reads as true, matching the 1 written for true.
        isFollowed = in.readByte() != 0;
        settingsIdentifier = in.readString();
        // Pairs with writeStringList; a null list written there comes back as null here, not as
        // the empty list the field starts with.
        roles = in.createStringArrayList();
        confirmed = in.readByte() != 0;
        isTicket = in.readByte() != 0;
    }

    /**
     * Android calls this to rebuild an instance from a Parcel and to allocate arrays of them, so
     * it must stay public, static and named CREATOR.
     */
    public static final Creator<FollowingUser> CREATOR = new Creator<FollowingUser>() {
        @Override
        public FollowingUser createFromParcel(Parcel in) {
            return new FollowingUser(in);
        }

        @Override
        public FollowingUser[] newArray(int size) {
            return new FollowingUser[size];
        }
    };

    @Override
    public int describeContents() {
        // 0 because no field holds a file descriptor.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(firstName);
        dest.writeString(lastName);
        dest.writeString(phone);
        dest.writeString(email);
        dest.writeString(address);
        dest.writeString(picture);
        dest.writeInt(followers);
        dest.writeByte((byte) (isFollowed ? 1 : 0));
        dest.writeString(settingsIdentifier);
        // Writes the list's size before its strings, or -1 when roles is null.
        dest.writeStringList(roles);
        dest.writeByte((byte) (confirmed ? 1 : 0));
        dest.writeByte((byte) (isTicket ? 1 : 0));
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getPicture() {
        return picture;
    }

    public void setPicture(String picture) {
        this.picture = picture;
    }

    public void setFollowers(int followers) {
        this.followers = followers;
    }

    public boolean getFollowed() {
        return isFollowed;
    }

    public void setFollowed(boolean followed) {
        isFollowed = followed;
    }

    public String getSettings_identifier() {
        return settingsIdentifier;
    }

    public List<String> getRoles() {
        return roles;
    }

    public boolean isConfirmed() {
        return confirmed;
    }

    public void setConfirmed(boolean confirmed) {
        this.confirmed = confirmed;
    }

    public void setTicket(boolean ticket) {
        isTicket = ticket;
    }

}
