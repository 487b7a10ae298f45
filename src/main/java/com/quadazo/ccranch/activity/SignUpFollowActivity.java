/*
 * Collects a follow-up sign-up form (first name, last name, email, password and confirmation),
 * checks it one field at a time, and posts it with a retail id taken from the launching intent.
 * onCreate binds the views and reads that extra, onResume empties every field through
 * initializeView, and the sign-up button runs signUp. signUp either shows the first validation
 * message that applies or builds a JSON body for callSignUpApi, which finishes the activity when
 * the callback's onSuccess runs. setUserData copies a returned user into UserPreferences and
 * routes to the reset-password screen or to MainActivity.
 */
package com.quadazo.ccranch.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Patterns;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.quadazo.ccranch.R;
import com.quadazo.ccranch.app.RanchLifeApplication;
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

public class SignUpFollowActivity extends FragmentActivity implements TextWatcher, View.OnClickListener {
    private UserPreferences preferences;
    LinearLayout lay_back;
    ScrollView lay_scroll;
    LinearLayout parent_view;
    private EditText etJoinFName, etJoinLName, etJoinEmail, etJoinPwd, etConfirmPass,
            etSignEmail, etSignPwd;
    /**
     * Stays null when the launching intent has no "retail_Id" extra, and is then put into the
     * request body as null.
     */
    String retail_Id;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        RanchLifeApplication.getInstance().trackScreen(this, "Login View");
        preferences = UserPreferences.getInstance();
        setContentView(R.layout.activity_sign_up_follow);

        etSignEmail = findViewById(R.id.activity_signup_follow_et_sign_email);
        etSignPwd =findViewById(R.id.activity_signup_follow_et_sign_pwd);
        findViewById(R.id.activity_signup_follow_btn_signup).setOnClickListener(this);
        findViewById(R.id.ivBackSignUpFollow).setOnClickListener(this);

        etJoinFName = findViewById(R.id.activity_signup_follow_et_fname);
        etJoinLName = findViewById(R.id.activity_signup_follow_et_lname);
        // Uses the same view id as etSignEmail, so both fields hold one EditText; the next line
        // does the same for etJoinPwd and etSignPwd, which is why clearing or reading either name
        // touches the same view.
        etJoinEmail = findViewById(R.id.activity_signup_follow_et_sign_email);
        etJoinPwd =findViewById(R.id.activity_signup_follow_et_sign_pwd);
        etConfirmPass = findViewById(R.id.activity_signup_follow_et_sign_cnfrm_pwd);


        // Reads the extra only when present, so a relaunch without it leaves retail_Id as it was.
        if (getIntent().getStringExtra("retail_Id") != null)
            retail_Id = getIntent().getStringExtra("retail_Id");

