package com.quadazo.ccranch.model;

import com.google.gson.GsonBuilder;
import com.google.gson.ToNumberPolicy;
import com.google.gson.TypeAdapter;
import com.google.gson.annotations.JsonAdapter;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Smart button list returned by GET smart_buttons, and also read from a beacon object. Its inner
 * classes are the button itself, the reply of an access-code action, and a gallery image.
 *
 * The inner classes are not static, so Gson creates them without running a constructor: list
 * fields missing from the JSON stay null there, and the enclosing instance is null.
 */
public class SmartButtonModel implements Serializable {

    /**
     * Gson runs this initializer, because the outer class has a no-argument constructor. A missing
     * key keeps the empty list, but an explicit null leaves the field null.
     */
    @SerializedName("smart_buttons")
    public ArrayList<SmartButton> smartButtons = new ArrayList<>();

    public List<SmartButton> getSmartButtons() {
        return smartButtons;
    }

    /**
     * One smart button. The type picks what a tap does (see SmartButtonEventHandler); the other
     * fields are the data that type needs, so most of them are absent for any one button.
     */
    public class SmartButton implements Serializable {

        /**
         * Integer, not int, so a missing id reads as null; unboxing it, as in an int comparison,
         * throws NullPointerException.
         */
        @SerializedName("id")
        public Integer id;
        @SerializedName("title")
        public String title;
        @SerializedName("type")
        public String type;
        @SerializedName("action")
        public String action;
        /**
         * Body sent to smart_buttons/run/{action}, kept as a Serializable map. Whole numbers stay
         * whole (Long), so the body is sent back as the server wrote it.
         */
        @SerializedName("params")
        @JsonAdapter(ParamsAdapter.class)
        public Map<String, Object> params;
        @SerializedName("place_id")
        public String placeId;
        @SerializedName("club_id")
        public String clubId;
        /**
         * Null when missing, like id and radius; check before unboxing.
         */
        @SerializedName("event_id")
        public Integer eventId;
        @SerializedName("occurrence_id")
        public String occurrenceId;
        @SerializedName("guest_experience_id")
        public String guestExperienceId;
        @SerializedName("user_role_id")
        public String userRoleId;
        @SerializedName("phone")
        public String phone;
        @SerializedName("email")
        public String email;
        @SerializedName("url")
        public String url;
        @SerializedName("file_url")
        public String fileUrl;
        @SerializedName("file_type")
        public String fileType;
        /**
         * Payment amount as text; a JSON number is read as its string form.
         */
        @SerializedName("amount")
        public String amount;
        /**
         * Search distance for the augmented reality and nearby places views.
         */
        @SerializedName("radius")
        public Integer radius;
        /**
         * Gson skips this initializer here, but a boolean field is false anyway. A JSON null for a
         * primitive leaves it unchanged.
         */
        @SerializedName("respondable")
        public boolean respondable = false;
        @SerializedName("show_back")
        public boolean showBack = false;
        @SerializedName("submittable")
        public boolean submittable = false;
        /**
         * Stays null, not empty, when the key is missing, because this initializer does not run
         * for parsed buttons. The same holds for images and children.
         */
        @SerializedName("listing_flags")
        public ArrayList<String> listingFlags = new ArrayList<>();
        @SerializedName("listing_period")
        public String listingPeriod;
        @SerializedName("images")
        public ArrayList<ImageGallery> images = new ArrayList<>();
        /**
         * Buttons shown under a menu-type button.
         */
        @SerializedName("children")
        public ArrayList<SmartButton> children = new ArrayList<>();
        /**
         * The chat this button belongs to, if any.
         */
        @SerializedName("user_request")
        public ChatModel.UserRequest userRequest;

        public Integer getId() {
            return id;
        }

        public void setId(Integer id) {
            this.id = id;
        }

