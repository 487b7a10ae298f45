/*
 * Wraps one private SharedPreferences file in typed getters and setters, with one key constant per
 * value. Missing keys read as defaults: 0 for ints, "" for strings, false for booleans except the
 * first-time flag, which reads true. Each single-value setter uses its own editor and apply(), so
 * later reads in this process see the value at once while the disk write happens in the
 * background. setPrivacy and reset put several keys in one editor, so those values change
 * together. A process has one instance, and the synchronized getInstance methods decide when to
 * replace it.
 */
package com.quadazo.ccranch.app;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * SharedPreferences-backed singleton holding the signed-in user's session and profile values.
 * RanchLifeApplication creates it with getInstance(this); later callers use getInstance().
 * Strings read as "" when unset, never null. The file is the one CalenderFragmentSingle also
 * writes its saved date range to, so reset() clears that range as well.
 */
public class UserPreferences {

    /**
     * Changing this name points every read at a different, empty file, so all values would read as
     * their defaults.
     */
    private static final String PREFERENCES_NAME = "com.example.ibis.android.app.UserPreferences.PREFERENCES";

    /**
     * These key strings are what is saved on disk. Renaming one makes the value stored under the
     * old string unreachable.
     */
    private static final String KEY_APP_NAME = "app_name";
    private static final String KEY_USER_ID = "user_id";
    private static final String KEY_USER_TOKEN = "user_token";
    private static final String KEY_EMAIL = "email";
    private static final String KEY_PWD = "pwd";
    private static final String KEY_NAME = "name";
    private static final String KEY_SURNAME = "surname";
    private static final String KEY_PROFILE_PICTURE = "profile_picture";
    private static final String KEY_USER_TYPE = "user_type";
    private static final String KEY_FOLLOWERS = "followers";
    private static final String KEY_SEARCHABLE = "searchable";
    private static final String KEY_SUGGESTED_OPTIONS = "suggested_options";
    private static final String KEY_HIDDEN_MENU = "hidden_menu";
    private static final String KEY_ROLES = "roles";
    private static final String KEY_TIME_ZONE = "time_zone";
    private static final String KEY_PHONE_PRIVACY = "phone_privacy";
    private static final String KEY_EMAIL_PRIVACY = "email_privacy";
    private static final String KEY_ADDRESS_PRIVACY = "address_privacy";
    private static final String KEY_VISIBLE_PLACE_CALENDAR_WEEKS = "visible_place_calendar_weeks";
    private static final String KEY_ADDRESS = "address";
    private static final String KEY_LOGO_URL = "logo_url";
    private static final String KEY_BIOMATRIC = "biomatric";
    private static final String KEY_LOGIN = "login";
    private static final String KEY_RESET_PASSWORD = "reset_password";
    private static final String KEY_GUEST = "guest";
    private static final String KEY_GUEST_NAME = "guest_name";
    private static final String KEY_DEVICE_TOKEN = "device_token";
    private static final String KEY_DEVICE_TOKEN_UPDATED = "device_token_updated";
    private static final String KEY_FIRST_TIME = "first_time";
    private static final String KEY_FOB_ID = "fob_id";
    private static final String KEY_PASS_FOB_ID = "pass_fob_id";
    private static final String KEY_SUSPENDED_ACCOUNT = "suspended_account";
    private static final String KEY_MOB_ID_INFO = "mob_id_info";
    private static final String KEY_UPDATE_DP = "update_dp";
    /**
     * Holds the temperature value read by getTemperature. Like every key, its string must stay as
     * it is to keep saved values.
     */
    private static final String KEY_TEMPORARY = "temporary";
    private static final String KEY_SHOW_DIRECTIONS_BUTTON = "show_directions_button";

    /**
     * Replaced only inside the synchronized getInstance methods, so two threads cannot build two
     * instances at once.
     */
    private static UserPreferences instance;

    /**
     * Always an application context, also compared in getInstance(Context) to tell whether the
     * instance belongs to the current application.
     */
    private final Context context;
    private final SharedPreferences preferences;

