/*
 * Turns each Retrofit result into one of three outcomes for a FragmentActivity screen. Any 2xx
 * response goes to the subclass's onSuccess, a 401 stops tracking and calls the login screen
 * helper, and every other status or transport error ends in onFailure, which picks a message by
 * exception type and shows it through the activity. The validateResponse flag is fixed at
 * construction and decides whether responses touch the loader and whether failures show anything.
 */
package com.quadazo.ccranch.rest;

import android.content.Intent;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.quadazo.ccranch.activity.FragmentActivity;
import com.quadazo.ccranch.activity.MainActivity;
import com.quadazo.ccranch.service.TrackerService;
import com.quadazo.ccranch.utils.CommonUtils;

import java.io.IOException;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

import org.json.JSONException;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Base Retrofit callback that hides the loader, sends 2xx bodies to onSuccess, handles 401
 * by returning to login, and turns other failures into a message dialog.
 */
public abstract class ApiCallback<T> implements Callback<T> {
    private static final String NO_INTERNET = "No Internet Connection Available";
    private static final String TIMEOUT = "Poor or limited connectivity is causing slow or unavailable app functionality. Please try again later.";
    private static final String SERVER_NOT_RESPONDING = "Server is not responding.Please try again later";
    private static final String PARSE_ERROR = "Unable to parse response from server";
    private static final String UNEXPECTED_RESPONSE = "Unexpected response from server. Please try again later";
    private static final String SOMETHING_WRONG = "Something went wrong.Please try again later";

    private FragmentActivity fragmentActivity;
    /**
     * When false, onResponse skips showLoader and onFailure returns right after hiding the loader,
     * so errors show no dialog.
     */
    private boolean validateResponse = true;

    public ApiCallback(FragmentActivity context) {
        this.fragmentActivity = context;
    }

    public ApiCallback(FragmentActivity context, boolean validateResponse) {
        this.fragmentActivity = context;
        this.validateResponse = validateResponse;
    }

    @Override
    public void onResponse(Call<T> call, Response<T> response) {
        if (validateResponse && fragmentActivity != null) {
            fragmentActivity.showLoader(false);
        }
        // Other 2xx codes such as 201 or 204 (whose body is null) reach onSuccess as well.
        if (response.isSuccessful() && response.code() == 200) {
            onSuccess(response.body());
        } else if (response.isSuccessful()) {
            onSuccess(response.body());
        } else if(response.code() == 401){
            // Session expired: stop tracking and send the user back to login
            if(TrackerService.isRunning()) {
                // The tracker is stopped only when the host is a MainActivity; from other
                // activities it keeps running and only the login call follows.
                if (null != fragmentActivity && fragmentActivity instanceof MainActivity) {
                    ((MainActivity) fragmentActivity).doUnbindService();
                    fragmentActivity.stopService(new Intent(fragmentActivity, TrackerService.class));
                }
            }
            CommonUtils.showLoginScreen(fragmentActivity, true);
        }else {
            try {
                // Any exception while reading or parsing the error body, such as a
                // JsonSyntaxException for malformed JSON, is caught below and passed to onFailure,
                // which then shows PARSE_ERROR for it.
                String json = response.errorBody().source().readUtf8();
                ResponseModel exceptionModel = new Gson().fromJson(json, ResponseModel.class);
                // A body that parses to null, such as an empty body, is an unexpected response.
                if (null != exceptionModel) {
                    // The server's own message travels inside an IOException, so onFailure's final
                    // IOException branch shows that text as it is.
                    onFailure(call, new IOException(exceptionModel.getMessage()));
                } else {
                    onFailure(call, new IOException(UNEXPECTED_RESPONSE));
                }
            } catch (Exception e) {
                e.printStackTrace();
                onFailure(call, e);
            }
        }

    }

    @Override
    public void onFailure(Call<T> call, Throwable t) {
        if(fragmentActivity != null) fragmentActivity.showLoader(false);
        if (!validateResponse) return;
        // Retrofit also reports a cancelled call through onFailure; skipping it keeps a cancel
        // from showing a dialog.
        if (!call.isCanceled()) {
            t.printStackTrace();
            String message = SOMETHING_WRONG;
            // The timeout, host and connect exceptions are all IOException subclasses, so they are
            // tested before the generic IOException branch. For example, a read that passes
            // ApiClient's 40-second timeout shows TIMEOUT rather than the exception's own text.
            if (t instanceof SocketTimeoutException)
                message = TIMEOUT;
            else if (t instanceof UnknownHostException)
                message = NO_INTERNET;
            else if (t instanceof ConnectException)
                message = SERVER_NOT_RESPONDING;
            else if (t instanceof JSONException || t instanceof JsonSyntaxException)
                message = PARSE_ERROR;
            else if (t instanceof IOException)
                message = t.getMessage();

            if (fragmentActivity != null) {
                fragmentActivity.showToastDialog(message, fragmentActivity);
            }
        }

    }

    /**
     * Receives the body of any 2xx response, which can be null, as with a 204 or a Call<Void>.
     */
    public abstract void onSuccess(T response);
}
