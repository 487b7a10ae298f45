/*
 * Keeps one Retrofit instance, built on the first getClient() call and returned by every later
 * call until setClient() clears it. Each build reads the base URL, the logging level, the saved
 * token and the app name once and fixes them into the OkHttp client. A login or logout therefore
 * takes effect only after setClient() and the next getClient().
 */
package com.quadazo.ccranch.rest;

import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.quadazo.ccranch.app.UserPreferences;

import java.io.IOException;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class ApiClient {

    private static Retrofit retrofit = null;
    public static final String KEY_SUCCESS = "success";
    public static final String KEY_MESSAGE = "message";
    public static String BASE_URL;

    public ApiClient(){

    }

    public static Retrofit getClient() {
        // Reread on every call, but used only when the instance is rebuilt.
        BASE_URL = System.getProperty("ccranch.api.url", "https://api.sample-community.example/api/v1/");
        if (retrofit == null) {
            HttpLoggingInterceptor logging = new HttpLoggingInterceptor();
            logging.setLevel(Log.isLoggable("OkHttp", Log.DEBUG)
                    ? HttpLoggingInterceptor.Level.BODY
                    : HttpLoggingInterceptor.Level.NONE);

            // OkHttp runs application interceptors in the order they are added, so the logger sees
            // each request before the header interceptor adds its headers.
            OkHttpClient.Builder builder = new OkHttpClient.Builder()
                    .connectTimeout(40, TimeUnit.SECONDS)
                    .readTimeout(40, TimeUnit.SECONDS)
                    .addInterceptor(logging);

            final UserPreferences userPreferences = UserPreferences.getInstance();
            final String token = userPreferences.getUserToken();
            final String appname = userPreferences.getAppName();
            // With a token, both headers are sent; for example, token abc gives Authorization:
            // Token token=abc. With only an app name, just X-Application-Name is sent, and with
            // neither, no header interceptor is added.
            if (!TextUtils.isEmpty(token)) {
                builder.addInterceptor(new Interceptor() {
                    @Override
                    public Response intercept(Chain chain) throws IOException {
                        Request.Builder request = chain.request().newBuilder();
                        request.addHeader("Authorization", String.format(Locale.getDefault(),"Token token=%s",token));
                        request.addHeader("X-Application-Name", appname);
                        return chain.proceed(request.build());
                    }
                });
            }else if (!TextUtils.isEmpty(appname)){
                builder.addInterceptor(new Interceptor() {
                    @Override
                    public Response intercept(Chain chain) throws IOException {
                        Request.Builder request = chain.request().newBuilder();
                        request.addHeader("X-Application-Name", appname);
                        return chain.proceed(request.build());
                    }
                });
            }

            // serializeNulls writes null fields into request bodies as JSON null, and setLenient
            // lets the parser accept loosely formed JSON.
            Gson gson = new GsonBuilder().serializeNulls()
                    .registerTypeAdapterFactory(new ItemTypeAdapterFactory())
                    .setLenient()
                    .setDateFormat("yyyy-MM-dd'T'HH:mm:ssZ")
                    .create();

            // Retrofit rejects a base URL that does not end in a slash; the relative paths in
            // ApiInterface are appended after its path.
            retrofit = new Retrofit.Builder()
                    .baseUrl(BASE_URL)
                    .addConverterFactory(GsonConverterFactory.create(gson))
                    .client(builder.build())
                    .build();
        }
        return retrofit;
    }

    public static void setClient(){
        retrofit = null;
    }
}