        public String getTitle() {
            return title;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public String getType() {
            return type;
        }

        public void setType(String type) {
            this.type = type;
        }

        public String getAction() {
            return action;
        }

        public void setAction(String action) {
            this.action = action;
        }

        /**
         * Null when the button has no params.
         */
        public Map<String, Object> getParams() {
            return params;
        }

        public String getPlaceId() {
            return placeId;
        }

        public String getClubId() {
            return clubId;
        }

        public void setClubId(String clubId) {
            this.clubId = clubId;
        }

        public Integer getEventId() {
            return eventId;
        }

        public String getOccurrenceId() {
            return occurrenceId;
        }

        public String getGuestExperianceID() {
            return guestExperienceId;
        }

        public String getUser_role_id() {
            return userRoleId;
        }

        public String getPhone() {
            return phone;
        }

        public String getEmail() {
            return email;
        }

        public String getUrl() {
            return url;
        }

        public String getFileUrl() {
            return fileUrl;
        }

        public String getFileType() {
            return fileType;
        }

        public String getAmount() {
            return amount;
        }

        public Integer getRadius() {
            return radius;
        }

        public boolean isRespondable() {
            return respondable;
        }

        public boolean isShow_back() {
            return showBack;
        }

        public boolean isSubmittable() {
            return submittable;
        }

        public List<String> getListingFlags() {
            return listingFlags;
        }

        public String getListingPeriod() {
            return listingPeriod;
        }

        public ArrayList<ImageGallery> getImages() {
            return images;
        }

        /**
         * Null for a parsed button with no "children" key; test before iterating.
         */
        public List<SmartButton> getChildren() {
            return children;
        }

        public ChatModel.UserRequest getUserRequest() {
            return userRequest;
        }

        public void setUserRequest(ChatModel.UserRequest userRequest) {
            this.userRequest = userRequest;
        }
    }

    /**
     * Reply of an access-code or leave action run through smart_buttons/run/{action}: a title,
     * HTML content and further buttons, shown in a dialog.
     */
    public class Hint implements Serializable {

        @SerializedName("ui_title")
        public String uiTitle;
        @SerializedName("html_content")
        public String htmlContent;
        /**
         * Null when a parsed Hint has no "smart_buttons" key, since Gson skips this initializer as
         * it does in SmartButton.
         */
        @SerializedName("smart_buttons")
        public ArrayList<SmartButton> smartButtons = new ArrayList<>();

        public String getUi_title() {
            return uiTitle;
        }

        public String getHtml_content() {
            return htmlContent;
        }

        public List<SmartButton> getSmartButtons() {
            return smartButtons;
        }
    }

    /**
     * One image of a gallery button.
     */
    public class ImageGallery implements Serializable {

        @SerializedName("thumbnail_url")
        public String thumbnailUrl;
        /**
         * Full-size image, for the slider.
         */
        @SerializedName("url")
        public String url;

        public String getThumbnail_url() {
            return thumbnailUrl;
        }

        public String getUrl() {
            return url;
        }
    }

    /**
     * Reads a JSON object into a map whose whole numbers are Long instead of Gson's default
     * Double, so that 5 is not sent back as 5.0.
     */
    static final class ParamsAdapter extends TypeAdapter<Map<String, Object>> {
        /**
         * Built once and shared by all reads. With LONG_OR_DOUBLE, 5 reads as Long 5 and 5.5 as
         * Double 5.5. Both 1e3 and a value beyond Long range read as Double.
         */
        private static final TypeAdapter<Map<String, Object>> DELEGATE = new GsonBuilder()
                .setObjectToNumberStrategy(ToNumberPolicy.LONG_OR_DOUBLE).create()
                .getAdapter(new TypeToken<Map<String, Object>>() {
                });

        @Override
        public void write(JsonWriter out, Map<String, Object> value) throws IOException {
            // Long values go out without a fraction, so 5 is written back as 5.
            DELEGATE.write(out, value);
        }

        @Override
        public Map<String, Object> read(JsonReader in) throws IOException {
            // A JSON null gives a null map; nested objects come back as maps with the same number
            // rule.
            return DELEGATE.read(in);
        }
    }
}
