/*
 * Lets a user set a new password using the token already stored in UserPreferences. The reset
 * button runs validatePassword, which checks the trimmed fields in order and stops at the first
 * failure with a toast dialog. If all checks pass, it sends the token and password to the update
 * endpoint. On success it clears the reset-password flag, stores the new password, sets
 * Constants.user to NORMAL and opens MainActivity. The back icon only shows a message and never
 * leaves the screen.
 */
package com.quadazo.ccranch.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.google.gson.JsonObject;
import com.quadazo.ccranch.R;
import com.quadazo.ccranch.app.RanchLifeApplication;
import com.quadazo.ccranch.app.UserPreferences;
import com.quadazo.ccranch.rest.ApiCallback;
import com.quadazo.ccranch.rest.ApiClient;
import com.quadazo.ccranch.rest.ApiInterface;
import com.quadazo.ccranch.utils.CommonUtils;
import com.quadazo.ccranch.utils.Constants;
import com.quadazo.ccranch.utils.User;

import retrofit2.Call;

public class ResetPasswordActivity extends FragmentActivity implements View.OnClickListener {

    // Fields from the layout file
    private EditText passwordEditText;
    private EditText confirmPasswordEditText;

    // Private declarations
    private UserPreferences preferences;

    private String token;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reset_password);
        RanchLifeApplication.getInstance().trackScreen(this, "Reset Password View");
        preferences = UserPreferences.getInstance();
        // Read once in onCreate and sent unchanged with the update request.
        token = preferences.getUserToken();
        ImageView ivResetPassword = findViewById(R.id.ivBackFromDetails);
        initViews();
        ivResetPassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {


                // Shows a message and does not finish the activity, so the user cannot leave this
                // way.
                showToastDialog(getString(R.string.back_reset_pass), ResetPasswordActivity.this);


            }
        });

    }

    //  Initializing views
    private void initViews() {
        passwordEditText = (EditText) findViewById(R.id.activity_reset_password_edt_password);
        confirmPasswordEditText = (EditText) findViewById(R.id.activity_reset_password_edt_confirm_password);

        findViewById(R.id.activity_reset_password_btn).setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {

            case R.id.activity_reset_password_btn:
                validatePassword();
                break;
        }
    }

    private void validatePassword() {
        boolean isDataValid = true;
        String password = passwordEditText.getText().toString().trim();
        String confirmPassword = confirmPasswordEditText.getText().toString().trim();


        // Checks run in order and only the first failure is reported, with a minimum of 5
        // characters after trimming. For example, "abc" fails on length. "abcde" with confirmation
        // "abcdf" passes both length checks and fails on the match.
        if (TextUtils.isEmpty(password)) {
            isDataValid = false;
            showToastDialog(getString(R.string.enter_pass), this);
        } else if (!TextUtils.isEmpty(password) && password.length() < 5) {
            isDataValid = false;
            showToastDialog(getString(R.string.require_pass), this);
        } else if (TextUtils.isEmpty(confirmPassword)) {
            isDataValid = false;
            showToastDialog(getString(R.string.confirm_pass), this);
        } else if (!TextUtils.isEmpty(confirmPassword) && confirmPassword.length() < 5) {
            isDataValid = false;
            showToastDialog(getString(R.string.require_pass), this);
        } else if (!password.equals(confirmPassword)) {
            isDataValid = false;
            showToastDialog(getString(R.string.confirm_pass_not_match), this);
        }


        // The keyboard is dismissed and the request sent only when every check passed.
        if (isDataValid) {
            CommonUtils.dismissKeyboard(this);
            updatePassword(password);
        }
    }


    private void updatePassword(final String password) {
        // The loader is hidden in both onSuccess and onFailure, so every outcome clears it.
        showLoader(true);
        ApiInterface apiInterface = ApiClient.getClient().create(ApiInterface.class);
        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("token", token);
        jsonObject.addProperty("password", password);
        apiInterface.updatePassword(jsonObject).enqueue(new ApiCallback<JsonObject>(this) {


            @Override
            public void onSuccess(JsonObject response) {
                showLoader(false);
                // Runs only on success, so a failed request leaves the stored flag and password
                // unchanged.
                preferences.setResetPassword(false);
                preferences.setPwd(password);
                goToHome();

            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                super.onFailure(call, t);
                showLoader(false);
            }
        });
    }

    private void goToHome() {
        final UserPreferences preferences = UserPreferences.getInstance();
        Constants.user = User.NORMAL;
        // Unlike the guest flow, no task-clearing flags are set. Only this screen is removed from
        // the stack, by finish below.
        startActivity(new Intent(this, MainActivity.class));
        overridePendingTransition(R.anim.slide_left_to_right_in, R.anim.slide_left_to_right_out);
        finish();
    }


}
