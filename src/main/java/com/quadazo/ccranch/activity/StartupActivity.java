/*
 * Decides how a user gets into the app from the launch screen: an email login screen, a guest
 * login request, or a biometric prompt. The biometric prompt is offered only when biometric unlock
 * is enabled and no session is active, and on success it replays the stored credentials. A
 * successful scan leads to signIn, which posts the saved email and password to the login endpoint
 * and passes the returned user to setUserData. setUserData writes that user into the shared
 * UserPreferences singleton and then routes to the password reset screen or the main screen. Guest
 * login takes a parallel path that stores fewer fields and sets the global Constants.user to GUEST
 * instead of NORMAL.
 */
package com.quadazo.ccranch.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.biometric.BiometricManager;
import androidx.biometric.BiometricPrompt;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.quadazo.ccranch.R;
import com.quadazo.ccranch.app.UserPreferences;
import com.quadazo.ccranch.model.OUser;
import com.quadazo.ccranch.model.UserResponse;
import com.quadazo.ccranch.rest.ApiCallback;
import com.quadazo.ccranch.rest.ApiClient;
import com.quadazo.ccranch.rest.ApiInterface;
import com.quadazo.ccranch.ui.CustomFonts.TextViewRegular;
import com.quadazo.ccranch.utils.CommonUtils;
import com.quadazo.ccranch.utils.Constants;
import com.quadazo.ccranch.utils.User;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class StartupActivity extends FragmentActivity implements View.OnClickListener {

    private TextViewRegular email;
    private TextViewRegular facebook;

    /**
     * Obtained once in onCreate and used by both login paths, the biometric callbacks and the
     * dialogs.
     */
    private UserPreferences preferences;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_startup);
        preferences = UserPreferences.getInstance();

        email = (TextViewRegular) findViewById(R.id.activity_login_txt_email);
        facebook = (TextViewRegular) findViewById(R.id.activity_login_txt_facebook);

        email.setOnClickListener(this);
        facebook.setOnClickListener(this);

    }



    @Override
    public void onClick(View view) {

        // Both buttons leave this screen. The email route uses finishAffinity, so back does not
        // return here, and the second button sends a guest login with an empty passcode.
        switch (view.getId()) {
            case R.id.activity_login_txt_email:
                startActivity(new Intent(this, LoginActivity.class));
                overridePendingTransition(R.anim.slide_left_to_right_in, R.anim.slide_left_to_right_out);
                finishAffinity();
                break;

            case R.id.activity_login_txt_facebook:
                guestLogin("");
                break;
        }
    }

    private void goToGuestHome() {
        Intent intent = new Intent(this, GuestActivity.class);
        startActivity(intent);
        overridePendingTransition(R.anim.slide_left_to_right_in, R.anim.slide_left_to_right_out);
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // onResume runs on every return to this screen. After the prompt is cancelled, the login
        // flag is still false, so the prompt opens again on the next resume.
        if (preferences != null && preferences.isBiomatric() && !preferences.isLogin()) {

            BiometricManager mBiometricManager;
            mBiometricManager = BiometricManager.from(this);
            // canAuthenticate is queried in each branch. Hardware that is temporarily unavailable
            // gives a toast, missing hardware makes both buttons visible, and any other result,
            // success included, opens the prompt.
            if (mBiometricManager.canAuthenticate() == BiometricManager.BIOMETRIC_ERROR_HW_UNAVAILABLE) {
                Toast.makeText(getApplicationContext(), "" + getResources().getString(R.string.please_try_after_sometime), Toast.LENGTH_SHORT).show();
            } else if (mBiometricManager.canAuthenticate() == BiometricManager.BIOMETRIC_ERROR_NO_HARDWARE) {
                email.setVisibility(View.VISIBLE);
                facebook.setVisibility(View.VISIBLE);

            } else {
                openFingerPrintScanner(StartupActivity.this);
            }
        }
    }

    private void openFingerPrintScanner(final Context mContext) {
        // The prompt delivers its callbacks on this single background thread, which is why every
        // UI change below is posted through runOnUiThread.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        final FragmentActivity activity = this;

        BiometricPrompt biometricPrompt = new BiometricPrompt(StartupActivity.this, executor, new BiometricPrompt.AuthenticationCallback() {

            @Override
            public void onAuthenticationError(int errorCode, @NonNull CharSequence errString) {
                super.onAuthenticationError(errorCode, errString);

                // Pressing the negative button or cancelling only clears the login flag, leaving
                // the user on this screen.
                if (errorCode == BiometricPrompt.ERROR_NEGATIVE_BUTTON) {
                    UserPreferences.getInstance().setLogin(false);
                } else if (errorCode == BiometricPrompt.ERROR_NO_BIOMETRICS) {

                    // When nothing is enrolled, a dialog the user cannot dismiss appears. Its OK
                    // button calls preferences.reset() and then CommonUtils.showLoginScreen.
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            AlertDialog.Builder builder = new AlertDialog.Builder(mContext, R.style.MyAlertDialogStyle);
                            builder.setTitle("Information");
                            builder.setCancelable(false);
                            builder.setMessage(getResources().getString(R.string.please_set_your_biomatric));
                            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    preferences.reset();
                                    CommonUtils.showLoginScreen(StartupActivity.this, false);
                                    dialog.dismiss();
                                }
                            });
                            builder.show();
                        }
                    });

                } else if (errorCode == BiometricPrompt.ERROR_USER_CANCELED) {
                    UserPreferences.getInstance().setLogin(false);
                } else if (errorCode == BiometricPrompt.ERROR_LOCKOUT) {
                    // A temporary lockout only shows a toast. A permanent lockout, handled next,
                    // turns biometric unlock off through a dialog.
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(getApplicationContext(), "" + getResources().getString(R.string.please_try_30_second), Toast.LENGTH_SHORT).show();
                        }
                    });

                } else if (errorCode == BiometricPrompt.ERROR_LOCKOUT_PERMANENT) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showErrorAlertPermanentLock(mContext);
                        }
                    });
                }
            }

            @Override
            public void onAuthenticationSucceeded(
                    @NonNull BiometricPrompt.AuthenticationResult result) {
                super.onAuthenticationSucceeded(result);
                // This runs on the executor thread, not the UI thread.
                signIn();
            }

            @Override
            public void onAuthenticationFailed() {
                super.onAuthenticationFailed();
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.please_reenter_biomatric), Toast.LENGTH_SHORT).show();
                    }
                });

            }
        });

        // The negative button carries the add-another-account label, and pressing it arrives above
        // as ERROR_NEGATIVE_BUTTON.
        BiometricPrompt.PromptInfo promptInfo = new BiometricPrompt.PromptInfo.Builder()
                .setTitle(getResources().getString(R.string.app_name))
                .setDescription(getResources().getString(R.string.verify_your_biomatric))
                .setNegativeButtonText(getResources().getString(R.string.str_add_another_account))
                .build();
        // Displays the "log in" prompt.
        biometricPrompt.authenticate(promptInfo);
    }

    private void signIn() {
        // The credentials are captured here, before the request, so the password can be put back
        // after reset() on success.
        final String email = preferences.getEmail();
        final String password = preferences.getPwd();
        // Without both stored values there is nothing to send, so a successful scan then does
        // nothing and no loader appears.
        if (email.equals("") || password.equals("")) {
            return;
        }
        CommonUtils.dismissKeyboard(this);
        // Posted to the UI thread because signIn is reached from the biometric executor thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showLoader(true);
            }
        });

        ApiInterface ai = ApiClient.getClient().create(ApiInterface.class);
        JsonObject object = new JsonObject();
        object.addProperty("email", email);
        object.addProperty("password", password);
        object.addProperty("device_token", preferences.getDeviceToken());
        object.addProperty("device_type", "Android");
        ai.doLogin(object).enqueue(new ApiCallback<UserResponse>(StartupActivity.this) {
            @Override
            public void onSuccess(final UserResponse response) {
                showLoader(false);
                OUser u = response.users;
                // The response user gets the locally saved password before reset() is called, so
                // setUserData writes it back through setPwd.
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

    /**
     * Copies each field the server returned and skips any null field, which keeps whatever the
     * earlier reset() left in its place.
     */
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

        if (u.getHidemenus() != null) {
            preferences.setHiddenMenu(new Gson().toJson((u.getHidemenus())));
        }
        if (u.getRoles() != null) {
            preferences.setRoles(new Gson().toJson((u.getRoles())));
        }
        if (u.timeZone != null) {
            preferences.setTimeZone(u.timeZone);
        }
        // The three privacy flags are written together. If any one of them is null, none is saved.
        if (u.isPhonePrivacy != null && u.isEmailPrivacy != null && u.isAddressPrivacy != null) {
            preferences.setPrivacy(u.isPhonePrivacy, u.isEmailPrivacy, u.isAddressPrivacy);
        }
        // A week count of 0 counts as absent: 0 leaves the stored value alone, while 4 is saved.
        if (u.getVisible_place_calendar_weeks() != 0) {
            preferences.setVisible_place_calendar_weeks(u.getVisible_place_calendar_weeks());
        }
        if (u.getLogoUrl() != null) {
            preferences.setLogoUrl(u.getLogoUrl());
        }
        if (u.address != null) {
            preferences.setAddress(u.address);
        }

        // Both branches set the biometric and login flags, so onResume will not prompt again. The
        // reset branch does not finish this activity, so back returns here.
        if (u.mustChangePassword) {
            preferences.setResetPassword(true);
            preferences.setBiomatric(true);
            preferences.setLogin(true);
            goToResetPassword(u.token);
        } else {

            preferences.setBiomatric(true);
            preferences.setLogin(true);


            // The client is set up again only after the new token has been stored above.
            ApiClient.setClient();
            preferences.setResetPassword(false);
            preferences.setGuest(false);
            goToHome();
        }
    }

    @Override
    public void startIndicator() {
        // The overlay's touch listener returns true, so it consumes every touch and views beneath
        // it cannot be pressed while it is visible.
        findViewById(R.id.view_indicator).setVisibility(View.VISIBLE);

        findViewById(R.id.view_indicator).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
    }

    @Override
    public void stopIndicator() {
        // Any failure to hide the overlay is printed and swallowed.
        try {
            findViewById(R.id.view_indicator).setVisibility(View.GONE);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void goToResetPassword(String token) {
        Intent intent = new Intent(this, ResetPasswordActivity.class);
        startActivity(intent);
        overridePendingTransition(R.anim.slide_left_to_right_in, R.anim.slide_left_to_right_out);
    }

    private void goToHome() {
        UserPreferences.getInstance();
        // Constants.user is a global mode flag set to NORMAL before MainActivity starts; the guest
        // path sets GUEST.
        Constants.user = User.NORMAL;
        Intent intent = new Intent(this, MainActivity.class);
        // NEW_TASK with CLEAR_TOP, followed by finish(), keeps this screen off the back stack.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        overridePendingTransition(R.anim.slide_left_to_right_in, R.anim.slide_left_to_right_out);
        finish();
    }

    private void guestLogin(String pin) {
        showLoader(true);
        JsonObject object = new JsonObject();
        object.addProperty("passcode", pin);
        object.addProperty("device_token", preferences.getDeviceToken());
        object.addProperty("device_type", "Android");

        ApiClient.getClient().create(ApiInterface.class)
                .doGuestLogin(object).enqueue(new Callback<UserResponse>() {
            // A plain Retrofit Callback: onResponse also runs for HTTP error responses, where
            // body() is null. Any response without isSuccess therefore falls through to
            // GuestActivity.
            @Override
            public void onResponse(Call<UserResponse> call, Response<UserResponse> response) {

                showLoader(false);
                UserResponse userResponse = response.body();
                if (userResponse != null && userResponse.isSuccess) {
                    OUser ouser = userResponse.users;
                    // Guest login stores only the guest flag, picture, token, guest name, calendar
                    // weeks and time zone, and does not call reset() first.
                    preferences.setGuest(ouser.isGuest);
                    if (ouser.picture != null)
                        preferences.setProfilePicture(ouser.picture);

                    if (ouser.token != null)
                        preferences.setUserToken(ouser.token);

                    if (ouser.guestExperienceName != null) {
                        preferences.setGuestName(ouser.guestExperienceName);
                    }

                    if (ouser.getVisible_place_calendar_weeks() != 0) {
                        preferences.setVisible_place_calendar_weeks(ouser.getVisible_place_calendar_weeks());
                    }
                    if (ouser.timeZone != null) {
                        preferences.setTimeZone(ouser.timeZone);
                    }

                    // As in the normal path, the client is set up again after the token is saved
                    // and before MainActivity opens.
                    ApiClient.setClient();
                    goToGuestActivityHome();
                } else {

                    goToGuestHome();
                }
            }

            @Override
            public void onFailure(Call<UserResponse> call, Throwable t) {
                showLoader(false);
                t.printStackTrace();
            }
        });
    }

    private void goToGuestActivityHome() {
        UserPreferences.getInstance();
        Constants.user = User.GUEST;
        Intent intent = new Intent(this, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        overridePendingTransition(R.anim.slide_left_to_right_in, R.anim.slide_left_to_right_out);
        finish();
    }


    /**
     * Shown on the UI thread after ERROR_LOCKOUT_PERMANENT. Its OK button turns the biometric
     * preference off, so onResume stops opening the prompt.
     */
    private void showErrorAlertPermanentLock(final Context mContext) {

        AlertDialog.Builder builder = new AlertDialog.Builder(mContext, R.style.MyAlertDialogStyle);
        builder.setTitle("Information");
        builder.setCancelable(false);
        builder.setMessage(getResources().getString(R.string.biometric_lock_due_to_many_attemp));
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

                preferences.setBiomatric(false);
                dialog.dismiss();
            }
        });
        builder.show();
    }
}
