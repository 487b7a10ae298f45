/*
 * Shows a fullscreen splash and, on each resume, runs CheckNewAppVersion, then waits for its
 * onTaskComplete callback. A reported new version shows a dialog that cannot be dismissed and
 * offers only an Update button, and navigation stops there. Otherwise goToLoginctivity routes by
 * stored preferences. It either opens MainActivity directly or first runs a guest login, whose
 * success saves guest details and opens MainActivity as GUEST. Constants.user is set to GUEST or
 * NORMAL before MainActivity starts.
 */
package com.quadazo.ccranch.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.google.gson.JsonObject;
import com.quadazo.ccranch.R;
import com.quadazo.ccranch.app.UserPreferences;
import com.quadazo.ccranch.model.OUser;
import com.quadazo.ccranch.model.UserResponse;
import com.quadazo.ccranch.rest.ApiClient;
import com.quadazo.ccranch.rest.ApiInterface;
import com.quadazo.ccranch.utils.CheckNewAppVersion;
import com.quadazo.ccranch.utils.Constants;
import com.quadazo.ccranch.utils.User;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class SplashActivity extends FragmentActivity implements CheckNewAppVersion.ITaskComplete {
    public UserPreferences preferences;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        preferences = UserPreferences.getInstance();
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs in onResume rather than onCreate, so the version check, and the routing after it,
        // happen again each time the splash returns to the foreground.
        new CheckNewAppVersion(this)
                .setOnTaskCompleteListener(this)
                .execute();
    }

    /**
     * Routes as follows: a pending password reset always logs in as a guest; user id 0 with a
     * non-empty token opens MainActivity as GUEST; user id 0 with a null or "" token logs in as a
     * guest; any non-zero user id opens MainActivity as NORMAL.
     */
    private void goToLoginctivity() {

        String token = preferences.getUserToken();
        if (preferences.isResetPassword()) {
            Constants.user = User.GUEST;
            guestLogin("");
        } else if (preferences.getUserId() == 0) {
            Constants.user = User.GUEST;
            if (preferences.getUserToken() != null && !preferences.getUserToken().equals("")){
                startActivity(new Intent(SplashActivity.this, MainActivity.class));
                overridePendingTransition(R.anim.slide_left_to_right_in, R.anim.slide_left_to_right_out);
                finish();
            }else{
                guestLogin("");
            }
        } else {
            Constants.user = User.NORMAL;
            startActivity(new Intent(SplashActivity.this, MainActivity.class));
            overridePendingTransition(R.anim.slide_left_to_right_in, R.anim.slide_left_to_right_out);
            finish();
        }
    }

    /**
     * Both callers pass "" as the passcode; the body is {"passcode", "device_token",
     * "device_type": "Android"}.
     */
    private void guestLogin(String passCode) {
        showLoader(true);
        JsonObject object = new JsonObject();
        object.addProperty("passcode", passCode);
        object.addProperty("device_token", preferences.getDeviceToken());
        object.addProperty("device_type", "Android");

        ApiClient.getClient().create(ApiInterface.class).doGuestLogin(object)
                .enqueue(new Callback<UserResponse>() {
                    @Override
                    public void onResponse(Call<UserResponse> call, Response<UserResponse> response) {
                        showLoader(false);
                        UserResponse userResponse = response.body();


                        // Success needs a non-null body with isSuccess true. Retrofit gives a null
                        // body for non-2xx replies, so those also fall through to the toast, and
                        // the splash stays on screen.
                        if (userResponse != null && userResponse.isSuccess) {
                            OUser users = userResponse.users;

                            // The guest flag is always written; the fields below are written only
                            // when non-null (or non-zero for the calendar weeks). There is no
                            // reset here, so values saved earlier survive when the server omits
                            // them.
                            preferences.setGuest(users.isGuest);

                            if (users.picture != null)
                                preferences.setProfilePicture(users.picture);

                            if (users.token != null)
                                preferences.setUserToken(users.token);

                            if (users.guestExperienceName != null)
                                preferences.setGuestName(users.guestExperienceName);

                            if (users.getVisible_place_calendar_weeks() != 0)
                                preferences.setVisible_place_calendar_weeks(users.getVisible_place_calendar_weeks());

                            if (users.timeZone != null)
                                preferences.setTimeZone(users.timeZone);

                            // Runs after the new token is stored and before MainActivity starts.
                            ApiClient.setClient();
                            goToGuestActivityHome();
                        } else {
                            Toast.makeText(SplashActivity.this, "Something went wrong ,please try again!", Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void onFailure(retrofit2.Call<UserResponse> call, Throwable t) {
                        // On a network failure the loader is hidden and the same toast is shown; the
                        // splash screen stays put.
                        showLoader(false);
                        t.printStackTrace();
                        Toast.makeText(SplashActivity.this, "Something went wrong ,please try again!", Toast.LENGTH_SHORT).show();

                    }
                });
    }

    private void goToGuestActivityHome() {
        Constants.user = User.GUEST;
        startActivity(new Intent(this, MainActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP));
        overridePendingTransition(R.anim.slide_left_to_right_in, R.anim.slide_left_to_right_out);
        finish();
    }

    @Override
    public void onTaskComplete(final CheckNewAppVersion.Result result) {
        if (result.hasNewVersion()) { // force update
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getString(R.string.app_name));
            builder.setMessage("New Update Available.");
            // Not cancelable, so Back and touches outside cannot close the dialog; Update is the
            // only way out, and it opens the link without routing onward.
            builder.setCancelable(false);

            builder.setPositiveButton("Update", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    result.openUpdateLink();
                }
            });

            builder.create().show();

        } else {
            goToLoginctivity();
        }
    }
}
