/*
 * Full-screen login dialog that looks up its fields, buttons and progress bar and exposes them as
 * public fields for the owner to wire. It handles three things itself: the back card hides the
 * keyboard and dismisses, a tap at the password field's end toggles the password between hidden
 * and shown, and the forgot-password link opens a second dialog. That second dialog sends the
 * entered email to the server through ApiInterface.doForgot and reports the outcome with
 * CommonUtils toast dialogs.
 */
package com.quadazo.ccranch.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.cardview.widget.CardView;

import com.google.gson.JsonObject;
import com.quadazo.ccranch.R;
import com.quadazo.ccranch.activity.MainActivity;
import com.quadazo.ccranch.rest.ApiCallback;
import com.quadazo.ccranch.rest.ApiClient;
import com.quadazo.ccranch.rest.ApiInterface;
import com.quadazo.ccranch.utils.CommonUtils;

import retrofit2.Call;

public class LoginDialog extends Dialog {

    public CardView ivBack, cvPassword,cvEmail, cvMobIdInfo;
    public AppCompatButton activity_login_btn_signin;
    public AppCompatEditText activity_login_et_sign_email, activity_login_et_sign_pwd,etMobIdInfo;
    public AppCompatTextView txt_forgot_password, tvWc;
    public AppCompatButton btnRegister, btLoginAsGuest;
    public ProgressBar pbProgress;

    public LoginDialog(@NonNull Context context) {
        super(context, R.style.DialogTheme);
    }

    /**
     * Tracks which input type and eye icon the password field currently has; false matches the
     * hidden state the field starts in.
     */
    boolean isPasswordVisible = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_login);
        // Set after setContentView so the window fills the screen; the view fields stay null until
        // onCreate runs on the first show.
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        txt_forgot_password = findViewById(R.id.txt_forgot_password_new);
        ivBack = findViewById(R.id.ivBack);
        activity_login_et_sign_email = findViewById(R.id.activity_login_et_sign_email);
        activity_login_et_sign_pwd = findViewById(R.id.activity_login_et_sign_pwd);
        activity_login_btn_signin = findViewById(R.id.activity_login_btn_signin);
        btnRegister = findViewById(R.id.btnRegister);
        pbProgress = findViewById(R.id.pbProgress);
        btLoginAsGuest = findViewById(R.id.btLoginAsGuest);
        cvPassword = findViewById(R.id.cvPassword);
        cvEmail = findViewById(R.id.cvEmail);
        cvMobIdInfo = findViewById(R.id.cvMobIdInfo);
        tvWc = findViewById(R.id.tvWc);
        etMobIdInfo = findViewById(R.id.etMobIdInfo);

        txt_forgot_password.setOnClickListener(view -> openPwdDialog());
        ivBack.setOnClickListener(view -> {
            hideKeyboard(view);
            dismiss();
        });

        // Touching the end of the password field toggles its visibility
        activity_login_et_sign_pwd.setOnTouchListener((v, event) -> {
            // Only the press-down event is checked; returning true consumes it so the tap on the
            // icon does not also move the cursor, while false leaves every other touch to the
            // field.
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                if (event.getRawX() >= (activity_login_et_sign_pwd.getRight())) {
                    if (!isPasswordVisible) {
                        // The visible-password variation combined with the text class shows the
                        // characters; the icon switches to the eye-off image as the cue to hide
                        // them again.
                        activity_login_et_sign_pwd.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD | InputType.TYPE_CLASS_TEXT);
                        activity_login_et_sign_pwd.setCompoundDrawablesRelativeWithIntrinsicBounds(
                                0, 0, R.drawable.ic_eye_off, 0);
                        isPasswordVisible = true;
                    } else {
                        activity_login_et_sign_pwd.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
                        activity_login_et_sign_pwd.setCompoundDrawablesRelativeWithIntrinsicBounds(
                                0, 0, R.drawable.ic_eye_visible, 0);
                        isPasswordVisible = false;
                    }
                    return true;
                }
            }
            return false;
        });

    }

    /**
     * Any failure, such as a missing input service, is printed and ignored, so hiding the keyboard
     * never blocks the dismiss that follows.
     */
    private void hideKeyboard(View view) {
        try {
            InputMethodManager inputManager = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            inputManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the forgot-password screen as a plain Dialog with the default theme; it cannot be
     * closed by touching outside, only by its back icon or the back key.
     */
    private void openPwdDialog() {
        final Dialog dialog = new Dialog(getContext());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        View view = LayoutInflater.from(getContext()).inflate(R.layout.dialog_forgot_pwd, null);
        dialog.setContentView(view);
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        dialog.setCanceledOnTouchOutside(false);

        final EditText etEmail = view.findViewById(R.id.dialog_forgot_pwd_et_email);
        ImageView ivBack = view.findViewById(R.id.ivBackFromDetails_forgot);
        AppCompatButton btnForgot = view.findViewById(R.id.activity_forgot_password_btn);

        ivBack.setOnClickListener(v -> {
            hideKeyboard(v);
            dialog.dismiss();
        });

        // Back, on either its down or its up event, dismisses the dialog; the listener returns
        // true for every key.
        dialog.setOnKeyListener((dialogInterface, keyCode, keyEvent) ->
        {
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                dialog.dismiss();
            }
            return true;
        });

        btnForgot.setOnClickListener(v -> {
            String mEmail = etEmail.getText().toString();
            // An empty field is rejected without a request; any other text is appended to the path
            // as the email query parameter and sent with an empty JSON body.
            if (!mEmail.isEmpty()) {
                ApiInterface apiInterface = ApiClient.getClient().create(ApiInterface.class);
                JsonObject postParam = new JsonObject();
                apiInterface.doForgot("password?email=" + mEmail, postParam).enqueue(
                        new ApiCallback<Void>((MainActivity) getOwnerActivity()) {
                            @Override
                            public void onSuccess(Void response) {
                                CommonUtils.showSuccessToastDialog(LoginDialog.this.getContext().getResources().getString(R.string.forgot_pass_success), LoginDialog.this.getContext());
                                // Only the forgot-password dialog closes on success; the login
                                // dialog stays open.
                                dialog.dismiss();
                            }

                            @Override
                            public void onFailure(Call<Void> call, Throwable error) {
                                // A failed request clears the field and shows the same message as
                                // an empty entry, leaving the dialog open for another try.
                                etEmail.getText().clear();
                                CommonUtils.showToastDialog(LoginDialog.this.getContext().getString(R.string.please_enter_valid_email), LoginDialog.this.getContext());
                            }
                        }
                );
            } else {
                etEmail.getText().clear();
                CommonUtils.showToastDialog(getContext().getString(R.string.please_enter_valid_email), getContext());
            }
        });

        dialog.show();
    }
}
