/*
 * Asks the server once per execute for the latest version name and reports to a listener whether
 * it is newer than the installed one. execute enqueues the request, both callbacks end in
 * complete, and complete compares the two names part by part and hands over a Result. The Result
 * is an inner class bound to the same activity, so it can open the store page. Set the listener
 * before the answer arrives; a null listener or a finishing activity gets no report.
 */
package com.quadazo.ccranch.utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.google.gson.JsonObject;
import com.quadazo.ccranch.rest.ApiClient;
import com.quadazo.ccranch.rest.ApiInterface;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Asks the server for the current app version (GET version) and tells the listener whether it is
 * newer than the installed versionName. When the server cannot be asked, no update is reported.
 */
public class CheckNewAppVersion {

    public interface ITaskComplete {
        void onTaskComplete(Result result);
    }

    private final Activity activity;
    private ITaskComplete listener;

    public CheckNewAppVersion(Activity activity) {
        this.activity = activity;
    }

    public CheckNewAppVersion setOnTaskCompleteListener(ITaskComplete listener) {
        this.listener = listener;
        return this;
    }

    public void execute() {
        ApiClient.getClient().create(ApiInterface.class).GetCurrentVersionName()
                .enqueue(new Callback<JsonObject>() {
                    @Override
                    public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                        JsonObject body = response.body();
                        // A missing body, a body without "version" or a JSON null all become null,
                        // which complete reports as no new version.
                        String latest = body != null && body.has("version") && !body.get("version").isJsonNull()
                                ? body.get("version").getAsString() : null;
                        complete(latest);
                    }

                    @Override
                    public void onFailure(Call<JsonObject> call, Throwable t) {
                        complete(null);
                    }
                });
    }

    private void complete(String latest) {
        if (listener != null && !activity.isFinishing()) {
            // E.g. server "4.10" and installed "4.9": compare gives 1, so hasNewVersion is true;
            // equal names give 0 and false.
            listener.onTaskComplete(new Result(latest != null && compare(latest, installedVersion()) > 0));
        }
    }

    private String installedVersion() {
        try {
            return activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // With "0" as the installed version, any server version with a non-zero part counts as
            // newer.
            return "0";
        }
    }

    /**
     * Compares dotted versions part by part as numbers ("4.10" is newer than "4.9"); a missing
     * part counts as 0.
     */
    static int compare(String a, String b) {
        String[] left = a.trim().split("\\.");
        String[] right = b.trim().split("\\.");
        // Runs to the longer list, so "1.2" equals "1.2.0" because the missing third part counts
        // as 0.
        for (int i = 0; i < Math.max(left.length, right.length); i++) {
            int l = i < left.length ? number(left[i]) : 0;
            int r = i < right.length ? number(right[i]) : 0;
            if (l != r) {
                return l < r ? -1 : 1;
            }
        }
        return 0;
    }

    private static int number(String part) {
        // Keeps only the leading digits: "3-beta" gives 3, and "rc1" gives 0 because it starts
        // with a non-digit.
        String digits = part.replaceAll("\\D.*$", "");
        return digits.isEmpty() ? 0 : Integer.parseInt(digits);
    }

    public class Result {
        private final boolean newVersion;

        Result(boolean newVersion) {
            this.newVersion = newVersion;
        }

        public boolean hasNewVersion() {
            return newVersion;
        }

        /**
         * Opens the app's store page, or its web page where no store app is installed.
         */
        public void openUpdateLink() {
            String packageName = activity.getPackageName();
            try {
                // Without a store app this throws ActivityNotFoundException and the web page opens
                // instead.
                activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
            } catch (ActivityNotFoundException e) {
                activity.startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
            }
        }
    }
}
