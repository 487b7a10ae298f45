/*
 * Sends the stored device token to the server so push messages reach this device. It builds a body
 * of the form {"user": {"device_token": ..., "device_type": "Android"}} and calls updateUser
 * synchronously on the IntentService worker thread. It records a successful send in
 * UserPreferences.
 */
package com.quadazo.ccranch.fcm;

import android.app.IntentService;
import android.content.Intent;

import com.google.gson.JsonObject;
import com.quadazo.ccranch.app.UserPreferences;
import com.quadazo.ccranch.model.UserResponse;
import com.quadazo.ccranch.rest.ApiClient;
import com.quadazo.ccranch.rest.ApiInterface;

import java.io.IOException;

import retrofit2.Call;

public class UpdateDeviceTokenService extends IntentService {

    public UpdateDeviceTokenService() {
        // Names the worker thread that runs onHandleIntent.
        super("UpdateDeviceTokenService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        UserPreferences userPreferences = UserPreferences.getInstance();
        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("device_token", userPreferences.getDeviceToken());
        jsonObject.addProperty("device_type", "Android");

        JsonObject finalJsonObject = new JsonObject();
        finalJsonObject.add("user", jsonObject);
        ApiInterface apiInterface = ApiClient.getClient().create(ApiInterface.class);
        // execute() blocks, which is acceptable here because onHandleIntent runs off the main
        // thread.
        Call<UserResponse> call = apiInterface.updateUser(finalJsonObject);
        try {
            // The flag is set only when the server accepted the token; an error status or an
            // IOException leaves it unset.
            if (call.execute().isSuccessful()) {
                userPreferences.setDeviceTokenUpdated(true);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
