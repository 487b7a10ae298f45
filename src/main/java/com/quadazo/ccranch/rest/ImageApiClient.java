package com.quadazo.ccranch.rest;

import android.text.TextUtils;

import com.quadazo.ccranch.app.UserPreferences;

import java.util.Locale;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Client for file uploads: the API's address and headers, with timeouts long enough for large
 * bodies.
 */
public class ImageApiClient {

    public static Retrofit getClient() {
        // The token and app name are read once, when the client is built. A client made before
        // sign-in never sends Authorization.
        final UserPreferences userPreferences = UserPreferences.getInstance();
        final String token = userPreferences.getUserToken();
        final String appname = userPreferences.getAppName();
        // Connect and read time out after 2 minutes; write gets 5 minutes for large upload bodies.
        OkHttpClient client = new OkHttpClient.Builder()
                .connectTimeout(2, TimeUnit.MINUTES)
                .writeTimeout(5, TimeUnit.MINUTES)
                .readTimeout(2, TimeUnit.MINUTES)
                .addInterceptor(chain -> {
                    Request.Builder request = chain.request().newBuilder();
                    // Without a token the request goes out with no Authorization header.
                    if (!TextUtils.isEmpty(token)) {
                        request.addHeader("Authorization", String.format(Locale.getDefault(), "Token token=%s", token));
                    }
                    request.addHeader("X-Application-Name", appname);
                    return chain.proceed(request.build());
                })
                .build();
        // The base URL is taken from ApiClient, so uploads go to the same server as the other
        // calls.
        return new Retrofit.Builder()
                .baseUrl(ApiClient.getClient().baseUrl())
                .addConverterFactory(GsonConverterFactory.create())
                .client(client)
                .build();
    }
}