        lay_scroll = findViewById(R.id.lay_scroll);
        // Returning false leaves the touch unconsumed, so the scroll view still scrolls after the
        // keyboard is hidden; the two containers below use the same pattern.
        lay_scroll.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                hideSoftKeyboard();
                return false;
            }
        });

        lay_back = findViewById(R.id.lay_back);
        lay_back.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                hideSoftKeyboard();
                return false;
            }
        });

        parent_view = findViewById(R.id.parent_view);
        parent_view.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                hideSoftKeyboard();
                return false;
            }
        });
    }


    @Override
    public void onBackPressed() {
        finish();
    }

    /**
     * Runs from onResume, so coming back to this screen from anywhere empties the form, passwords
     * included.
     */
    private void initializeView() {

        etJoinFName.setText("");
        etJoinLName.setText("");
        etJoinEmail.setText("");
        etJoinPwd.setText("");
        etConfirmPass.setText("");
        etSignEmail.setText("");
        etSignPwd.setText("");
    }

    /**
     * getCurrentFocus() returns null when no view has focus; the resulting exception is caught and
     * printed, and the keyboard is left as it is.
     */
    public void hideSoftKeyboard() {
        try {
            InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(
                    getCurrentFocus().getWindowToken(),
                    0);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Walks the view tree depth-first, giving each non-EditText view a touch listener that
     * consumes nothing, and recursing into each ViewGroup's children.
     */
    public void setupUI(View view) {
        // Set up a touch listener (that consumes nothing) for non-text box views.
        if (!(view instanceof EditText)) {
            view.setOnTouchListener(new View.OnTouchListener() {
                public boolean onTouch(View v, MotionEvent event) {
                    return false;
                }
            });
        }

        //If a layout container, iterate over children and seed recursion.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View innerView = ((ViewGroup) view).getChildAt(i);
                setupUI(innerView);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        initializeView();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    // ------------------------------------- View Click ------------------------------------

    @Override
    public void onClick(View view) {
        // Only the sign-up button and the back icon are registered with this listener; any other
        // view id reaching it throws RuntimeException.
        switch (view.getId()) {
            case R.id.activity_signup_follow_btn_signup:
                signUp();
                break;

            case R.id.ivBackSignUpFollow:
                finish();
                break;

            default:
                throw new RuntimeException("Unhandled action");
        }
    }


    /**
     * The checks run in a fixed order and stop at the first failure, so only one message shows per
     * tap; for example, first name "Ann", last name empty, shows enter_last_name before the email
     * is looked at.
     */
    private void signUp() {
        String first_name = etJoinFName.getText().toString();
        String last_name = etJoinLName.getText().toString();
        String email = etJoinEmail.getText().toString();
        String pwd = etJoinPwd.getText().toString();
        String confirm_pwd = etConfirmPass.getText().toString();

        if (first_name.isEmpty()) {
            CommonUtils.showToastDialog(getString(R.string.enter_name), this);
        } else if (last_name.isEmpty()) {
            CommonUtils.showToastDialog(getString(R.string.enter_last_name), this);
        } else if (email.isEmpty()) {
            CommonUtils.showToastDialog(getString(R.string.enter_mail), this);
        } else if (!Patterns.EMAIL_ADDRESS.matcher(etJoinEmail.getText().toString()).matches()) {
            CommonUtils.showToastDialog(getString(R.string.enter_valid_email), this);
        } else if (pwd.isEmpty()) {
            CommonUtils.showToastDialog(getString(R.string.enter_password), this);
        } else if (!TextUtils.isEmpty(pwd) && pwd.length() < 5) {
            CommonUtils.showToastDialog(getString(R.string.require_pass), this);
        } else if (confirm_pwd.isEmpty()) {
            CommonUtils.showToastDialog(getString(R.string.enter_confirm_password), this);
        } else if (!confirm_pwd.isEmpty() && !TextUtils.isEmpty(confirm_pwd)
                && pwd.length() < 5) {
            CommonUtils.showToastDialog(getString(R.string.require_pass), this);
        } else if (!confirm_pwd.equals(pwd)) {
            CommonUtils.showToastDialog(getString(R.string.confirm_password_alert), this);
        } else {
            JsonObject userObject = new JsonObject();
            userObject.addProperty("email", email);
            userObject.addProperty("first_name", first_name);
            userObject.addProperty("last_name", last_name);
            userObject.addProperty("confirm_password", confirm_pwd);
            userObject.addProperty("password", pwd);

            // The body has the form {"user": {email, first_name, last_name, confirm_password,
            // password}, "retail_id": ...}, with the user fields nested and retail_id at the top
            // level.
            JsonObject mainJsonObject = new JsonObject();
            mainJsonObject.add("user", userObject);
            mainJsonObject.addProperty("retail_id", retail_Id);

            callSignUpApi(mainJsonObject);
        }
    }


    private void callSignUpApi(final JsonObject mainJsonObject) {
        // The loader is shown before the call is queued, and both callback paths below hide it
        // again.
        showLoader(true);
        ApiClient.getClient().create(ApiInterface.class).singUpFollow(mainJsonObject).
                enqueue(new ApiCallback<UserResponse>(this) {
                    @Override
                    public void onSuccess(UserResponse response) {
                        showLoader(false);
                        OUser users = response.users;
                        finish();
                    }

                    @Override
                    public void onFailure(Call<UserResponse> call, Throwable error) {
                        // The base ApiCallback failure handling runs first, then the loader is
                        // hidden; the form keeps its text and the activity stays open.
                        super.onFailure(call, error);
                        showLoader(false);
                    }
                });
    }


    /**
     * Starts from preferences.reset(), so any field the server leaves null or zero keeps whatever
     * value reset leaves rather than an older saved value.
     */
    private void setUserData(OUser users) {
        preferences.reset();
        ApiClient.setClient();

        if (users.id != null)
            preferences.setUserId(users.id);

        if (users.email != null)
            preferences.setEmail(users.email);

        if (users.pwd != null)
            preferences.setPwd(users.pwd);

        if (users.firstName != null)
            preferences.setName(users.firstName);

        if (users.lastName != null)
            preferences.setSurname(users.lastName);

        if (users.picture != null)
            preferences.setProfilePicture(users.picture);

        if (users.userType != null)
            preferences.setUserType(users.userType);

        if (users.token != null)
            preferences.setUserToken(users.token);

        if (users.followers != null)
            preferences.setFollowers(users.followers);

        if (users.isSearchable != null)
            preferences.setSearchable(users.isSearchable);

        // Lists and nested objects are stored as JSON strings made by Gson, so any code reading
        // them back has to parse them.
        if (users.suggestedOptions != null)
            preferences.setSuggestedOptions(new Gson().toJson(users.suggestedOptions));

        if (users.getHidemenus() != null)
            preferences.setHiddenMenu(new Gson().toJson(users.getHidemenus()));

        if (users.getRoles() != null)
            preferences.setRoles(new Gson().toJson(users.getRoles()));

        if (users.timeZone != null)
            preferences.setTimeZone(users.timeZone);

        // Privacy is saved only when all three flags are present; if any one is null, none of them
        // is written.
        if (users.isPhonePrivacy != null && users.isEmailPrivacy != null && users.isAddressPrivacy != null)
            preferences.setPrivacy(users.isPhonePrivacy, users.isEmailPrivacy, users.isAddressPrivacy);

        // A value of zero counts as absent and is not written.
        if (users.getVisible_place_calendar_weeks() != 0)
            preferences.setVisible_place_calendar_weeks(users.getVisible_place_calendar_weeks());

        if (users.address != null)
            preferences.setAddress(users.address);

        // Both branches clear the biometric and login flags. When a password change is required,
        // the reset flag is set and ResetPasswordActivity opens without this activity finishing;
        // otherwise the guest flag is cleared, a toast shows, and goToHome runs.
        if (users.mustChangePassword) {
            preferences.setBiomatric(false);
            preferences.setLogin(false);
            preferences.setResetPassword(true);
            goToResetPassword(users.token);
        } else {
            preferences.setBiomatric(false);
            preferences.setLogin(false);
            ApiClient.setClient();
            preferences.setResetPassword(false);
            preferences.setGuest(false);
            // The email in the message comes from preferences, which holds users.email if the
            // server sent one, otherwise the value left by reset().
            Toast.makeText(this, String.format(getString(R.string.logged_in_successfully), preferences.getEmail()), Toast.LENGTH_LONG).show();
            goToHome();
        }
    }

    private void goToHome() {
        UserPreferences preferences = UserPreferences.getInstance();
        // Constants.user is set before MainActivity starts so that it sees a NORMAL session; the
        // NEW_TASK and CLEAR_TOP flags together with finish() keep this screen from staying on the
        // back stack.
        Constants.user = User.NORMAL;
        startActivity(new Intent(this, MainActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP));
        overridePendingTransition(R.anim.slide_left_to_right_in, R.anim.slide_left_to_right_out);
        finish();
    }

    private void goToResetPassword(String token) {

        // The token passed in is not forwarded. ResetPasswordActivity must read it from
        // preferences.
        startActivity(new Intent(this, ResetPasswordActivity.class));
        overridePendingTransition(R.anim.slide_left_to_right_in, R.anim.slide_left_to_right_out);
    }

    /**
     * The three TextWatcher callbacks have empty bodies, so text changes cause no action here.
     */
    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {
    }
}
