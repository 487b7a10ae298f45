/*
 * Reads the typed email and password, checks them, and posts them with the device token to the
 * login endpoint. On success, the stored preferences are cleared, then filled from the returned
 * user, and the app moves to the next screen. validate and signIn are static and take the calling
 * screen, so MainActivity's login dialog reuses them. The loader is shown before the request and
 * hidden on both success and failure.
 */
package com.quadazo.ccranch.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.Patterns;
import android.view.View;

import androidx.appcompat.widget.AppCompatEditText;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.quadazo.ccranch.R;
import com.quadazo.ccranch.app.UserPreferences;
import com.quadazo.ccranch.model.OUser;
import com.quadazo.ccranch.model.UserResponse;
import com.quadazo.ccranch.rest.ApiCallback;
import com.quadazo.ccranch.rest.ApiClient;
import com.quadazo.ccranch.rest.ApiInterface;
import com.quadazo.ccranch.utils.CommonUtils;
import com.quadazo.ccranch.utils.Constants;
import com.quadazo.ccranch.utils.User;

import retrofit2.Call;

/**
 * Email sign-in screen. A signed-in user is stored as StartupActivity stores it and goes to
 * MainActivity, or to ResetPasswordActivity when the server asks for a new password.
 */
public class LoginActivity extends FragmentActivity implements View.OnClickListener {

    private AppCompatEditText emailEditText, passwordEditText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        emailEditText = findViewById(R.id.activity_login_et_sign_email);
        passwordEditText = findViewById(R.id.activity_login_et_sign_pwd);
        findViewById(R.id.activity_login_btn_signin).setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.activity_login_btn_signin) {
            validateLogin();
        }
    }

    private void validateLogin() {
        // Both fields are trimmed, so a password made only of spaces counts as empty, and leading
        // or trailing spaces are never sent.
        String email = emailEditText.getText().toString().trim();
        String password = passwordEditText.getText().toString().trim();
        // On failure validate has already shown its message dialog; the keyboard is dismissed only
        // when the request is about to go.
        if (validate(this, email, password)) {
            CommonUtils.dismissKeyboard(this);
            signIn(this, email, password);
        }
    }

    /**
     * Tells the user what is missing or malformed; true when the email and password may be sent.
     * MainActivity's login dialog checks its fields the same way.
     */
    public static boolean validate(FragmentActivity activity, String email, String password) {
        // Only the first failing check shows a dialog: with an empty email and an empty password,
        // the user sees only enter_mail.
        if (email.isEmpty()) {
            activity.showToastDialog(activity.getString(R.string.enter_mail), activity);
        } else if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            activity.showToastDialog(activity.getString(R.string.enter_valid_email), activity);
        } else if (password.isEmpty()) {
            activity.showToastDialog(activity.getString(R.string.enter_pass), activity);
        } else {
            return true;
        }
        return false;
    }

    /**
     * Signs in from the given screen, which then closes: the user is stored and the app moves on to
     * MainActivity, or to ResetPasswordActivity when the server asks for a new password.
     */
    public static void signIn(final FragmentActivity activity, String email, final String password) {
        final UserPreferences preferences = UserPreferences.getInstance();
        activity.showLoader(true);
        JsonObject object = new JsonObject();
        object.addProperty("email", email);
        object.addProperty("password", password);
        // The device token comes from the stored preferences, and the device type is always the
        // fixed "Android".
        object.addProperty("device_token", preferences.getDeviceToken());
        object.addProperty("device_type", "Android");
        ApiClient.getClient().create(ApiInterface.class).doLogin(object).enqueue(new ApiCallback<UserResponse>(activity) {
            @Override
            public void onSuccess(UserResponse response) {
                activity.showLoader(false);
                OUser u = response.users;
                // The typed password is kept on the user so that setUserData stores it with the
                // rest; MainActivity's signOut keeps it afterwards.
                u.pwd = password;
                // Cleared first, because setUserData skips null fields, and a previous user's
                // values would otherwise remain.
                preferences.reset();
                setUserData(activity, preferences, u);
            }

            @Override
            public void onFailure(Call<UserResponse> call, Throwable t) {
                // ApiCallback's own failure handling runs before the loader is hidden.
                super.onFailure(call, t);
                activity.showLoader(false);
            }
        });
    }

    /**
     * Each field is written only when the response carries it; a missing one keeps the default
     * left by reset.
     */
    private static void setUserData(FragmentActivity activity, UserPreferences preferences, OUser u) {
        if (u.id != null)
            preferences.setUserId(u.id);
        if (u.email != null)
            preferences.setEmail(u.email);
        if (u.pwd != null)
            preferences.setPwd(u.pwd);
        if (u.firstName != null)
            preferences.setName(u.firstName);
        if (u.lastName != null)
            preferences.setSurname(u.lastName);
        if (u.picture != null)
            preferences.setProfilePicture(u.picture);
        if (u.userType != null)
            preferences.setUserType(u.userType);
        if (u.token != null)
            preferences.setUserToken(u.token);
        if (u.followers != null)
            preferences.setFollowers(u.followers);
        if (u.isSearchable != null)
            preferences.setSearchable(u.isSearchable);
        // Lists are stored as JSON text; MainActivity reads the hidden menus back as a String
        // array.
        if (u.suggestedOptions != null)
            preferences.setSuggestedOptions(new Gson().toJson(u.suggestedOptions));
        if (u.getHidemenus() != null)
            preferences.setHiddenMenu(new Gson().toJson(u.getHidemenus()));
        if (u.getRoles() != null)
            preferences.setRoles(new Gson().toJson(u.getRoles()));
        if (u.timeZone != null)
            preferences.setTimeZone(u.timeZone);
        // Privacy is stored only when all three flags are present; if any one is missing, none is
        // written.
        if (u.isPhonePrivacy != null && u.isEmailPrivacy != null && u.isAddressPrivacy != null)
            preferences.setPrivacy(u.isPhonePrivacy, u.isEmailPrivacy, u.isAddressPrivacy);
        // A week count of 0 is treated as absent and not stored.
        if (u.getVisible_place_calendar_weeks() != 0)
            preferences.setVisible_place_calendar_weeks(u.getVisible_place_calendar_weeks());
        if (u.getLogoUrl() != null)
            preferences.setLogoUrl(u.getLogoUrl());
        if (u.address != null)
            preferences.setAddress(u.address);

        // The biometric and login flags are set on every successful sign-in, whichever screen
        // comes next.
        preferences.setBiomatric(true);
        preferences.setLogin(true);
        // Called only after the new token has been stored.
        ApiClient.setClient();
        // On this branch neither the guest flag nor Constants.user is set, and
        // ResetPasswordActivity starts without task flags.
        if (u.mustChangePassword) {
            preferences.setResetPassword(true);
            activity.startActivity(new Intent(activity, ResetPasswordActivity.class));
        } else {
            preferences.setResetPassword(false);
            preferences.setGuest(false);
            Constants.user = User.NORMAL;
            // CLEAR_TOP brings back an existing MainActivity in the task, with the screens above
            // it removed.
            activity.startActivity(new Intent(activity, MainActivity.class)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP));
        }
        // The calling screen closes in both branches; when the sign-in came from MainActivity's
        // dialog, that MainActivity is the one finished.
        activity.finish();
        activity.overridePendingTransition(R.anim.slide_left_to_right_in, R.anim.slide_left_to_right_out);
    }
}