    private UserPreferences(Context context) {
        this.context = context;
        // MODE_PRIVATE gives a file only this app can read and write.
        preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Returns the instance created by the first call; if none exists yet, it is created from
     * RanchLifeApplication.getInstance().
     */
    public static synchronized UserPreferences getInstance() {
        if (instance == null) {
            // This path is for callers that have no context at hand; the application object serves
            // as the context.
            RanchLifeApplication application = RanchLifeApplication.getInstance();
            if (application == null) {
                // Without an application there is no context to open the file with, so this fails
                // at once with a clear message.
                throw new IllegalStateException("UserPreferences used before RanchLifeApplication was created");
            }
            // Delegates, so only getInstance(Context) decides whether a new instance is built.
            return getInstance(application);
        }
        return instance;
    }

    /**
     * Keeps the given context's application context; a call with another application (a new
     * process's) starts a new instance, other calls return the same one.
     */
    public static synchronized UserPreferences getInstance(Context context) {
        // Keeping the application context means the singleton never holds an Activity. If
        // getApplicationContext returns null, the given context is kept instead.
        Context appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        // This is a reference comparison. The same application object reuses the instance, and any
        // other context builds a new instance over the same file.
        if (instance == null || instance.context != appContext) {
            instance = new UserPreferences(appContext);
        }
        return instance;
    }

    /**
     * Clears the session: every stored value but what belongs to the device (the app name, the
     * device token and whether the intro has been seen).
     */
    public void reset() {
        // These are read before clear() wipes them. For example, with a device token set and
        // firstTime false, the token and false read back unchanged after reset, while getUserId
        // reads 0 and getEmail reads "".
        String appName = getAppName(), deviceToken = getDeviceToken();
        boolean firstTime = isFirstTime();
        // An editor applies clear() before its puts, whatever their order, so the three kept
        // values survive in a single apply.
        preferences.edit().clear().putString(KEY_APP_NAME, appName).putString(KEY_DEVICE_TOKEN, deviceToken)
                .putBoolean(KEY_FIRST_TIME, firstTime).apply();
    }

    public String getAppName() {
        return getString(KEY_APP_NAME);
    }

    public void setAppName(String appName) {
        putString(KEY_APP_NAME, appName);
    }

    /**
     * 0 means no signed-in user.
     */
    public int getUserId() {
        // A cleared file gives the default here, which reads as signed out.
        return preferences.getInt(KEY_USER_ID, 0);
    }

    public void setUserId(int userId) {
        preferences.edit().putInt(KEY_USER_ID, userId).apply();
    }

    public String getUserToken() {
        return getString(KEY_USER_TOKEN);
    }

    public void setUserToken(String userToken) {
        putString(KEY_USER_TOKEN, userToken);
    }

    public String getEmail() {
        return getString(KEY_EMAIL);
    }

    public void setEmail(String email) {
        putString(KEY_EMAIL, email);
    }

    public String getPwd() {
        return getString(KEY_PWD);
    }

    public void setPwd(String pwd) {
        putString(KEY_PWD, pwd);
    }

    public String getName() {
        return getString(KEY_NAME);
    }

    public void setName(String name) {
        putString(KEY_NAME, name);
    }

    public String getSurname() {
        return getString(KEY_SURNAME);
    }

    public void setSurname(String surname) {
        putString(KEY_SURNAME, surname);
    }

    public String getProfilePicture() {
        return getString(KEY_PROFILE_PICTURE);
    }

    public void setProfilePicture(String profilePicture) {
        putString(KEY_PROFILE_PICTURE, profilePicture);
    }

    public String getUserType() {
        return getString(KEY_USER_TYPE);
    }

    public void setUserType(String userType) {
        putString(KEY_USER_TYPE, userType);
    }

    public int getFollowers() {
        return preferences.getInt(KEY_FOLLOWERS, 0);
    }

    public void setFollowers(int followers) {
        preferences.edit().putInt(KEY_FOLLOWERS, followers).apply();
    }

    public boolean isSearchable() {
        return preferences.getBoolean(KEY_SEARCHABLE, false);
    }

    public void setSearchable(boolean searchable) {
        preferences.edit().putBoolean(KEY_SEARCHABLE, searchable).apply();
    }

    /**
     * JSON array text, as passed to setSuggestedOptions.
     */
    public String getSuggestedOptions() {
        return getString(KEY_SUGGESTED_OPTIONS);
    }

    /**
     * The text is stored as given and parsed nowhere here, so malformed JSON comes back unchanged.
     */
    public void setSuggestedOptions(String suggestedOptionsJson) {
        putString(KEY_SUGGESTED_OPTIONS, suggestedOptionsJson);
    }

    /**
     * JSON array text, as passed to setHiddenMenu.
     */
    public String getHiddenMenu() {
        return getString(KEY_HIDDEN_MENU);
    }

    public void setHiddenMenu(String hiddenMenuJson) {
        putString(KEY_HIDDEN_MENU, hiddenMenuJson);
    }

    /**
     * JSON array text, as passed to setRoles.
     */
    public String getRoles() {
        return getString(KEY_ROLES);
    }

    /**
     * As with the other JSON setters, the caller provides array text, and no check is made.
     */
    public void setRoles(String rolesJson) {
        putString(KEY_ROLES, rolesJson);
    }

    public String getTimeZone() {
        return getString(KEY_TIME_ZONE);
    }

    public void setTimeZone(String timeZone) {
        putString(KEY_TIME_ZONE, timeZone);
    }

    /**
     * Stores the three privacy flags together.
     */
    public void setPrivacy(boolean phonePrivacy, boolean emailPrivacy, boolean addressPrivacy) {
        // One editor for all three flags, so one apply() changes them together and no read sees a
        // mix of old and new values.
        preferences.edit()
                .putBoolean(KEY_PHONE_PRIVACY, phonePrivacy)
                .putBoolean(KEY_EMAIL_PRIVACY, emailPrivacy)
                .putBoolean(KEY_ADDRESS_PRIVACY, addressPrivacy)
                .apply();
    }

    public boolean isPhonePrivacy() {
        return preferences.getBoolean(KEY_PHONE_PRIVACY, false);
    }

    public boolean isEmailPrivacy() {
        return preferences.getBoolean(KEY_EMAIL_PRIVACY, false);
    }

    public boolean isAddressPrivacy() {
        return preferences.getBoolean(KEY_ADDRESS_PRIVACY, false);
    }

    public int getVisible_place_calendar_weeks() {
        // Defaults to 0 when unset. Any int is stored as given, with no range check.
        return preferences.getInt(KEY_VISIBLE_PLACE_CALENDAR_WEEKS, 0);
    }

    public void setVisible_place_calendar_weeks(int visiblePlaceCalendarWeeks) {
        preferences.edit().putInt(KEY_VISIBLE_PLACE_CALENDAR_WEEKS, visiblePlaceCalendarWeeks).apply();
    }

    public String getAddress() {
        return getString(KEY_ADDRESS);
    }

    public void setAddress(String address) {
        putString(KEY_ADDRESS, address);
    }

    public String getLogoUrl() {
        return getString(KEY_LOGO_URL);
    }

    public void setLogoUrl(String logoUrl) {
        putString(KEY_LOGO_URL, logoUrl);
    }

    public boolean isBiomatric() {
        return preferences.getBoolean(KEY_BIOMATRIC, false);
    }

    public void setBiomatric(boolean biomatric) {
        preferences.edit().putBoolean(KEY_BIOMATRIC, biomatric).apply();
    }

    public boolean isLogin() {
        return preferences.getBoolean(KEY_LOGIN, false);
    }

    public void setLogin(boolean login) {
        preferences.edit().putBoolean(KEY_LOGIN, login).apply();
    }

    public boolean isResetPassword() {
        return preferences.getBoolean(KEY_RESET_PASSWORD, false);
    }

    public void setResetPassword(boolean resetPassword) {
        preferences.edit().putBoolean(KEY_RESET_PASSWORD, resetPassword).apply();
    }

    public boolean isGuest() {
        return preferences.getBoolean(KEY_GUEST, false);
    }

    public void setGuest(boolean guest) {
        preferences.edit().putBoolean(KEY_GUEST, guest).apply();
    }

    public String getGuestName() {
        return getString(KEY_GUEST_NAME);
    }

    public void setGuestName(String guestName) {
        putString(KEY_GUEST_NAME, guestName);
    }

    public String getDeviceToken() {
        return getString(KEY_DEVICE_TOKEN);
    }

    public void setDeviceToken(String deviceToken) {
        putString(KEY_DEVICE_TOKEN, deviceToken);
    }

    public boolean isDeviceTokenUpdated() {
        return preferences.getBoolean(KEY_DEVICE_TOKEN_UPDATED, false);
    }

    public void setDeviceTokenUpdated(boolean deviceTokenUpdated) {
        preferences.edit().putBoolean(KEY_DEVICE_TOKEN_UPDATED, deviceTokenUpdated).apply();
    }

    /**
     * True until the introduction has been finished or skipped.
     */
    public boolean isFirstTime() {
        // Defaults to true, unlike the other flags, so a fresh install reads as first time.
        // Because reset writes the old value back, signing out does not bring the intro back.
        return preferences.getBoolean(KEY_FIRST_TIME, true);
    }

    public void setFirstTime(boolean firstTime) {
        preferences.edit().putBoolean(KEY_FIRST_TIME, firstTime).apply();
    }

    /**
     * The user's own FOB id, as a hex string.
     */
    public String getFobID() {
        return getString(KEY_FOB_ID);
    }

    /**
     * Stored as given, with no check that it is valid hex.
     */
    public void setFobID(String fobID) {
        putString(KEY_FOB_ID, fobID);
    }

    /**
     * The FOB id of the selected community pass, as a hex string; "" when none is selected.
     */
    public String getPassFobID() {
        return getString(KEY_PASS_FOB_ID);
    }

    /**
     * Passing "" makes getPassFobID read "" again, as does null, which removes the key.
     */
    public void setPassFobID(String passFobID) {
        putString(KEY_PASS_FOB_ID, passFobID);
    }

    public boolean getSuspendedAccount() {
        return preferences.getBoolean(KEY_SUSPENDED_ACCOUNT, false);
    }

    public void setSuspendedAccount(boolean suspendedAccount) {
        preferences.edit().putBoolean(KEY_SUSPENDED_ACCOUNT, suspendedAccount).apply();
    }

    public String getMobIdInfo() {
        return getString(KEY_MOB_ID_INFO);
    }

    public void setMobIdInfo(String mobIdInfo) {
        putString(KEY_MOB_ID_INFO, mobIdInfo);
    }

    /**
     * Whether the user may change the profile picture.
     */
    public boolean getUpdateDp() {
        return preferences.getBoolean(KEY_UPDATE_DP, false);
    }

    public void setUpdateDp(boolean updateDp) {
        preferences.edit().putBoolean(KEY_UPDATE_DP, updateDp).apply();
    }

    /**
     * The last known temperature, in whole degrees.
     */
    public int getTemperature() {
        // 0 both when unset and for a real reading of 0 degrees, so the two cannot be told apart.
        return preferences.getInt(KEY_TEMPORARY, 0);
    }

    public void setTemperature(int temperature) {
        preferences.edit().putInt(KEY_TEMPORARY, temperature).apply();
    }

    public boolean getShowDirectionsButton() {
        return preferences.getBoolean(KEY_SHOW_DIRECTIONS_BUTTON, false);
    }

    public void setShowDirectionsButton(boolean showDirectionsButton) {
        preferences.edit().putBoolean(KEY_SHOW_DIRECTIONS_BUTTON, showDirectionsButton).apply();
    }

    private String getString(String key) {
        // A missing key gives the fallback "". The null check keeps every string getter from
        // returning null whatever the store holds.
        String value = preferences.getString(key, "");
        return value != null ? value : "";
    }

    /**
     * A null value removes the key, so the getter reads "" again.
     */
    private void putString(String key, String value) {
        // Each call uses a fresh editor. Code that needs several values to change together has to
        // use one editor, as setPrivacy does.
        preferences.edit().putString(key, value).apply();
    }

}
