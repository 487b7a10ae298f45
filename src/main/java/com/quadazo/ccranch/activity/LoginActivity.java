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

    private UserPreferences preferences;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        preferences = UserPreferences.getInstance();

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
        String email = emailEditText.getText().toString().trim();
        String password = passwordEditText.getText().toString().trim();

        if (email.isEmpty()) {
            showToastDialog(getString(R.string.enter_mail), this);
        } else if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            showToastDialog(getString(R.string.enter_valid_email), this);
        } else if (password.isEmpty()) {
            showToastDialog(getString(R.string.enter_pass), this);
        } else {
            CommonUtils.dismissKeyboard(this);
            signIn(email, password);
        }
    }

    private void signIn(String email, final String password) {
        showLoader(true);
        JsonObject object = new JsonObject();
        object.addProperty("email", email);
        object.addProperty("password", password);
        object.addProperty("device_token", preferences.getDeviceToken());
        object.addProperty("device_type", "Android");
        ApiClient.getClient().create(ApiInterface.class).doLogin(object).enqueue(new ApiCallback<UserResponse>(this) {
            @Override
            public void onSuccess(UserResponse response) {
                showLoader(false);
                OUser u = response.users;
                u.pwd = password;
                preferences.reset();
                setUserData(u);
            }

            @Override
            public void onFailure(Call<UserResponse> call, Throwable t) {
                super.onFailure(call, t);
                showLoader(false);
            }
        });
    }

    private void setUserData(OUser u) {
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
        if (u.suggestedOptions != null)
            preferences.setSuggestedOptions(new Gson().toJson(u.suggestedOptions));
        if (u.getHidemenus() != null)
            preferences.setHiddenMenu(new Gson().toJson(u.getHidemenus()));
        if (u.getRoles() != null)
            preferences.setRoles(new Gson().toJson(u.getRoles()));
        if (u.timeZone != null)
            preferences.setTimeZone(u.timeZone);
        if (u.isPhonePrivacy != null && u.isEmailPrivacy != null && u.isAddressPrivacy != null)
            preferences.setPrivacy(u.isPhonePrivacy, u.isEmailPrivacy, u.isAddressPrivacy);
        if (u.getVisible_place_calendar_weeks() != 0)
            preferences.setVisible_place_calendar_weeks(u.getVisible_place_calendar_weeks());
        if (u.getLogoUrl() != null)
            preferences.setLogoUrl(u.getLogoUrl());
        if (u.address != null)
            preferences.setAddress(u.address);

        preferences.setBiomatric(true);
        preferences.setLogin(true);
        if (u.mustChangePassword) {
            preferences.setResetPassword(true);
            startActivity(new Intent(this, ResetPasswordActivity.class));
        } else {
            ApiClient.setClient();
            preferences.setResetPassword(false);
            preferences.setGuest(false);
            Constants.user = User.NORMAL;
            startActivity(new Intent(this, MainActivity.class)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP));
            finish();
        }
        overridePendingTransition(R.anim.slide_left_to_right_in, R.anim.slide_left_to_right_out);
    }
}
