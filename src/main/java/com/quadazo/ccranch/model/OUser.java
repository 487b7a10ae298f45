/*
 * A Gson-mapped user account: profile and contact details, device and push data, roles, hidden
 * menus, privacy flags and calendar settings. The list fields start empty and several flags start
 * with set values, so an instance parsed from JSON that omits those keys holds those defaults
 * rather than null.
 */
package com.quadazo.ccranch.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;

public class OUser implements Serializable {

    @SerializedName("id")
    public Integer id;
    @SerializedName("player_id")
    public Integer playerId;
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
    @SerializedName("user_type")
    public String userType;
    @SerializedName("followers")
    public Integer followers;
    @SerializedName("is_active")
    public Boolean isActive;
    @SerializedName("is_searchable")
    public Boolean isSearchable;
    @SerializedName("created_at")
    public String createdAt;
    @SerializedName("updated_at")
    public String updatedAt;
    @SerializedName("time_zone")
    public String timeZone;
    @SerializedName("mobile_id_information")
    public String mobile_id_information;
    @SerializedName("picture")
    public String picture;
    @SerializedName("token")
    public String token;
    public String pwd;

    @SerializedName("device_type")
    public String deviceType;
    @SerializedName("device_token")
    public String deviceToken;
    @SerializedName("guest_experience_name")
    public String guestExperienceName;

    /**
     * A Boolean wrapper, so it stays null rather than false when the key is absent.
     */
    @SerializedName("suspended_account")
    public Boolean suspended_account;
    @SerializedName("fob_ids")
    public ArrayList<String> fobIds = new ArrayList<>();

    @SerializedName("suggested_options")
    public ArrayList<String> suggestedOptions = new ArrayList<>();



    @SerializedName("roles")
    public ArrayList<String> roles = new ArrayList<>();

    @SerializedName("hidden_menus")
    public ArrayList<String> hidemenus = new ArrayList<>();



    /**
     * Both flags are primitives that default to false when their keys are missing.
     */
    @SerializedName("must_change_password")
    public boolean mustChangePassword = false;

    @SerializedName("is_guest")
    public boolean isGuest = false;


    /**
     * Holds the shows_phone value, so despite the field name, true means the shows_phone key was
     * true. It defaults to true when the key is absent.
     */
    @SerializedName("shows_phone")
    public Boolean isPhonePrivacy = true;

    @SerializedName("update_profile_photo")
    public Boolean update_profile_photo;

    /**
     * Holds shows_email, defaulting to true; the address flag below follows the same rule for
     * shows_address.
     */
    @SerializedName("shows_email")
    public Boolean isEmailPrivacy = true;

    @SerializedName("shows_address")
    public Boolean isAddressPrivacy = true;



    /**
     * Defaults to 0 when the key is missing from the response.
     */
    @SerializedName("visible_place_calendar_weeks")
    public int visible_place_calendar_weeks = 0;

    public ArrayList<String> getRoles() {
        return roles;
    }

    public void setRoles(ArrayList<String> roles) {
        this.roles = roles;
    }

    public ArrayList<String> getHidemenus() {
        return hidemenus;
    }

    public void setHidemenus(ArrayList<String> hidemenus) {
        this.hidemenus = hidemenus;
    }


    public int getVisible_place_calendar_weeks() {
        return visible_place_calendar_weeks;
    }

    public void setVisible_place_calendar_weeks(int visible_place_calendar_weeks) {
        this.visible_place_calendar_weeks = visible_place_calendar_weeks;
    }

    @SerializedName("logo_url")
    public String logoUrl;

    public String getLogoUrl() {
        return logoUrl;
    }

    public void setLogoUrl(String logoUrl) {
        this.logoUrl = logoUrl;
    }

}
