/*
 * Signs a user in as a guest with a pass code. The sign-in button runs validatePassCode, which
 * shows an alert when the trimmed code is empty; otherwise it hides the keyboard and calls
 * guestLogin. guestLogin posts the code, the stored device token and the device type "Android" to
 * the guest login endpoint. On success it copies the returned user's fields into the shared
 * UserPreferences instance and rebuilds the API client. goToHome then marks the session as guest
 * in Constants.user and opens MainActivity. Back returns to StartupActivity instead of popping the
 * stack.
 */
package com.quadazo.ccranch.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.google.gson.JsonObject;
import com.quadazo.ccranch.R;
import com.quadazo.ccranch.app.RanchLifeApplication;
import com.quadazo.ccranch.app.UserPreferences;
import com.quadazo.ccranch.model.OUser;
import com.quadazo.ccranch.model.UserResponse;
import com.quadazo.ccranch.rest.ApiCallback;
import com.quadazo.ccranch.rest.ApiClient;
import com.quadazo.ccranch.rest.ApiInterface;
import com.quadazo.ccranch.ui.CustomFonts.EditText;
import com.quadazo.ccranch.utils.CommonUtils;
import com.quadazo.ccranch.utils.Constants;
import com.quadazo.ccranch.utils.User;

import retrofit2.Call;

public class GuestActivity extends FragmentActivity implements View.OnClickListener {


    // Fields from the layout file
    private EditText passCodeEditText;

    // Private declarations
    private UserPreferences preferences;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_guest);
        RanchLifeApplication.getInstance().trackScreen(this, "Guest Login View");
        // Must be set before guestLogin runs, since both the request body and the success callback
        // use it.
        preferences = UserPreferences.getInstance();
        initViews();

    }

    private void initViews() {
        passCodeEditText = findViewById(R.id.activity_guest_edt_passphrase);


        findViewById(R.id.activity_guest_btn_signin).setOnClickListener(this);

    }


    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.activity_guest_btn_signin:
                validatePassCode();
                break;
        }
    }

    private void validatePassCode() {
        boolean isDataValid = true;
        // Trimming makes a code of only spaces count as empty, so it never reaches the server.
        String passCode = passCodeEditText.getText().toString().trim();


        // Check for valid pass code
        if (TextUtils.isEmpty(passCode)) {
            isDataValid = false;
            showAlertDialog(this, getResources()
                    .getString(R.string.app_name), "Enter Guest Code");
        }


        if (isDataValid) {
            CommonUtils.dismissKeyboard(this);
            guestLogin(passCode);
        }
    }

    private void guestLogin(String passcode) {
        // The loader is hidden in both onSuccess and onFailure, so every outcome clears it.
        showLoader(true);
        ApiInterface apiInterface = ApiClient.getClient().create(ApiInterface.class);
        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("passcode", passcode);
        jsonObject.addProperty("device_token", preferences.getDeviceToken());
        jsonObject.addProperty("device_type", "Android");
        apiInterface.doGuestLogin(jsonObject).enqueue(new ApiCallback<UserResponse>(this) {


            @Override
            public void onSuccess(UserResponse response) {
                showLoader(false);
                OUser user = response.users;

                // The guest flag is always written. The fields below are written only when
                // present, so values stored earlier survive when the response omits them.
                preferences.setGuest(user.isGuest);
                if (user.picture != null)
                    preferences.setProfilePicture(user.picture);
                if (user.token != null)
                    preferences.setUserToken(user.token);
                if (user.guestExperienceName != null)
                    preferences.setGuestName(user.guestExperienceName);
                if (user.timeZone != null)
                    preferences.setTimeZone(user.timeZone);
                // A weeks value of 0 is treated as absent and leaves the stored value unchanged.
                if (user.getVisible_place_calendar_weeks() != 0)
                    preferences.setVisible_place_calendar_weeks(user.getVisible_place_calendar_weeks());
                // Runs only after the token and other fields above are saved, and before
                // MainActivity opens.
                ApiClient.setClient();
                goToHome();
            }

            @Override
            public void onFailure(Call<UserResponse> call, Throwable t) {
                super.onFailure(call, t);
                showLoader(false);
            }
        });
    }


    private void goToHome() {
        UserPreferences.getInstance();
        Constants.user = User.GUEST;
        // CLEAR_TOP removes any activities above an existing MainActivity. finish then drops this
        // screen, so back from home does not return to guest login.
        Intent intent = new Intent(this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        overridePendingTransition(R.anim.slide_left_to_right_in, R.anim.slide_left_to_right_out);
        finish();
    }

    @Override
    public void onBackPressed() {
        // Opens StartupActivity explicitly and finishes, rather than relying on what lies beneath
        // in the back stack.
        startActivity(new Intent(GuestActivity.this, StartupActivity.class));
        overridePendingTransition(R.anim.slide_right_to_leftt_in, R.anim.slide_left_to_right_out);
        finish();
    }
}
